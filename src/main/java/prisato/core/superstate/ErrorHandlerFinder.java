package prisato.core.superstate;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.logging.Level;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.dev.FlowChartDev;
import prisato.enginecommands.CommandUtil;
import prisato.enginecommands.NamespaceCommand;
import prisato.logging.Loggers;
import prisato.runtimeconfiguration.RuntimeConfigurationNodeImpl;
import prisato.util.NamespaceParser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains static methods to find appropriate error handlers.
 */
public class ErrorHandlerFinder
{
    /**
     * Given a current FlowChart (flowChart), and an error handler FlowChart (errorHandler),
     * attempts to find the pk of the errorHandler FlowChart's start action.
     * @param master The engine.
     * @param con The database connection.
     * @param flowChart The currently running FlowChart.
     * @param errorHandler the FlowChart acting as an error handler.
     * @param flowContextId The id of the flow context used to build the error action name.
     * @param log The logging object for this operation.
     * @return The pk of the errorHandler's start Action.
     */
    public static Long getStartActionPk(Master master, Connection con, FlowChart flowChart, FlowChart errorHandler, long flowContextId,
            Logger log)
            throws EngineException, SQLException
    {
        // Stays null when the store has no action under the derived error action name, which tells
        // the caller the handler still has to be added.
        Long retVal = null;
        // If the handler has no start action the empty name is still prefixed and looked up, so
        // the result then depends only on what the store holds.
        String startActionName = "";
        for (Iterator iter = errorHandler.getActions().iterator(); iter.hasNext();)
        {
            Action action = (Action) iter.next();
            if (action.isStartAction())
            {
                startActionName = action.getName();
                // Only the first start action in iteration order is used; any later start actions
                // are ignored.
                break;
            }
        }
        // The name is made unique per flow context, e.g. context 42 and action "Start" give "ERROR
        // HANDLER:42:Start".
        startActionName = ErrorSuperState.makeErrorActionName(flowContextId, startActionName);
        Number startActionPk =
            master.getStore().getActionPk(con, (FlowChartDev) flowChart, startActionName, log);

        if (startActionPk != null)
        {
            retVal = new Long(startActionPk.longValue());
        }

        return retVal;
    }

    /**
     * Finds an error handler FlowChart, walking up the call stack if needed.
     *
     * @param flowChartName
     *            Name of the FlowChart currently being executed.
     * @param flowContext
     *            The prisato implementation of FlowContext.
     * @param calleePk
     *            The pk of the ready table entry currently being executed.
     * @param log
     *            The logger.
     * @return The error handler (or null if none found).
     */
    public static FlowChart findErrorHandler(Master master, String flowChartName, FlowContextImpl flowContext, long calleePk, Loggers log)
    {
        FlowChart currentErrorHandler = null;

        try
        {
            // Starts from the entry being executed and climbs caller links in the call stack
            // table.
            Long callerPk =
                master.getStore().getTableValidator().CALLSTACK_TABLE.getCallerPk(flowContext.getDatabaseConnection(false), calleePk,
                        master.getSystemLogger());
            // A top-level entry has no caller, so its own FlowChart name decides the handler.
            if (callerPk == null)
            {
                // nothing on the stack, so use configuration
                return findErrorHandler(master, flowChartName, log);
            }

            // Only callers are checked here, never the FlowChart named by flowChartName, so the
            // nearest ancestor with a configured handler wins.
            do
            {
                String callerName = master.getStore().getTableValidator().READY_TABLE.getFlowChartNameByPk(
                        flowContext.getDatabaseConnection(false), callerPk);

                if ((currentErrorHandler = findErrorHandler(master, callerName, log)) != null)
                {
                    break;
                }

                // Moves one level up so the next loop test fetches the caller of the current
                // caller.
                calleePk = callerPk;

            }
            while ((callerPk =
                    master.getStore().getTableValidator().CALLSTACK_TABLE.getCallerPk(flowContext.getDatabaseConnection(false),
                        calleePk, master.getSystemLogger())) != null);

        }
        catch (SQLException e)
        {
            // A database failure ends the search and returns whatever was found so far, usually
            // null.
            log.log(Level.WARNING, e, flowChartName, null);
        }

        return currentErrorHandler;
    }

    /**
     * Gets the default error handler FlowChart from the configuration.
     *
     * @param flowChartName
     *            The qualified name of the FlowChart.
     * @param log
     *            The logger.
     * @return The error handler FlowChart (or null if none found).
     */
    private final static FlowChart findErrorHandler(Master master, String flowChartName, Loggers log)
    {
        FlowChart currentErrorHandler = null;
        
        // Each namespace segment is visited from the root downward so deeper nodes can override
        // handlers set higher up.
        List path = NamespaceParser.parse(flowChartName, NamespaceParser.Order.ROOT_TO_LEAF);
        RuntimeConfigurationNode node = master.getConfiguration().getRuntimeConfiguration();

        // The root default applies when no node along the path sets a handler.
        currentErrorHandler = node.getDefaultFlowChartErrorHandler();

        for (Iterator iter = path.iterator(); iter.hasNext();)
        {
            String s = (String) iter.next();
            RuntimeConfigurationNode childNode = node.getChild(s);
            // An exact child name takes priority; wildcard children are tried only when it is
            // missing.
            if (childNode == null)
            {
                Set children = node.getChildren();
                for (Iterator wildcards = children.iterator(); wildcards.hasNext();)
                {
                    RuntimeConfigurationNode child = (RuntimeConfigurationNode) wildcards.next();
                    String childName = child.getUnqualifiedName();

                    // If we don't find it as is, then we'll try with wildcards.
                    if (!NamespaceCommand.containsWildCards(childName)) continue;

                    // Match case-insensitively against the regex form of the wildcards.
                    boolean match = false;
                    // Both sides are lower-cased, so wildcard matching ignores case, and the first
                    // matching child in set order is used.
                    match = s.toLowerCase().matches(NamespaceCommand.translateWildcardsForRegex(childName.toLowerCase()));
                    if (match)
                    {
                        childNode = node.getChild(childName);
                        break;
                    }
                }

                if (childNode == null)
                {
                    // Once a segment matches nothing, deeper segments are skipped and the handler
                    // found so far is kept.
                    break;
                }

                node = childNode;
            }
            else
            {
                node = childNode;
            }

            // A node without its own handler inherits the one found nearer the root.
            if (node.getDefaultFlowChartErrorHandler() != null)
            {
                currentErrorHandler = node.getDefaultFlowChartErrorHandler();
            }
        }

        // Set things up for error handler
        if (currentErrorHandler != null)
        {
            ((FlowChartImpl)currentErrorHandler).setListenerClassLoaderEnabled(master.getConfiguration().getListenerClassLoaderEnabled());
            // A classpath already set on the handler is kept; only a missing one is filled from
            // the reloadable classes directory.
            if(master.getConfiguration().getListenerClassLoaderEnabled() && currentErrorHandler.getListenerClasspath() == null)
            {
                ((FlowChartImpl)currentErrorHandler).setRuntimeListenerClasspath(RuntimeConfigurationNodeImpl.findReloadableClassesDirectory(currentErrorHandler.getName(), master.getConfiguration().getRuntimeConfiguration()));
            }
        }

        return currentErrorHandler;
    }

    /**
     * Gets the groupname of this job. May return null.
     */
    static class GroupnameRetriever extends UseAndCloseConnectionExternal
    {
        private String groupname;
        public String getGroupname()
        {
            return groupname;
        }
        
        @Override
        public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception
        {
            // May leave groupname null, which getGroupname then returns as is.
            groupname = CommandUtil.getGroupName(master, con);
        }
    }

}
