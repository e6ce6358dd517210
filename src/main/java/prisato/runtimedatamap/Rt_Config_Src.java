/*
 * Reads one value from a runtime configuration tree for a data map, using the source's
 * slash-separated name as a path. The setters reject names without a slash. getData walks the
 * tokens: every token but the last steps down to a child node, and the last token picks either one
 * of three built-in settings or a named property. equals only matches other instances of this
 * class, and only then uses the inherited comparison.
 */
package prisato.runtimedatamap;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;
import flux.runtimedatamap.RuntimeConfigurationSource;

import prisato.ErrorMessages;

import java.util.StringTokenizer;

/**
 * @see RuntimeConfigurationSource
 */
public class Rt_Config_Src extends AbstractRuntimeDataMapSourceImpl implements RuntimeConfigurationSource
{

    public static final int TYPE_ID = 2;
    public static final String TYPE = "Runtime Configuration";
    private static final String SLASH = "/";

    /**
     * Validation runs before super.setName, so a rejected name leaves the stored name unchanged.
     */
    public void setName(String name)
    {
        validate(name);
        super.setName(name);
    }

    /**
     * Example: "a/b/MY_PROP" gives three tokens, so getChild("a") and then getChild("b") run, and
     * MY_PROP is looked up on node b. A last token that matches one of the three fixed keys,
     * ignoring case, returns that setting instead of a property. A property that is not present
     * throws EngineException.
     */
    public Object getData(Action action, FlowContext flowContext, FlowChart flowChart, RuntimeConfigurationNode runtimeConfigurationNode, Logger log) throws EngineException
    {
        StringTokenizer st = new StringTokenizer(name, SLASH);

        // count holds the number of tokens not yet consumed, so the else branch runs only for the
        // last token.
        int count = st.countTokens();
        String current_name;
        RuntimeConfigurationNode currentNode = runtimeConfigurationNode;

        while (st.hasMoreElements())
        {
            current_name = (String) st.nextElement();

            if (count > 1)
            {
                currentNode = currentNode.getChild(current_name);
                count--;
            }
            else
            {
                // At the bottom of the tree.
                if (current_name.equalsIgnoreCase("CONCURRENCY_THROTTLE"))
                    return currentNode.getConcurrencyThrottle();
                else if (current_name.equalsIgnoreCase("CONCURRENCY_THROTTLE_CLUSTER_WIDE"))
                    return currentNode.getConcurrencyThrottleClusterWide();
                else if (current_name.equalsIgnoreCase("DEFAULT_FLOW_CHART_ERROR_HANDLER"))
                    return currentNode.getDefaultFlowChartErrorHandler();
                // get the property to return.
                else if (currentNode.containsProperty(current_name))
                    return currentNode.getProperty(current_name);
                else
                    throw new EngineException(ErrorMessages.makeCouldNotReadFromSource(name));
            }
        }

        // just in case.
        return null;
    }

    public int getTypeId()
    {
        return TYPE_ID;
    }


    public boolean equals(Object obj)
    {
        if (obj instanceof Rt_Config_Src)
            return typeIndependantEquals(obj);
        else
            return false;
    }

    public String toString()
    {
        return TYPE;
    }

    /**
     * Only the presence of a slash is checked, so names such as "/x" or "x/" are accepted.
     */
    private final void validate(String name)
    {
        if (name.indexOf(SLASH) < 0)
            throw new IllegalArgumentException(ErrorMessages.makeRuntimeConfigurationSourceNameError(name));
    }

    public Rt_Config_Src()
    {
    }

    public Rt_Config_Src(String name)
    {
        super(name);
        validate(name);
    }

}
