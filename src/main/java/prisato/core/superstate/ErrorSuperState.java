/*
 * Governs a flow chart while it runs an error handler that was inserted after a failure. If the
 * handler itself throws, handleException rolls back, stores an ErrorResult, audits the stop and
 * sets a failed-shutdown policy, and it marks this state as failed. When the handler finishes
 * without failing, handleFinishingJob moves the ready entry back to the saved resume action and
 * flow context under the NORMAL super state built by nextSuperState. Any other ending marks the
 * ready entry as finished. The failed flag carries over when one ErrorSuperState is built from
 * another.
 */
package prisato.core.superstate;

import flux.Action;
import flux.EngineException;
import flux.ErrorResult;
import flux.FlowChart;
import flux.FlowContext;
import flux.SubState;
import flux.SuperState;
import flux.Trigger;
import flux.logging.Level;

import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.core.Assigned;
import prisato.core.Shutdown;
import prisato.dev.ActionDev;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.messages.JobMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * During an ERROR flowchart this class is used to control what happens after each action
 * executes.
 */
public class ErrorSuperState extends AbstractSuperState
{
    /**Prefix for names of the error handler actions.*/
    public static final String ERROR_ACTION_PREFIX = "ERROR HANDLER:";

    /**True iff the error handler failed.*/
    private boolean failed = false;

    /**
     * Handle an exception during an error handler flowchart.
     */
    public AbstractSuperState handleException(FlowChart flowChart, FlowContextImpl flowContext, Assigned assigned,
            Throwable throwable) throws Exception
    {
        // A rollback failure is only logged, so the error result below is still stored and the
        // shutdown policy still set.
        try
        {
            rollBack(flowContext, ((FlowChartImpl)flowChart).getNameWithGroup());
        }
        catch (SQLException e1)
        {
            log.log(Level.SEVERE, e1, flowChart.getName(), null);
        }

        // Once set, handleFinishingJob no longer resumes the original flow.
        failed = true;

        // The action that was running inside the handler is recorded as the throwing action.
        ErrorResult error = ErrorResultFactory.makeErrorResult(throwable, currentAction.getName());
        ut.begin();

        long errorResultPk = 0;

        // The connection is closed in finally even when storing the error result throws.
        Connection con = master.getConnectionPool().getConnection(log, true);
        try
        {
            errorResultPk = master.getStore().storeErrorResult(con, error);
        }
        finally
        {
            con.close();
        }

        log.finest(JobMessages.failedErrorHandler());
        AuditTrailUtils.auditStoppingExecutionFlow(aLogger, ((FlowChartImpl)flowChart).getNameWithGroup(),
                currentAction.getName(), AuditTrailUtils.getDisplayName(currentAction.getClass(), currentAction instanceof Trigger), flowContext, 
                master.getTransactionId(), master.getEngineName(), currentAction.getName(), SubState.FAILED);
        shutdown.setFailedShutdwonPolicy(master, this.assigned, errorResultPk);

        return null;
    }

    /**
     * Returns the following NormalSuperState.
     */
    public AbstractSuperState nextSuperState()
    {
        return SuperStateFactory.makeSuperState(this, SuperState.NORMAL.toString());
    }

    /**
     * Do nothing in error handlers.
     */
    protected void handleLastJob(FlowChart flowChart, Action currentAction, FlowContext flowContext)
            throws SQLException, EngineException
    {
    }

    /**
     * Resumes the original flow when the error handler is done, otherwise
     * marks the ready entry as finished.
     */
    protected void handleFinishingJob(FlowContext flowContext, boolean isLastFlowInJob, boolean isSplit)
            throws SQLException
    {
        Connection con = master.getConnectionPool().getConnection(log, true);

        try
        {
            // Because && binds tighter than ||, the original flow resumes when this is the last
            // flow in an unsplit job, or when the store reports this as the last error entry. The
            // prefix drops the text after the last colon, so "ERROR HANDLER:42:Start" becomes
            // "ERROR HANDLER:42". When the first test is true, the store is not queried.
            if (isLastFlowInJob && !isSplit || master.getStore().isLastErrorEntryInReady(con,
                    currentAction.getName().substring(0, currentAction.getName().lastIndexOf(':')), assigned.getFlowChartPk()))
            {
                // When failed is true, neither branch's updates run and the connection is only
                // closed.
                if (!failed)
                {
                  // resumeActionPk must be non-null here, because it is unboxed.
                  long origResumeActionPk = resumeActionPk.longValue();
                  FlowContext contextToUse = resumeFlowContext;
                  // The original context is kept in contextToUse, and the handler's context
                  // becomes resumeFlowContext. The resume pk is cleared before nextSuperState
                  // copies this state, so the NORMAL state has no pending resume action.
                  resumeFlowContext = flowContext;
                  setResumeActionPk(null);
                  AbstractSuperState normalSuperState = nextSuperState();
                  master.getStore().updateReadyTableWithSuperStateChange(con, origResumeActionPk, contextToUse, 
                      assigned, normalSuperState, log);
                  // The expedite setting is taken from the original context being resumed.
                  assigned.setExpedite(((FlowContextImpl)contextToUse).isExpedited());
                  shutdown.setEngineStopShutdownPolicy(master, assigned);
                }
            }
            else
            {
                updateReadyToFinished();
                shutdown.setFlowChartFinishedShutdownPolicy(master, assigned);
            }
        }
        finally
        {
            con.close();
        }
    }

    /**
     * Do nothing for error handlers.
     */
    protected void updateResumeActionPk(long nextActionPk)
    {
    }

    /**
     * Makes the name of an error action.
     */
    public static String makeErrorActionName(long flowContextPk, String actionName)
    {
        // makeErrorActionName(42, "Start") gives "ERROR HANDLER:42:Start", the name that
        // ErrorHandlerFinder.getStartActionPk looks up.
        return new StringBuffer().append(ERROR_ACTION_PREFIX).append(flowContextPk).append(":").append(actionName).toString();
    }

    /**
     * Does nothing for error handlers.
     */
    protected void removeErrorAction() throws Exception
    {
    }

    public long addActionToReadyTable(ActionDev nextAct, FlowChart flowChart,
            FlowContext flowContext, String state) throws SQLException, EngineException
    {
        // Unlike the NORMAL state, this passes the resume pk and context so that new ready entries
        // keep them.
        return new AddActionToReadyTable().execute(nextAct, flowChart, flowContext, state, getResumeActionPk(), resumeFlowContext);
    }

    public ErrorSuperState(AbstractSuperState superState)
    {
        super(SuperState.ERROR, superState);
        // failed is copied only from another ErrorSuperState; coming from a NORMAL state it starts
        // false.
        if(superState instanceof ErrorSuperState)
        {
            ErrorSuperState ess = (ErrorSuperState)superState;
            this.failed = ess.failed;
        }
    }

    public ErrorSuperState(Master master, Assigned assigned, Shutdown shutdown,
            Number resumeActionPk, FlowContext resumeFlowContext)
    {
        // SuperStateFactory calls this with a null resume pk and context.
        super(SuperState.ERROR, master, assigned, shutdown, resumeActionPk, resumeFlowContext);
    }
}
