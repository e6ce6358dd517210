/*
 * Runs three substitutors in a fixed order (date, then ${runtime }, then plain ${} variables) over
 * either a single string or an action property. The constructor builds all three from the engine,
 * flow chart, action and context, and they share the context's logger. The date substitutor
 * receives the Date taken at construction.
 */
package prisato.util.substitution;

import flux.Action;
import flux.Engine;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Date;

public class SubstitutionManager {
  private Action currentAction;
  /**
   * dateSub - date substitutions.
   */
  private FluxCapacitor dateSub;
  /**
   * runtimeSub - ${runtime }. - RuntimeConfiguration
   */
  private FluxCapacitor runtimeSub;

  /**
   * globalSub - ${}. - FlowChart Variables, Context Variables, Action Variables
   */
  private FluxCapacitor globalSub;


  public void substitute(PropertyDescriptor descriptor) throws
      IllegalSubstitutionType, EngineException, RemoteException,
      IllegalAccessException, InvocationTargetException {
    // A null property value skips all three substitutors. Otherwise the getter is invoked again
    // for each substitutor rather than its first result being reused.
    if(descriptor.getReadMethod().invoke(currentAction,null) != null) {
      dateSub.substitute(descriptor.getReadMethod().invoke(currentAction,
          null), currentAction, descriptor);
      runtimeSub.substitute(descriptor.getReadMethod().invoke(currentAction,
          null), currentAction, descriptor);
      globalSub.substitute(descriptor.getReadMethod().invoke(currentAction,
          null), currentAction, descriptor);
    }
  }




  /**
   * substitute(String input) takes ${} variables and replaces them with
   * values that it understands.
   * @param value String
   * @return String
   */
  public String substitute(String value) throws EngineException {
    String returnedValue = value;
    // Each step takes the previous step's output, so date tokens are replaced first and the final
    // ${} pass sees both earlier results.
    returnedValue = dateSub.substitute(returnedValue);
    returnedValue = runtimeSub.substitute(returnedValue);
    return globalSub.substitute(returnedValue);
  }




  public SubstitutionManager(Engine engine, FlowChart flowChart,
                             Action currentAction, FlowContext context) {
    this.currentAction = currentAction;
    Logger log = context.getLogger();
    this.dateSub = new DateSubstitutor(new Date(), log);
    this.runtimeSub = new RuntimeSubstitutor(engine, flowChart, log);
    this.globalSub = new GlobalSubstitutor(flowChart,currentAction,context,log);
  }

}
