/*
 * Event marking a normal exit from a job action, holding the action's result alongside the names
 * passed to the parent.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.ExitingActionEvent;

import prisato.StringUtil;
import prisato.audittrail.AuditTrailConstants;

public class ExitingJobActionEventImpl extends AbstractJobActionOrTriggerEvent implements ExitingActionEvent{

  private Object result;
  private static Class exitingActionEventClass;


   public Object getResult(){
     return result;
   }


  @Override
  String getEventSpecificMessage(){
    return AuditTrailConstants.EXITING_EVENT;
  }


  @Override
  public String toString(){
    // A String result that StringUtil.isNullOrEmpty does not flag becomes the whole message, as
    // with "copied 3 files". Any other result, such as an Integer or null, falls back to the
    // parent's EXITING_EVENT text with the display name and the name.
    return result instanceof String && !StringUtil.isNullOrEmpty((String)result) ? (String)result : super.toString();
  }


  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public ExitingJobActionEventImpl(
    String actionOrTriggerName,
    String actionOrTriggerDisplayName,
    FlowContext flowContext,
    String transactionId,
    String engineName,
    Object result){

    // The ExitingActionEvent interface is loaded on first construction and cached, and result is
    // stored only after super(...) returns.
    super(
      (exitingActionEventClass != null ? exitingActionEventClass :(exitingActionEventClass = classForName("flux.audittrail.server.ExitingActionEvent"))).getName(),
      actionOrTriggerName,
      actionOrTriggerDisplayName,
      flowContext,
      transactionId,
      engineName);

  this.result = result;
  }


}
