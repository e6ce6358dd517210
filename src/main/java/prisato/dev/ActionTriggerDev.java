package prisato.dev;

import flux.FlowContext;
import flux.VariableManager;

/**
 * Interface that Actions and Triggers must implement.
 *
 */
public interface ActionTriggerDev {

  /**
   * Convert an Action/Trigger into an Object.
   * 
   * @param fcontext the FlowContext containing data to be accessed
   * 
   * @return whatever object is required by the Action/Trigger
   * @exception Exception if something goes wrong
   */
  public Object execute(FlowContext fcontext) throws Exception;

  /**
   * Retrieve the database id for the Action/Trigger
   * 
   * @return long containing the id
   */
  public long getId();

  /**
   * Set the database id for the Action/Trigger.
   * 
   * @param id the database id for the Action/Trigger
   */
  public void setId(long id);

  /**
   * Gives the Action/Trigger the VariableManager it should use.
   */
  public void setVariableManager(VariableManager manager);

}
