/*
 * Base for job events in which an action or trigger exits with an error. It stores the Throwable
 * given at construction and hands every other argument unchanged to
 * AbstractJobActionOrTriggerEvent.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.ExitingActionOnErrorEvent;

public abstract class AbstractExitingActionOrTriggerWithErrorEvent extends AbstractJobActionOrTriggerEvent implements ExitingActionOnErrorEvent{

  private Throwable throwable;


   public Throwable getThrowable(){
     return throwable;
   }


  public AbstractExitingActionOrTriggerWithErrorEvent(String name, String actionOrTriggerName, String actionOrTriggerDisplayName, FlowContext flowContext, String transactionId, String engineName, Throwable throwable){
    super(name, actionOrTriggerName, actionOrTriggerDisplayName, flowContext, transactionId, engineName);
    this.throwable = throwable;
  }

}
