/*
 * Runs the engine's main scheduling loop on a thread started by the constructor. Each pass runs
 * failover checks and timeouts, then hands runnable flow charts to the thread pool. Candidates
 * come first from queued join results and then from the store's assignment search, which fills a
 * cache list that keeps the inner loop going while it holds entries. When nothing can run, the
 * thread waits on the master monitor for the shortest of the next scheduled execution, the system
 * delay and the next failover deadline; choose and setJobFinished can end the wait early.
 */
package prisato.core;

import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.businessprocessmanagement.BPTJoinResult;
import prisato.core.heartbeat.AuditTrailRecorderFactory;
import prisato.core.heartbeat.WatchDog;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailEventFactory;
import prisato.logging.audittrail.EngineDatabaseCommandsFailingImpl;
import prisato.logging.audittrail.Summary;
import prisato.logging.messages.SystemMessages;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Chooser extends Thread {

    public static final String NAME = "Flux Main";
    /**
     * This many consecutive SQL failures clear the connection pools and flag the engine as failing
     * its database commands.
     */
    private static final int MAX_ERRORS_ALLOWED = 5;
    private Master master;
    private ThreadPool pool;
    private boolean stop = false;
    private boolean clusterOn;
    private boolean engineDatabaseCommandsFailing = false;
    /**
     * Join results are queued by choose and drained by pollJoinResult, in both cases under the
     * master monitor.
     */
    private List joinResultQueue = new ArrayList();
    private boolean initializedSuccessfully = false;
    private final FailOver failOver;
    private final TransactionHandler transactionHandler;
    /**
     * This flag is written under the master monitor. A pending true lets waitFor return at once
     * instead of sleeping, and waitFor then clears it.
     */
    private boolean jobFinished;
    private TimeoutWork timeoutWork = new TimeoutWork();
    private WatchDog watchDog;
    private Summary summary;
    private String lastNamespace;
    private int lastPriority;
    /**
     * The store's buildAssign call fills this list. While it holds entries, the assignment loop
     * repeats without going back to the failover checks.
     */
    private LinkedList assignedListCache;

    /**
     * The stop flag is set before the interrupt, so a thread woken from a wait finds itself
     * stopped.
     */
    public void interrupt() {
        stopChoser();
        super.interrupt();
    }

    public void run() {
        Loggers log = master.getSystemLogger();
        log.push(SystemMessages.run());
        log.fine(SystemMessages.runChooser());
        int errorCount = 0;
        while (!isStopped()) {
            watchDog.reset();
            try {
                // Initialization is retried on every outer pass until it completes once without an
                // exception.
                if (!initializedSuccessfully) {
                    log.finer(SystemMessages.initChooser());
                    initialize(log);
                    initializedSuccessfully = true;
                }

                log.finer(SystemMessages.failOverCheck());
                failOver.doFailOverChecks(log);
                doTimeout();

                do {
                    // With no free thread, queued join results cannot be assigned, so each is
                    // drained and has its BPT set to null.
                    if (!pool.available()) {
                        BPTJoinResult joinResult;
                        while ((joinResult = pollJoinResult()) != null) {
                            joinResult.setBpt(null);
                        }
                        // A wait of zero or less means a failover deadline has arrived, so the
                        // inner loop is left and the outer pass runs the checks.
                        if (!waitForThread(log)) {
                            break;
                        }
                    }
                    else {
                        Assigned toAssign = null;
                        BPTJoinResult joinResult = pollJoinResult();
                        if (joinResult != null) {
                            // The flow chart is not assigned until it is ready
                            joinResult.waitUntilReady();
                            // A join result is assigned only if the store returns a chosen entry
                            // for its flow chart. Otherwise its BPT is set to null and the normal
                            // search follows.
                            toAssign = getChosen(joinResult.getFlowChartNameWithGroup());
                            if (toAssign == null) {
                                joinResult.setBpt(null);
                            }
                        }

                        if (master.getConfiguration().getMessagingEnabled()) {
                            master.getEngine().getMessagingThread().interrupt();
                        }

                        if (toAssign == null) {
                            toAssign = determineNext();
                        }
                        if (toAssign == null) {
                            waitForAJobToBecomeAvailable(log);
                        }
                        else {
                            log.finer(SystemMessages.assignFlowChartToThreadPool(toAssign.getFlowChartPk()));
                            lastNamespace = FlowchartToNamespace.convert(
                                    toAssign.getFlowChartName());
                            lastPriority = toAssign.getLastPriority();
                            pool.start(toAssign, master, joinResult);
                        }
                    }
                    // Reaching this line means the store calls in this iteration succeeded, so the
                    // failing flag raised by handleSqlException is cleared.
                    engineDatabaseCommandsFailing = false;
                    // Keep assigning while cached candidates remain
                } while (assignedListCache.size() > 0 &&
                        !isStopped());
                // A full pass without a SQLException resets the consecutive error count. Other
                // exceptions are logged but leave the count unchanged.
                errorCount = 0;
            }
            catch (SQLException e) {
                log.log(Level.SEVERE, e);
                errorCount = handleSqlException(errorCount);
            }
            catch (Exception e) {
                log.log(Level.SEVERE, e);
            }
        }

        log.fine(SystemMessages.stop());
        dispose(log);
        log.pop();
        log.remove();
    }

    private final void doTimeout() {
        transactionHandler.executeAndLogExceptions(timeoutWork);
    }

    public void setJobFinished(boolean jobFinished) {
        synchronized (master) {
            this.jobFinished = jobFinished;
        }
    }

    /**
     * Also stops the watchdog and summary recorders. The method is synchronized so that isStopped
     * reads the flag under the same lock.
     */
    public synchronized void stopChoser() {
        watchDog.stopWatchDog();
        summary.stopSummary();
        stop = true;
    }

    public boolean isEngineDatabaseCommandsFailing() {
        return engineDatabaseCommandsFailing;
    }

    /**
     * Queues a join result and wakes the loop if it is waiting on the master monitor.
     */
    public void choose(BPTJoinResult join) {
        synchronized (master) {
            joinResultQueue.add(join);
            master.notifyAll();
        }
    }

    private final BPTJoinResult pollJoinResult() {
        synchronized (master) {
            return joinResultQueue.isEmpty() ? null : (BPTJoinResult) joinResultQueue.remove(0);
        }
    }

    private final Assigned getChosen(String flowChartName) throws SQLException {
        return master.getStore().getChosen(flowChartName, master.getSystemLogger());
    }

    private final Assigned determineNext() throws SQLException {
        return master.getStore().buildAssign(
                lastNamespace, lastPriority, assignedListCache, master.getSystemLogger());
    }

    /**
     * Example: with the next execution 3000 ms away and a system delay of 1000 ms, the wait is
     * capped to 1000 and then cut further if a heartbeat or sweep is due sooner. A past or present
     * execution time gives 0, which makes waitFor return without sleeping. With nothing scheduled,
     * candidateWait still holds the current clock value, so the system delay cap replaces it.
     */
    private final long determineWaitTime() throws SQLException {
        long candidateWait = System.currentTimeMillis();
        FindNextExecutionTime find = new FindNextExecutionTime();
        transactionHandler.executeAndThrowSqlException(find);
        Date d = find.getExecutionTime();
        if (d != null) {
            if (d.getTime() <= System.currentTimeMillis()) {
                candidateWait = 0;
            }
            else {
                candidateWait = d.getTime() - System.currentTimeMillis();
            }
        }
        if (candidateWait > master.getSystemDelayTime()) {
            candidateWait = master.getSystemDelayTime();
        }
        return failOver.determineWaitDueToFailoverChecks(candidateWait);
    }

    /**
     * Disposes the pool, then checks every 100 ms until all active threads finish. Failover checks
     * run between these checks, so heartbeat updates continue during shutdown. At the end it wakes
     * anything waiting on master.
     */
    private final void dispose(Logger log) {
        pool.dispose(log);

        while (true) {
            synchronized (master) {
                if (pool.areAllActiveThreadsFinished()) {
                    break;
                }
                else {
                    try {
                        master.wait(100);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
            log.finer(SystemMessages.failOverCheck());
            failOver.doFailOverChecks(log);
        }
        synchronized (master) {
            master.notifyAll();
        }

    }

    /**
     * Example: the fifth consecutive SQLException resets the count to 0, sets the failing flag,
     * clears the connection pools, audits the condition and waits on the master monitor for the
     * system delay. The first four only increment the count.
     */
    private final int handleSqlException(int errorCount) {
        if (++errorCount >= MAX_ERRORS_ALLOWED) {
            errorCount = 0;
            engineDatabaseCommandsFailing = true;
            synchronized (master) {
                master.getConnectionPool().clearPools();
                long waitTime = master.getSystemDelayTime();
                EngineDatabaseCommandsFailingImpl edcf =
                        (EngineDatabaseCommandsFailingImpl) AuditTrailEventFactory.makeEngineDatabaseCommandsFailing(
                        master);
                master.getSystemLogger().severe(ErrorMessages.makeAuditTrailErrorConditionError(
                        edcf, edcf.getConfigurationString()));
                master.getAuditTrailLogger().audit(edcf);
                try {
                    master.wait(waitTime);
                }
                catch (InterruptedException e1) {
                }
            }
        }
        return errorCount;
    }

    /**
     * The initial sweep of the store runs only when clustering is off.
     */
    private final void initialSweep(Logger log) throws SQLException {
        if (!clusterOn) {
            log.finer(SystemMessages.initialSweep());
            transactionHandler.executeAndThrowSqlException(new UseAndCloseConnectionInternal() {

                public final void doDatabaseWork(Master master, Connection con,
                        Logger log) throws SQLException {
                    master.getStore().initialSweep(con, log);
                }
            });
        }
    }

    private final void initialize(final Logger log) throws SQLException {
        log.finer(SystemMessages.instanceIdAssigned(master.getInstance()));
        initialSweep(log);
        initializeForPriority(log);
    }

    private final void initializeForPriority(final Logger log)
            throws SQLException {
        TransactionHandler th = new TransactionHandler(
                master, log);
        th.executeAndThrowSqlException(new UseAndCloseConnectionInternal() {

            public final void doDatabaseWork(Master master, Connection con,
                    Logger log) throws Exception {
                master.getStore().initializeForPriority(con, log);
            }
        });
    }

    private final synchronized boolean isStopped() {
        return stop;
    }

    /**
     * A non-positive wait returns immediately. Under the master lock, a stop or a pending
     * jobFinished skips the sleep. After any wait, jobFinished is cleared so that a notification
     * arriving during the sleep does not also skip the next one.
     */
    private final void waitFor(long wait, Logger log) {
        try {
            if (wait > 0) {
                synchronized (master) {
                    if (isStopped()) {
                        return;
                    }
                    if (jobFinished) {
                        jobFinished = false;
                        return;
                    }
                    log.finest(SystemMessages.sleepFor(wait));
                    master.wait(wait);
                    jobFinished = false;
                }
            }
        }
        catch (InterruptedException e) {
        }
    }

    private final void waitForAJobToBecomeAvailable(Logger log) throws SQLException {
        log.finer(SystemMessages.nothingToRun());
        long wait = determineWaitTime();
        waitFor(wait, log);
    }

    /**
     * Returns false when a failover deadline has arrived, which tells the caller to leave the
     * assignment loop.
     */
    private final boolean waitForThread(Logger log) {
        long wait = failOver.determineWaitDueToFailoverChecks(
                master.getSystemDelayTime());
        waitFor(wait, log);

        return wait > 0;
    }

    public Chooser(Master master, ThreadPool pool, boolean clusterOn) throws EngineException {
        super(NAME);
        this.master = master;
        this.pool = pool;
        this.failOver = new ReadyTableFailOver(master, pool);
        this.clusterOn = clusterOn;
        master.getSystemLogger().fine(SystemMessages.startChooserBegin());
        transactionHandler = new TransactionHandler(master, master.getSystemLogger());
        watchDog = AuditTrailRecorderFactory.makeWatchDog(master, this, failOver);
        summary = AuditTrailRecorderFactory.makeSummary(master);
        // start is called last, so run sees every field set, including the cache it reads in its
        // first pass.
        assignedListCache = new LinkedList();      
        start();
    }

    /**
     * This is the work object for the store's timeout pass. It runs through
     * executeAndLogExceptions, so a failure is logged rather than ending the loop.
     */
    private static class TimeoutWork extends UseAndCloseConnectionInternal {

        public void doDatabaseWork(Master master, Connection con, Logger log)
                throws Exception {
            master.getStore().doTimeout(con);
        }

        public TimeoutWork() {
            super(false);
        }
    }

    /**
     * Reads the store's next execution time inside a transaction. determineWaitTime treats a null
     * result as nothing scheduled.
     */
    private static class FindNextExecutionTime extends UseAndCloseConnectionInternal {

        private Date executionTime;

        public Date getExecutionTime() {
            return executionTime;
        }

        public void doDatabaseWork(Master master, Connection con, Logger log)
                throws SQLException {
            executionTime = master.getStore().getNextExecutionTime(con);
        }
    }
}
