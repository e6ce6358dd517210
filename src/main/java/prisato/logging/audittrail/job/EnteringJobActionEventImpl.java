/*
 * Event marking entry into a job action. The parent's toString fills ENTERING_EVENT with the
 * display name and the name. The event name is the fully qualified name of the EnteringActionEvent
 * interface.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.EnteringActionEvent;

import prisato.audittrail.AuditTrailConstants;

public class EnteringJobActionEventImpl extends AbstractJobActionOrTriggerEvent implements EnteringActionEvent{

  private static Class enteringActionEventClass;



  @Override
  String getEventSpecificMessage(){
    return AuditTrailConstants.ENTERING_EVENT;
  }


  /**
   * Wraps the checked exception as an Error so the call fits inside super(...).
   */
  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public EnteringJobActionEventImpl(
    String actionOrTriggerName,
    String actionOrTriggerDisplayName,
    FlowContext flowContext,
    String transactionId,
    String engineName){

    // The interface class is loaded on the first construction and reused from the static field
    // afterwards.
    super(
      (enteringActionEventClass != null ? enteringActionEventClass :(enteringActionEventClass = classForName("flux.audittrail.server.EnteringActionEvent"))).getName(),
      actionOrTriggerName,
      actionOrTriggerDisplayName,
      flowContext,
      transactionId,
      engineName);
  }

}
