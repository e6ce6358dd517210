/*
 * Runs one assigned flowchart job. run pushes a logging context, then init loads the flowchart and
 * builds its context and executor inside a database transaction, and the executor runs it. If init
 * fails, the binary back-off for the shutdown policy runs instead, and cleanup afterwards stops
 * the history and pops the context. GetFlowChart does the database work and writes the runner's
 * context, executor and shutdown policy. Loading the flowchart retries with doubling pauses while
 * the backend fails.
 */
package prisato.core;

import flux.EngineException;
import flux.FlowChart;
import flux.SubState;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.businessprocessmanagement.BPTJoinResult;
import prisato.core.superstate.AbstractSuperState;
import prisato.core.superstate.SuperStateFactory;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.Loggers;
import prisato.logging.messages.JobMessages;

import java.sql.Connection;
import java.sql.SQLException;

public class Runner
{
    private class GetFlowChart extends UseAndCloseConnectionExternal
    {
        /**
         * Reset to false at the start of each pass, and set true only after the executor is built
         * and the ready table is updated.
         */
        private boolean success = false;

        public boolean isSuccess()
        { return success; }

        public void doDatabaseWork(Master master, Connection con, Logger log)
        throws EngineException, SQLException
        {
            success = false;
            // A job already in the FINISHED state is not run: the finished shutdown policy is
            // applied and success stays false, so run takes the couldNotInit path.
            if (SubState.FINISHED.toString().equals(assigned.getState()))
            {
                log.info(JobMessages.jobDeleteFinishedJob());
                shutdown.setFlowChartFinishedShutdownPolicy(master, assigned);
            }
            else
            {
                FlowChart flowChart = getFlowChart(con);
                // A null flowchart means the seal update returned false, and the job is logged as
                // deleted.
                if (flowChart == null)
                    log.info(JobMessages.jobDeleted());
                else
                {
                    log.finer(JobMessages.createFlowContext());
                    // The context must exist before the executor, which takes it; once set, it is
                    // also what interruptFlowChart acts on.
                    context = master.getStore().makeFlowContextImpl(assigned.getFlowContextPk(), master, con,
                        (FlowChartImpl) flowChart, log);
                    context.configureForSecurity(master.getConfiguration().getSecurityEnabled());
                    // abstracted superStateFactory
                    AbstractSuperState superState = SuperStateFactory.makeSuperState(master, assigned,
                            assigned.getSuperState());
                    flowChartExecutor = new FlowChartExecutor(master, flowChart, context, assigned, superState);
                    master.getStore().updateReadyTableToFiring(con, assigned, log);
                    success = true;
                }
            }
        }

        public String getErrorLogMessage()
        { return ErrorMessages.makeRetrievingFlowChartError(assigned.getFlowChartPk()); }
    }

    public static final String THREAD_PREFIX = "RUNNER: ";

    // instance fields
    private Master master;
    private Assigned assigned;
    private ThreadEndingListener endListener;
    private Shutdown shutdown = new Shutdown();
    private FlowChartExecutor flowChartExecutor;
    private FlowContextImpl context = null;
    /**
     * Only quit writes it and only isInterrupted reads it in this class.
     */
    private boolean quit = false;
    private Loggers log;
    private TransactionHandler handler;
    private BPTJoinResult joinResult;
    // constructor and methods
    public void quit()
    { quit = true; }

    public boolean isInterrupted()
    { return quit; }

    public FlowChartExecutor getFlowChartExecutor()
    { return flowChartExecutor; }

    public void run()
    { 
        log.push(JobMessages.executeJobNdc(assigned.getFlowChartPk()));
        // cleanup follows on both paths, so the logging context pushed above is popped.
        if (init())
        {
            flowChartExecutor.execute(joinResult);
        } else
            couldNotInit();
        cleanup();
    }

    private final boolean init()
    {
        try
        {
            // Any exception escaping the transaction handler counts as a failed init, the same as
            // a finished or deleted job.
            GetFlowChart work = new GetFlowChart();
            handler.executeAndLogExceptions(work);
            return work.isSuccess();
        } catch (Exception e){ return false; }  
    }

    // load flowChart, with timeout/retry backoff
    private final FlowChart getFlowChart(Connection con) throws EngineException
    {
        // Example: failed attempts are followed by pauses of 125, 250, 500, 1000, 2000, 4000, 8000
        // and 16000 ms. The next doubling gives 32000, which is above MAX, so there are eight
        // attempts and 31875 ms of sleep before the EngineException.
        final long MIN = 125;
        final long MAX = 17000;
        long time = MIN;
        // saves first exception
        Exception oldException = null;
        while (time <= MAX)
        {
            try
            {
                // When the seal update returns false, the method returns null; otherwise the
                // assigned flowchart is filled from the database, and variables are loaded only
                // when the job has not loaded them yet.
                if (master.getStore().updateFlowChartSeal(null, con, assigned.getFlowChartName()))
                {
                    FlowChart fc = assigned.getFlowChart();
                    fc = master.getStore().getDatabaseInfo(log, con, (FlowChartImpl) fc,
                            !assigned.isVariablesLoaded(), true);
                    return fc;
                }
                return null;
            } catch (Exception e)
            {
                // Only the first failure is kept, as the cause of the final exception; an
                // interrupt during the pause is swallowed and the retries continue.
                if (oldException == null)
                    oldException = e;
                try
                { Thread.sleep(time); } catch (InterruptedException e1)
                {}
                time *= 2;
            }
        }
        throw new EngineException(ErrorMessages
                .makeCouldNotRetrieveFlowChartFromTheBackendError(assigned.getFlowChartPk()),
                oldException);
    }

    // stop the flowChart
    synchronized void interruptFlowChart()
    {
        // context stays null until GetFlowChart builds it, so an interrupt before then has no
        // effect.
        if (context != null)
            context.interruptFlowChart();
    }

    private final void couldNotInit()
    {
        Shutdown.ShutdownPolicy policy = shutdown.getShutdownPolicy();
        // When no policy has been set, couldNotInit does nothing.
        if (policy == null)
            return;
        new BinaryBackOff(master, policy).execute();
    }

    private final void cleanup()
    {
        // flowChartExecutor is null when init failed before building it, so history is stopped
        // only for an executor that exists.
        if (flowChartExecutor != null)
            flowChartExecutor.stopHistory();
        log.finer(JobMessages.unregisterThread());
        // The pool is told by the pool thread itself once it has cleared this runner: told here,
        // the chooser could hand the thread a new runner that the thread then clears unrun.
        log.pop();
        log.remove();
    }

    public Assigned getAssigned()
    {
        return assigned;
    }

    /**
     * The flowchart logger is taken from master once here, and init uses this logger and the
     * transaction handler built from it.
     */
    Runner(Master master, Assigned assigned, ThreadEndingListener endListener, BPTJoinResult joinResult)
    {
        this.master = master;
        this.assigned = assigned;
        this.endListener = endListener;
        this.joinResult = joinResult; 
        log = master.getFlowChartLogger();
        //tx handler
        handler = new TransactionHandler(master, log);
    }
}
