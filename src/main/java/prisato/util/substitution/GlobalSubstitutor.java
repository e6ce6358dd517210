package prisato.util.substitution;

import flux.Action;
import flux.FlowChart;
import flux.FlowContext;
import flux.VariableManager;
import flux.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;

public class GlobalSubstitutor extends AbstractSubstitutor {
  private FlowChart flowChart;
  private Action currentAction;
  private FlowContext context;

  /**
   * findInScope locates the variable in the various scopes, and returns its
   * Object representation
   * @param variableName String - the name of the variable
   * @return Object - the variables Object equivalent.
   */
  protected Object findInScope(String variableName) throws
      ElementNotFoundException {
    VariableManager flowChartVariables = flowChart.getVariableManager();
    VariableManager actionVariables = currentAction.getVariableManager();

    /**@todo should we change the scope order?*/
    /**@todo Change it so that it can account for various element types*/
    Object variableValue;
    // Lookup order is action, then flow context, then flow chart. The first non-null value wins,
    // so an action variable hides a same-named context or flow chart variable.
    if ( (variableValue = actionVariables.get(variableName)) != null){
      return variableValue;
    }else if ( (variableValue = context.get(variableName)) != null){
      return variableValue;
    }else if ( (variableValue = flowChartVariables.get(variableName)) != null){
      return variableValue;
    }else{
      // A variable that is null in every scope is treated the same as one that is absent.
      throw new ElementNotFoundException();
    }
  }

  /**
   * This is where we do the actual substitution with the "real" values and replace them back into
   * the attribute field.
   * @param elementString String - the entire data from the action field.
   * @param variableName String - the name of the variable that we are going to replace with.
   * @param variableValue String - the value we are going to replace in.
   * @return changedElementString String - the ${string...} value replaced with variableValue
   * @throws UnsupportedEncodingException - if the encoding is not supported.
   */
  protected String doReplaceAll(String elementString, String variableName, Object variableValue) throws
      UnsupportedEncodingException {
    // quoteReplacement escapes '$' and '\' in the value, so replaceAll inserts it literally
    // instead of reading it as group references.
    String editedValue = Matcher.quoteReplacement((String) variableValue);

    // The name is URL-encoded as UTF-8 before it goes into the regex but is not regex-quoted. For
    // example, "a b" becomes "a+b", and that '+' then acts as a quantifier in the pattern.
    elementString = elementString.
        replaceAll("\\$\\{" + URLEncoder.encode(variableName, "UTF-8") + "\\}",
                   editedValue);
    return elementString;
  }

  /**
   * The GlobalSubstitutor has the ability to resolve both FlowChart/Action variable, as well as
   * Context Variables. It will check three specific scopes by following precedence order.
   * 1. Action
   * 2. Context
   * 3. FlowChart
   *
   * @param flowChart FlowChart - The FlowChart that the Angent received for execution
   * @param currentAction Action - The Action that is invoking the call when it receies it's turn under the
   * agents control.
   * @param context FlowContext - any variables that the Action could reference in it's attributes.
   * @param log Logger - the Logger instance
   */
  public GlobalSubstitutor(FlowChart flowChart, Action currentAction,
                           FlowContext context, Logger log) {
    // The delimiters "${" and "}" also match the start of "${runtime x}". That is why the manager
    // runs the runtime substitutor before this one.
    super("${", "}", log);
    this.flowChart = flowChart;
    this.currentAction = currentAction;
    this.context = context;
  }
}
