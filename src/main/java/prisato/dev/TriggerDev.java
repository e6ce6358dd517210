package prisato.dev;

import flux.FlowContext;
import flux.Trigger;
import flux.dev.NotTriggeredException;

import java.util.Date;

/**
 * Adds NotTriggeredException to execute and expedite for triggers, and getNextPollingDate reports
 * when the next poll happens.
 */
public interface TriggerDev extends Trigger, ActionTriggerDev {

  /**
   * Execute the trigger.
   *
   * @throws flux.dev.NotTriggeredException 
   */
  public Object execute(FlowContext fcontext) throws Exception, NotTriggeredException;

  /**
   * Expedite the trigger.
   *
   * @throws flux.dev.NotTriggeredException 
   */
  public Object expedite(FlowContext fcontext) throws Exception, NotTriggeredException;

  /**
   * Retrieve the next date that polling will occur on.
   * 
   * @return the next date that the trigger will be polled
   */
  public Date getNextPollingDate();

}
