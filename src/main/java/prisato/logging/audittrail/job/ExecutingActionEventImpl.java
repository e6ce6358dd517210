/*
 * Event carrying a status message from a running action. toString replaces the parent's formatting
 * and fills EXECUTING_EVENT with nine strings. Display name and name are wrapped in an
 * event-description element and the message in a message-detail element, all inside an
 * event-message-entry element. getStatusMessage returns that same text.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.ExecutingActionEvent;

import prisato.audittrail.AuditTrailConstants;
import prisato.xml.five_zero_converter.ElementNames;

public class ExecutingActionEventImpl extends AbstractJobActionOrTriggerEvent implements ExecutingActionEvent{

  private String message;
  private static Class executingActionEventClass;


  @Override
   public String getStatusMessage(){
     return toString();
   }

  @Override
  String getEventSpecificMessage(){
    return "";
  }


  @Override
  public String toString(){
    return AuditTrailConstants.format(AuditTrailConstants.EXECUTING_EVENT, new String[] {
      ElementNames.open("event-message-entry"),
        ElementNames.open("event-description"),
        getActionOrTriggerDisplayName(),
        getActionOrTriggerName(),
        ElementNames.close("event-description"),
        ElementNames.open("message-detail"),
          message,
        ElementNames.close("message-detail"),
      ElementNames.close("event-message-entry")
      });
  }

  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public ExecutingActionEventImpl(
    String message,
    String actionName,
    String actionDisplayName,
    FlowContext flowContext){

    // Unlike the sibling events, this one gets no transaction id or engine name; both are passed
    // to the parent as null, and the interface name is cached statically on first use.
    super(
      (executingActionEventClass != null ? executingActionEventClass :(executingActionEventClass = classForName("flux.audittrail.server.ExecutingActionEvent"))).getName(),
      actionName,
      actionDisplayName,
      flowContext,
      null,
      null);
    this.message = message;
  }

}
