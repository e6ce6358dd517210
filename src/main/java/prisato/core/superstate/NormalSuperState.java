package prisato.core.superstate;

import flux.Action;
import flux.EngineException;
import flux.ErrorResult;
import flux.FlowChart;
import flux.FlowContext;
import flux.SubState;
import flux.SuperState;
import flux.Trigger;
import flux.file.FileActionException;
import flux.logging.Level;

import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.core.Assigned;
import prisato.core.Shutdown;
import prisato.dev.ActionDev;
import prisato.enginecommands.CommandUtil;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.messages.JobMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * During a REGULAR flowchart this class is used to control what happens after each action
 * executes. Some of its important methods include:
 * <ul>
 * <li>What happens when exceptions/errors occur. (Normal error handling when none specified,
 * transactional error handling when one is specified.)</li>
 * <li>How the ready table is updated.</li>
 * <li>What happens when an action finishes.</li>
 * <li>What happens when a job is/is not finished.</li>
 * <li>Etc.</li>
 * </ul>
 * The engine should use the current SuperState (if any) to determine what to do.
 */
public class NormalSuperState extends AbstractSuperState
{
    /** The name under which an ErrorResult is stored in the flow context of an error handler. */
    public static final String ERROR_RESULT_NAME = "ERROR_RESULT";

    /**
     * Handle an exception during a flowchart.
     */
    public AbstractSuperState handleException(FlowChart flowChart, FlowContextImpl flowContext, Assigned assigned,
            Throwable throwable) throws Exception
    {

        // The search starts from the caller chain of this ready entry and falls back to
        // configuration.
        FlowChart defaultFlowChartErrorHandler = ErrorHandlerFinder.findErrorHandler(master, flowChart.getName(), 
                flowContext, assigned.getReadyPk(), log);
        // With no handler the work is rolled back and the flow finishes in a new transaction.
        if (defaultFlowChartErrorHandler == null)
        {
            try
            {
                rollBack(flowContext, ((FlowChartImpl)flowChart).getNameWithGroup());
            }
            catch (SQLException e1)
            {
                log.log(Level.SEVERE, e1, flowChart.getName(), null);
            }
            ut.begin(); // I want to handle UserTransaction myself
            shutdown.setFlowChartFinishedShutdownPolicy(master, assigned);
            return null;
        }

        AbstractSuperState abstractSuperState = handleDefaultFlowChartErrorHandler(flowChart, defaultFlowChartErrorHandler, flowContext, assigned,
                throwable);
        // The engine stops running this entry after switching to the error state.
        shutdown.setEngineStopShutdownPolicy(master, assigned);
        return abstractSuperState;
    }

    /**
     * Handle an exception by populating and then inserting (invisibly) the
     * error-handler specified for this FlowChart.
     */
    private final AbstractSuperState handleDefaultFlowChartErrorHandler(FlowChart flowChart, FlowChart defaultFlowChartErrorHandler,
            FlowContext flowContext, Assigned assigned, Throwable throwable) throws SQLException, EngineException,
            FileActionException
    {
        // Set "run as user" and the source of the "run as user" of the error handler.
        // Set runAsUser from the original flowchart.
        // This is done so that actions within the error handler can make use of the
        // correct user credentials.
        defaultFlowChartErrorHandler.setRunAsUser(flowChart.getRunAsUser());
        // Do the same for the source of the "run as user".
        ((FlowChartImpl)defaultFlowChartErrorHandler).setRunAsUserSource(((FlowChartImpl)flowChart).getRunAsUserSource());
        
        // Read before the rollback so the expedite flag can be set on the resume context.
        boolean expedited = ((FlowContextImpl)flowContext).isExpedited();

        try
        {
            rollBack(flowContext, ((FlowChartImpl)flowChart).getNameWithGroup());
        }
        catch (SQLException e1)
        {
            log.log(Level.SEVERE, e1, flowChart.getName(), null);
        }

        FlowContext nextFlowContext = flowContext;
        FlowContext flowContextToUse = null;
        AbstractSuperState errorSuperState;
        
        // Opened here and committed in the finally block, so this method owns the transaction.
        ut.begin(); // I want to handle UserTransaction myself

        Connection con = master.getConnectionPool().getConnection(log, true);
        try
        {
            if (resumeFlowContext == null)
            {
                // In this case, there is no open "call stack," so we need a new
                // FlowContext for the error handler.
                FlowContext cloned = master.getStore().makeNewFlowContextFrom(con, flowChart, flowContext.getId(), flowContext, log);
                // The copy becomes the context to resume after the handler, while the handler runs
                // in the original one.
                resumeFlowContext = cloned;

                // Update the flowcontext for the non-error records up the call stack.
                updateFlowContextForAncestors(con, assigned.getReadyPk(), resumeFlowContext.getId());

                // Use the flow context that was originally passed in.
                flowContextToUse = flowContext;
            }
            else
            {
                // In this case, there's already an open call stack, so we just need to
                // get the one that's open already.
                nextFlowContext = resumeFlowContext;

                // Use the flow context recorded by the resume flow context,
                // then make the passed in one the resume flow context.
                flowContextToUse = master.getStore().makeFlowContextImpl(nextFlowContext.getId(), master, con, (FlowChartImpl)flowChart, log);
                // With a call stack open, the handler runs in the open context and the failing
                // context becomes the resume point.
                resumeFlowContext = flowContext;
            }
            ((FlowContextImpl)resumeFlowContext).setExpedited(expedited);

            long errorActionPk = 0;
            Long existingErrorActionPk =
                ErrorHandlerFinder.getStartActionPk(master , con, flowChart, defaultFlowChartErrorHandler,
                        flowContextToUse.getId(), log);
            // Reuses an error handler already added for this context instead of adding a second
            // copy.
            if (existingErrorActionPk != null)
            {
                errorActionPk = existingErrorActionPk.longValue();
            }
            else
            {
                errorActionPk = master.getStore().addErrorHandler(con, flowChart, defaultFlowChartErrorHandler, flowContextToUse, log);
            }

            
            errorSuperState = nextSuperState();

            
            // store an ErrorResult under a conventional name so that it can be accessed
            // using such a name by the user as needed in an error handler.
            ErrorResult error = ErrorResultFactory.makeErrorResult(throwable, currentAction.getName());
            // Handler actions can read the failure under ERROR_RESULT_NAME.
            flowContextToUse.put(ERROR_RESULT_NAME, error);
            long errorResultPk = master.getStore().storeErrorResult(con, error);
            
            // Compute the resource name now with the fully qualified name.
            master.getStore().updateReadyTableWithErrorSuperStateChange(con, errorActionPk, errorResultPk, nextFlowContext,
                    assigned, errorSuperState, flowContext.getActionName(), CommandUtil.addGroupName(master, con, flowChart.getName()), log);

            AuditTrailUtils.auditStoppingExecutionFlow(aLogger, ((FlowChartImpl)flowChart).getNameWithGroup(), currentAction.getName(),
                    AuditTrailUtils.getDisplayName(currentAction.getClass(), currentAction instanceof Trigger), flowContext,
                    master.getTransactionId(), master.getEngineName(), getLastTransactionBreakForFlow(flowChart, assigned.getInitialActionPk()),
                    SubState.WAITING);
        }
        finally
        {
            // Commits even when an exception is propagating.
            ut.commit(true); // handle transaction myself
            con.close();
        }
        return errorSuperState;
    }

    /**
     * Propagates a new FlowContextId up the call stack.
     */
    private final void updateFlowContextForAncestors(Connection con, long callee, long newFlowContextId) throws SQLException
    {
        Long callerPk = master.getStore().getTableValidator().CALLSTACK_TABLE.getCallerPk(con, callee, log);
        if (callerPk == null) return;

        do
        {
            // Every ancestor in the call stack gets the new context id, not just the direct
            // caller.
            master.getStore().updateFlowContextInReady(con, callerPk.longValue(), newFlowContextId, log);
            callerPk = master.getStore().getTableValidator().CALLSTACK_TABLE.getCallerPk(con, callerPk.longValue(), log);
        }
        while (callerPk != null);
    }

    /**
     * Returns a new ErrorSuperState.
     */
    public AbstractSuperState nextSuperState()
    {
        return SuperStateFactory.makeSuperState(this, SuperState.ERROR.toString());
    }

    protected void handleLastJob(FlowChart flowChart, Action currentAction, FlowContext flowContext)
            throws SQLException, EngineException
    {
        log.info(JobMessages.endOfJob());
        AuditTrailUtils.auditFinishingJob(aLogger, ((FlowChartImpl)flowChart).getNameWithGroup(), flowContext, master.getTransactionId(), master.getEngineName());
    }

    protected void handleFinishingJob(FlowContext flowContext, boolean isLastJob, boolean isSplit)
            throws Exception
    {
        // False means another engine has taken over the entry.
        if (updateReadyToFinished())
        {
            log.info(JobMessages.setStateToFinished());
            shutdown.setFlowChartFinishedShutdownPolicy(master, assigned);
        }
        else
        {
            log.info(JobMessages.stolenJob());
            shutdown.setStolenShutdownPolicy(master, assigned);
        }
    }

    protected void updateResumeActionPk(long nextActionPk)
    {
        // Tracks the latest action so an error handler knows where to resume.
        this.resumeActionPk = new Long(nextActionPk);
    }

    protected void removeErrorAction() throws Exception
    {
        // Comparing a FlowContext to "" is never true for other types, so in practice only null
        // skips removal.
        if (resumeFlowContext != null && !(resumeFlowContext).equals(""))
        {
            Connection con = master.getConnectionPool().getConnection(log, true);
            try
            {
                master.getStore().removeErrorHandler(con, assigned.getFlowChartPk(), assigned.getReadyPk(), assigned.getSeal(), 
                        resumeFlowContext.getId(), log);
            }
            finally
            {
                con.close();
            }
            // Cleared so later calls do nothing until a new error sets it again.
            resumeFlowContext = null;
        }
    }

    public long addActionToReadyTable(ActionDev nextAct, FlowChart flowChart, FlowContext flowContext, String state) throws SQLException, EngineException
    {
        // Normal actions have no resume point.
        return new AddActionToReadyTable().execute(nextAct, flowChart, flowContext, state, null, null);
    }

    public NormalSuperState(AbstractSuperState superState)
    {
        super(SuperState.NORMAL, superState);
    }

    public NormalSuperState(Master master, Assigned assigned, Shutdown shutdown, Number resumeActionPk, FlowContext resumeFlowContext)
    {
        super(SuperState.NORMAL, master, assigned, shutdown, resumeActionPk, resumeFlowContext);
    }
}
