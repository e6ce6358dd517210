/*
 * Event marking the end of a run at an action or trigger. Its text comes from the parent's
 * toString using the ENDING_RUN_EVENT pattern. Its name is the fully qualified name of the
 * EndingRunEvent interface, loaded once and cached in a static field.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.EndingRunEvent;

import prisato.audittrail.AuditTrailConstants;

public class EndingRunEventImpl extends AbstractJobActionOrTriggerEvent implements EndingRunEvent{

  private static Class endingRunEventClass;



  @Override
  String getEventSpecificMessage(){
    return AuditTrailConstants.ENDING_RUN_EVENT;
  }


  /**
   * Converts the checked exception into an Error so it can be called inside the super(...)
   * argument.
   */
  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public EndingRunEventImpl(
    String actionOrTriggerName,
    String actionOrTriggerDisplayName,
    FlowContext flowContext,
    String transactionId,
    String engineName){

    super(
      (endingRunEventClass != null ? endingRunEventClass :(endingRunEventClass = classForName("flux.audittrail.server.EndingRunEvent"))).getName(),
      actionOrTriggerName,
      actionOrTriggerDisplayName,
      flowContext,
      transactionId,
      engineName);
  }

}
