/*
 * Picks a row from the ready table for execution and claims it by sealing it: an UPDATE that
 * stamps a seal, heartbeat, instance and FIRING state on the row, but only while its seal column
 * is still NULL. getChosen reads one candidate for a named flow chart, while buildAssign reads
 * batches of candidates into a caller-held cache and loosens its namespace, priority and paging
 * limits until a row is claimed or nothing is left. Each database step is a private inner work
 * class. Reads go through the TransactionHandler; each seal attempt runs in its own user
 * transaction, which is committed only when a row was claimed. Subclasses supply the
 * database-specific query wrapping and the per-batch row limit. setStore must run before any
 * selection, since every query reads the store.
 */
package prisato.store.sql;

import flux.SubState;
import flux.logging.Logger;

import prisato.FlowContextImpl;
import prisato.Master;
import prisato.core.Assigned;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.database.UserTransaction;
import prisato.logging.messages.SystemMessages;
import prisato.store.ConcurrencyConstraintChecker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * This base class is inherited by strategies which know how to 
 * chose an action for execution from the ready table.
 * Candidate rows are read from the database in batches, and each
 * candidate is claimed by sealing its ready row once the concurrency
 * constraints and the parallel action checks allow it.
 */
public abstract class JobSelectionStrategy {
    /**
     * buildAssign treats a batch of exactly this many rows as a full page, so more rows may remain
     * and paging goes on from the last ready pk tried.
     */
    public static final int MAX_ROWS=25;
    protected SqlStore store;
    protected TransactionHandler transactionHandler;
    protected Master master; 
    protected Fairness fairness;
    private ConcurrencyConstraintChecker concurrencyConstraintChecker;
    private final SealCondition sealCondition;

    /**
     * A null fairness time window selects FairnessOff; any other value is passed to FairnessOn.
     * The constructor calls this after master is set.
     */
    private final void setFairness() {
        String fairnessTE = master.getConfiguration().getFairnessTimeWindow();
        if (fairnessTE == null) {
            fairness = new FairnessOff();
        }
        else {
            fairness = new FairnessOn(fairnessTE);
        }
    }

    public void bumpEffectivePriority(Logger log) throws SQLException {
        fairness.bump(master, log);
    }

    public void resetEffectivePriority(Connection con, String flowChartName,
                                        long pk, long seal) throws SQLException {
        fairness.reset(master, con, flowChartName, pk, seal);
    }

    /**
     * Passes the store's ready table to the fairness strategy and its table validator to the seal
     * condition, so both are wired to the same schema.
     */
    public void setStore(SqlStore store) {
        this.store = store;
        fairness.setReadyTable(store.getTableValidator().READY_TABLE);
        sealCondition.setTableValidator(store.getTableValidator());
    }

    /**
     * Reads 13 columns by position, so the chosen and select statements must return them in this
     * order: ready pk, action pk, flow context pk, super state, state, expedite, resume action pk,
     * resume flow context pk, flow chart pk, name, execution time, effective priority, priority.
     */
    protected prisato.core.Assigned makeAssignedFromResultSet(Connection con,
                                                         ResultSet rs,
                                                         long seal)
        throws SQLException {
        long readyPk = rs.getLong(1);
        long actionPk = rs.getLong(2);
        long flowContextPk = rs.getLong(3);
        String superState = rs.getString(4);
        String state = rs.getString(5);
        boolean expedite = rs.getBoolean(6);
        // Reading these as Number objects keeps SQL NULL as null instead of 0. attemptToClaimJob
        // relies on that when it tests the resume flow context.
        Number  resumeActionPk = (Number)rs.getObject(7);
        Number  resumeFlowContextPk = (Number)rs.getObject(8);
        long flowChartPk = rs.getLong(9);
        String name = rs.getString(10);
        long executionTime = rs.getLong(11);
        int effectivePriority = rs.getInt(12);
        int priority = rs.getInt(13);
        // -1 means no run history is known. These values stay when history is disabled or when no
        // average row exists for this flow chart name.
        long startTime=-1;
        long averageRunTime=-1;
        long averageWaitTime=-1;
        if (master.getConfiguration().getRunHistoryEnabled()) {
            RunAverageTable runAverageTable = 
                store.getTableValidator().RUN_AVERAGE_TABLE;
            PreparedStatement getAverages = con.prepareStatement(
                   store.makeSelectStartTimeFromFCName(runAverageTable));
            getAverages.setString(1, name);
            ResultSet averageResults = getAverages.executeQuery();
            if (averageResults.next()) {
                startTime = averageResults.getLong(1);
                averageRunTime = averageResults.getLong(2);
                averageWaitTime = averageResults.getLong(3);
            }
            if (averageResults != null) {
                averageResults.close();
            }
            getAverages.close();
        }
        Assigned assigned = new Assigned(actionPk, flowChartPk, name, flowContextPk, 
            readyPk, seal, superState, state, false, expedite, resumeActionPk, 
            resumeFlowContextPk, executionTime, 
            startTime, averageRunTime, averageWaitTime,
            effectivePriority, 
            priority);
        return assigned;
    }

    /**
     * Claims the job only if the parallel-action check passes and the seal UPDATE changes exactly
     * one row. A count of 0 means the row was sealed by someone else or changed after it was read.
     * On success the resume flow context, if any, is loaded on the same connection inside the
     * sealing transaction.
     */
    private final boolean attemptToClaimJob(Connection con,
                                            prisato.core.Assigned assigned,
                                            Logger log,
                                            List actionsToNotRunInParallel)
        throws SQLException {
        if (sealCondition.checkParallelActions(con, assigned, actionsToNotRunInParallel)) {
            log.finer(SystemMessages.attemptSeal(assigned.getFlowChartName()));
            boolean claimed = attemptSeal(con, assigned, actionsToNotRunInParallel) == 1;
            // Log the chosen action
            if (claimed) {
                log.finer(SystemMessages.flowChartSelected(assigned.getFlowChartPk()));
                if (assigned.getResumeFlowContextPk() != null) {
                    assigned.setResumeFlowContext(new FlowContextImpl(
                        master, con, null, assigned.getResumeFlowContextPk().longValue()));
                }
            }
            return claimed;
        }
        return false;
    }

    /**
     * One list is computed per attempt and passed to both checkParallelActions and the seal
     * clause, so the check and the UPDATE use the same actions.
     */
    protected List getListOfActionsToNotRunInParallel(Connection con,
                                                      Assigned assigned,
                                                      Logger log)
        throws SQLException {
        return new TrueSplitter(store).getActionsToNotRunInParallel(con, assigned, log);
    }

    /**
     * Checks the flow chart against the runtime configuration and the jobs now running in this
     * engine's pool.
     */
    protected boolean concurrencyConstraintsSatisfied(Connection con, Assigned assigned)
        throws SQLException {
        return concurrencyConstraintChecker.concurrencyConstraintsSatisfied(
            con, master, assigned.getFlowChartName(), 
            master.getConfiguration().getRuntimeConfiguration(), 
            master.getEngine().getPool().getRunningJobs());
    }

    // Note that the seal should only be attempted if we are going to run the 
    // action. getChosen and buildAssign must do this.
    private final int attemptSeal(Connection con, prisato.core.Assigned assigned, List actionsToNotRunInParallel)
        throws SQLException {
        // The WHERE clause matches only while seal is NULL and the action, state and pk still
        // equal the values read earlier. When several claimers race for one row, only one UPDATE
        // returns 1. The seal condition's clause is appended last, so its placeholders come after
        // the seven bound below.
        TableValidator tv = store.getTableValidator();
        PreparedStatement update = con.prepareStatement(
            "UPDATE "+tv.READY_TABLE+master.getStore().getRowLockingText()+" SET "+
             tv.READY_TABLE.seal+" = ?, "+
             tv.READY_TABLE.heartbeat+" = ?, "+
             tv.READY_TABLE.instance+" = ?, "+
             tv.READY_TABLE.state+" = ? WHERE "+
             tv.READY_TABLE.seal.fqColumnName()+" IS NULL AND "+
             tv.READY_TABLE.action.fqColumnName()+" = ? AND "+
             tv.READY_TABLE.state.fqColumnName()+" = ? AND "+
             ((Table)tv.READY_TABLE).pk.fqColumnName()+" = ?"+
             sealCondition.getSealClause(actionsToNotRunInParallel));
        update.setLong(1, assigned.getSeal());
        // The heartbeat starts at the time of the claim.
        update.setLong(2, System.currentTimeMillis());
        update.setLong(3, master.getInstance());
        update.setString(4, SubState.FIRING.toString());
        update.setLong(5, assigned.getInitialActionPk());
        update.setString(6, assigned.getState());
        update.setLong(7, assigned.getReadyPk());
        // Binds any placeholders of the appended seal clause, from position 8 onward.
        sealCondition.bindParameterForSealClause(update, assigned, actionsToNotRunInParallel);
        return update.executeUpdate();
    }

    /**
     * The chosen SQL statement is one where we pick a row for a particular 
     * flowchart
     */
    protected final String buildChosenSql() {
        return store.buildChosenSqlStatement();
    }

    protected final String buildSelectSql(String lastNamespace) {
        return store.buildSelectSqlStatement(lastNamespace);
    }

	/**
	 * Reading and sealing run in separate transactions, so another claimer may seal the row in
	 * between. Returns null when no row matches flowChartName or when the seal fails.
	 */
	public prisato.core.Assigned getChosen(
		String flowChartName, Logger log) throws SQLException {
        GetChosen work = new GetChosen(flowChartName);
        transactionHandler.executeAndThrowSqlException(work);
        Assigned assigned = work.getChosen();
        if (assigned == null) {
            return null;
        }
        // Finally, let's try to seal it
		AttemptSeal sealWork = new AttemptSeal(assigned);
        sealWork.handleTransaction(log);
        return sealWork.getSelected();
	}

    /**
     * Reads candidate rows from the ready table in batches and tries to seal
     * them one after the other. When a batch yields nothing, the namespace,
     * priority and paging limits are relaxed step by step before giving up.
     */
    public Assigned buildAssign(String namespace, int priority, LinkedList assignedListCache, Logger log)
        throws SQLException {
        // Both start at 0. Afterwards they hold the ready pk and execution time of the last
        // candidate tried and are bound into the next select, so a new batch continues after it.
        long limitPk = 0;
        long executionTimeUpperLimit = 0;
        long now = System.currentTimeMillis();
        // A single seal value serves every candidate in this call, because the method returns as
        // soon as one row is claimed.
        long seal = master.getNextPk();
        String lastNamespace = namespace;
        boolean emptyListTwiceInARow = false;
        int lastPriority = priority;
        // Priority 0 from the caller means to start at the highest priority level that
        // MaxPriorityFinder reads.
        if (lastPriority == 0) {
            lastPriority = findMaxPriority(lastPriority);
        }
        boolean stepToNextPriority = false;
        int numberOfJobsRetrievedFromDB=0;
        while (true) {
            // The database is queried only when the caller's cache is empty, so candidates left
            // over from an earlier call are tried first. If the loop starts with a non-empty
            // cache, the retrieved count stays 0 for that pass.
            if (assignedListCache.size() == 0) {
                populateAssignedList(assignedListCache, lastNamespace, lastPriority,
                                     now, limitPk, executionTimeUpperLimit, seal);
                numberOfJobsRetrievedFromDB = assignedListCache.size();
            }
            // At this point, the assignedListCache may have values
            while (assignedListCache.size() > 0) {
                // removeFirst discards a candidate whose seal fails, so it is not retried from
                // this cache.
                Assigned assigned = (Assigned)assignedListCache.removeFirst();
                limitPk = assigned.getReadyPk();
                executionTimeUpperLimit = assigned.getExecutionTime();
                // Finally, let's try to seal it
                AttemptSeal work = new AttemptSeal(assigned);
                work.handleTransaction(log);
                if (work.getSelected() != null) {
                    // The returned job records the priority level that yielded it.
                    work.getSelected().setLastPriority(lastPriority);
                    return work.getSelected();
                }
            }
            // Not found, we get more from DB
            if (numberOfJobsRetrievedFromDB==0) {
                if (lastPriority == 0) {
                    if (emptyListTwiceInARow) {
                        break;
                    }
                    emptyListTwiceInARow = true;
                    // We have another chance, if some limits were
                    // set so we cannot get anything.
                    limitPk = 0;
                    lastNamespace = null;
                }
                else if (stepToNextPriority) {
                    lastPriority = findMaxPriority(lastPriority);
                    stepToNextPriority = false;
                }
                else {
                    stepToNextPriority = true;
                    if (lastNamespace == null) {
                        lastNamespace = namespace;
                    }
                    else {
                        lastNamespace = null;
                    }
                }
            }
            else {
                // A full batch keeps limitPk, so the next query pages past the last ready pk.
                if (numberOfJobsRetrievedFromDB == MAX_ROWS) {
                    emptyListTwiceInARow = false;
                }
                else {
                    // A partial batch that yielded nothing restarts paging at pk 0 and binds the
                    // last candidate's execution time plus one. For example, 7 becomes 8.
                    emptyListTwiceInARow = false;
                    limitPk = 0;
                    executionTimeUpperLimit++;
                }
            }
        }
        return null;
    }

    /**
     * Runs the batch read in its own transaction and fills the caller's list in place.
     */
    protected void populateAssignedList(List assignedListCache, String lastNamespace, 
                                        int lastPriority, long now, long limitPk, 
                                        long executionTimeUpperLimit, long seal)
        throws SQLException {
        AssignedList work = new AssignedList(assignedListCache, lastNamespace, lastPriority,
                                             now, limitPk, executionTimeUpperLimit, seal);
        transactionHandler.executeAndThrowSqlException(work);
    }

    /**
     * If the query returns no row, the result stays at the int default 0, which buildAssign treats
     * as the last priority level.
     */
    private final int findMaxPriority(int lastPriority) throws SQLException {
        MaxPriorityFinder maxPriorityFinder = new MaxPriorityFinder(lastPriority);
        transactionHandler.executeAndThrowSqlException(maxPriorityFinder);
        return maxPriorityFinder.getMaxPriority();
    }


    /**
     * Wraps both the chosen and the select SQL before they are prepared.
     */
    protected abstract String makeDatabaseSpecificQuery(String sql);

    /**
     * Called with the zero-based count of rows already added, after each successful next().
     * Returning false ends the batch.
     */
    protected abstract boolean countNotReached(int count);

    /**
     * master must be assigned before setFairness, which reads its configuration.
     */
    protected JobSelectionStrategy(Master master, SealCondition sealCondition) {
        this.master = master;
        concurrencyConstraintChecker = new ConcurrencyConstraintChecker();
        transactionHandler = new TransactionHandler(master, master.getSystemLogger());
        this.sealCondition = sealCondition;
        setFairness();
    }

    /**
     * Reads only the first matching row for the flow chart and draws a fresh seal from
     * master.getNextPk(). The store's deadlock priority is set on the connection first.
     */
    private class GetChosen extends UseAndCloseConnectionInternal {
        private String flowChartName;
        private Assigned chosen;

        public Assigned getChosen() { 
            return chosen;
        }

        public void doDatabaseWork(Master master,
                                   Connection con,
                                   Logger log) 
            throws Exception {
            store.setDeadlockPriority(con);
            PreparedStatement ps = 
                con.prepareStatement(makeDatabaseSpecificQuery(buildChosenSql()));
            ps.setString(1, flowChartName);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                chosen = makeAssignedFromResultSet(con, rs, master.getNextPk());
            }
            ps.close();
        }

        public GetChosen(String flowChartName) {
            this.flowChartName = flowChartName;
        }
    }

    /**
     * The select placeholders are bound in this order: priority, then namespace only when one is
     * set, then now, limitPk and executionTimeUpperLimit. The index i shifts when no namespace is
     * given, matching the SQL that buildSelectSql builds for a null namespace.
     */
    private class AssignedList extends UseAndCloseConnectionInternal {
        private final long now;
        private final long limitPk;
        private final long executionTimeUpperLimit;
        private final long seal;
        private String lastNamespace;
        private int lastPriority;
        private List assignedListCache;
 
        public void doDatabaseWork(Master master,
                                   Connection con,
                                   Logger log) 
            throws Exception {
            PreparedStatement ps = 
                con.prepareStatement(makeDatabaseSpecificQuery(buildSelectSql(lastNamespace)));
            int i=1;
            ps.setLong(i++, lastPriority);
            if (lastNamespace != null) {
                ps.setString(i++, lastNamespace);
            }
            ps.setLong(i++, now);
            ps.setLong(i++, limitPk);
            ps.setLong(i++, executionTimeUpperLimit);
            ResultSet rs = ps.executeQuery();
            // The row limit is checked after next() advances, so one row past the limit may be
            // fetched but is never added.
            for (int count = 0; rs.next() && countNotReached(count); count++) {
                assignedListCache.add(makeAssignedFromResultSet(con, rs, seal));
            }
            ps.close();
        }

        public AssignedList(List assignedListCache, String lastNamespace, 
                            int lastPriority, long now, long limitPk, 
                            long executionTimeUpperLimit, long seal) {
            super(false);
            this.now = now;
            this.limitPk = limitPk;
            this.executionTimeUpperLimit = executionTimeUpperLimit;
            this.seal = seal;
            this.lastNamespace = lastNamespace;
            this.lastPriority = lastPriority;
            this.assignedListCache = assignedListCache;
        }
    }


    /**
     * Binds the given priority and the current time, then reads the first column of the first row.
     * maxPriority stays 0 when no row comes back.
     */
    private class MaxPriorityFinder extends UseAndCloseConnectionInternal {
        private int lastPriority;
        private int maxPriority;

        public int getMaxPriority() {
            return maxPriority;
        }
 
        public void doDatabaseWork(Master master,
                                   Connection con,
                                   Logger log) 
            throws Exception {
            PreparedStatement ps = 
                con.prepareStatement(store.makeMaxPriorityFinderSyntax());
            ps.setLong(1, lastPriority);
            ps.setLong(2, System.currentTimeMillis());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                maxPriority = rs.getInt(1);
            }
        }

        public MaxPriorityFinder(int lastPriority) {
            super(false);
            this.lastPriority = lastPriority;
        }
    }

    /**
     * Runs the final concurrency check, then computes the parallel-action list, then tries the
     * seal. selected is reset at the start, so an earlier result cannot leak into a later attempt.
     */
    private class AttemptSeal extends UseAndCloseConnectionInternal {
        private Assigned selected;
        private Assigned assigned;
 
        public Assigned getSelected() {
            return selected;
        }

        public void doDatabaseWork(Master master,
                                   Connection con,
                                   Logger log) 
            throws Exception {
            selected = null;
			// Final check for concurrency constraints
            if (!concurrencyConstraintsSatisfied(con, assigned)) {
                return;
            }
            if (attemptToClaimJob(con, assigned, log,
                getListOfActionsToNotRunInParallel(con, assigned, log))) {
                selected = assigned;
            }
        }

        /**
         * Each attempt gets its own user transaction. It commits only when a row was claimed;
         * otherwise it rolls back, so a failed attempt leaves no change. An SQLException also
         * rolls back and is rethrown.
         */
        public void handleTransaction(Logger log) 
            throws SQLException {
            UserTransaction ut = null;
            ut = JobSelectionStrategy.this.master.getTransactionManager().getUserTransaction(log, true);
            ut.begin();
            try {
                execute(JobSelectionStrategy.this.master, log);
                if (getSelected() != null) {
                    ut.commit(true);
                }
                else {
                    ut.rollback();
                }
            }
            catch (SQLException e) {
                ut.rollback();
                throw e;
            }
        }

        public AttemptSeal(Assigned assigned) {
            this.assigned = assigned;
        }
    }

}
