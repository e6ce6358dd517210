/*
 * Base for job events about one action or trigger. It keeps the action or trigger's name and
 * display name, and toString fills the pattern each subclass returns from getEventSpecificMessage
 * with the display name first and the name second.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.AbstractActionOrTriggerName;

import prisato.audittrail.AuditTrailConstants;

public abstract class AbstractJobActionOrTriggerEvent extends AbstractJobEventImpl implements AbstractActionOrTriggerName{

  private String actionOrTriggerName;
  private String actionOrTriggerDisplayName;

   public String getActionOrTriggerName(){
     return actionOrTriggerName;
   }

   public String getActionOrTriggerDisplayName(){
     return actionOrTriggerDisplayName;
   }

  /**
   * Package-private, so only subclasses in this package can supply the pattern.
   */
  abstract String getEventSpecificMessage();

  @Override
  public String toString(){
    return AuditTrailConstants.format(getEventSpecificMessage(), new String[]{getActionOrTriggerDisplayName(), getActionOrTriggerName()});
  }

  public AbstractJobActionOrTriggerEvent(String name,String actionOrTriggerName, String actionOrTriggerDisplayName, FlowContext flowContext, String transactionId, String engineName){
    super(name, flowContext, transactionId, engineName);
    this.actionOrTriggerName = actionOrTriggerName;
    this.actionOrTriggerDisplayName = actionOrTriggerDisplayName;
  }
}
