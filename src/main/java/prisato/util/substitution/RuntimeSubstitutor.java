package prisato.util.substitution;

import flux.Engine;
import flux.EngineException;
import flux.FlowChart;
import flux.logging.Level;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.FlowChartImpl;
import prisato.file.FileCriteriaHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Iterator;

public class RuntimeSubstitutor extends AbstractSubstitutor {
  private Engine engine;
  private FlowChart flowChart;

  /**
   * findInScope locates the variable in the RuntimeConfiguration tree, and returns its
   * Object representation
   * @param variableName String - the name of the variable
   * @return Object - the variables Object equivalent.
   * @throws ElementNotFoundException, EngineException
   */
  protected Object findInScope(String variableName) throws
      ElementNotFoundException, EngineException {
    RuntimeConfigurationNode root = null;
    try {
      root = this.engine.getRuntimeConfiguration();
    }
    catch (RemoteException e) {
      // A remote failure is logged and then rethrown wrapped as an EngineException.
      log.log(Level.SEVERE,e);
      throw new EngineException(e);
    }
    RuntimeConfigurationPropertyFinder finder = new
        RuntimeConfigurationPropertyFinder();
    return finder.findInRuntimeConfiguration(flowChart, root, variableName);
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
    // replaceVariable has already doubled each '\'; a '$' is escaped here, so replaceAll takes
    // both literally.
    elementString = elementString.
        replaceAll("\\$\\{runtime " +
                   URLEncoder.encode(variableName, "UTF-8") + "\\}",
                   ((String) variableValue).replace("$", "\\$"));
    return elementString;
  }

  /**
   * The RuntimeSubstitutor is used to resolve variables in the RuntimeConfiguration found
   * in th Substitution Tree for the FlowChart
   * @param engine Engine - the Engine to use in order to connect to the RuntimeConfiguration
   * Object, and find the Substitution Tree.
   * @param flowChart FlowChart - the current flowchart being executed.
   * @param log Logger - the Logger Object
   */
  public RuntimeSubstitutor(Engine engine, FlowChart flowChart, Logger log) {
    // The prefix includes the trailing space, so only "${runtime name}" matches here.
    super("${runtime ", "}", log);
    this.engine = engine;
    this.flowChart = flowChart;

  }

  /**
   * Searches the runtime configuration tree for a property, depth first.
   * Children are searched until the flow chart's namespace is found; the node
   * matching the namespace supplies the value, otherwise its ancestors up to
   * the root are consulted while no value has been found.
   */
  public class RuntimeConfigurationPropertyFinder {
    /**
     * The finder keeps state between calls, so use a new instance for each lookup, as findInScope
     * does.
     */
    private boolean foundNamespace = false;

    private Object propertyValue = null;
    public Object findInRuntimeConfiguration(FlowChart flowChart,
        RuntimeConfigurationNode parent, String propertyName) {
      // The namespace is the flow chart's group path with the last segment cut off. For example,
      // "/a/b/chart" becomes "/a/b". If no separator is present, lastIndexOf returns -1 and
      // substring throws.
      String namespace = ((FlowChartImpl)flowChart).getNameWithGroup();
      String slash = FileCriteriaHelper.determineSlash(namespace);
      //build the namespace from the flowChartParent location down to it's name
      namespace = namespace.substring(0,namespace.lastIndexOf(slash == null ? "/" : slash));

      Iterator childIter = parent.getChildren().iterator();
      // Recursion stops descending into further siblings once the namespace node has been found
      // anywhere below.
      while(childIter.hasNext() && !this.foundNamespace)
        propertyValue = findInRuntimeConfiguration(flowChart,(RuntimeConfigurationNode) childIter.next(), propertyName);

      // Names are compared without regard to case. The namespace node's own property is used even
      // when it is null.
      if(parent.getFullyQualifiedName().equalsIgnoreCase(namespace)) {
        foundNamespace = true;
        propertyValue = parent.getProperty(propertyName);
        return propertyValue;
      }
      else if(foundNamespace && propertyValue == null) {
          propertyValue = parent.getProperty(propertyName);
          return propertyValue;
      }
      else if(parent.getParent() == null && propertyValue == null) {
        propertyValue = parent.getProperty(propertyName);
        return propertyValue;
      }

      return propertyValue;

    }
  }

}
