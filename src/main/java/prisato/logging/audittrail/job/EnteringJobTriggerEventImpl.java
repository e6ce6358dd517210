/*
 * Event marking entry into a trigger. It shares the ENTERING_EVENT pattern with the action entry
 * event, so the two differ in text only by the names filled in. They also differ in event name,
 * which here is the EnteringTriggerEvent interface's fully qualified name.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.EnteringTriggerEvent;

import prisato.audittrail.AuditTrailConstants;

public class EnteringJobTriggerEventImpl extends AbstractJobActionOrTriggerEvent implements EnteringTriggerEvent{

  private static Class enteringTriggerEventClass;



  @Override
  String getEventSpecificMessage(){
    return AuditTrailConstants.ENTERING_EVENT;
  }


  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public EnteringJobTriggerEventImpl(
    String actionOrTriggerName,
    String actionOrTriggerDisplayName,
    FlowContext flowContext,
    String transactionId,
    String engineName){

    // The interface class is loaded on the first construction and then reused from the static
    // field.
    super(
      (enteringTriggerEventClass != null ? enteringTriggerEventClass :(enteringTriggerEventClass = classForName("flux.audittrail.server.EnteringTriggerEvent"))).getName(),
      actionOrTriggerName,
      actionOrTriggerDisplayName,
      flowContext,
      transactionId,
      engineName);
  }

}
