/*
 * Base class for the handlers that decide what happens when execution moves from one action to the
 * next. A subclass supplies execute(). This class keeps the current and next actions, the flow
 * contexts, the flow, the flow chart and the super state given to the constructor. It also gives
 * subclasses helpers for data mapping and for store work on flow contexts, the ready table, the
 * joining table and the call stack. Each store helper either borrows a pool connection and closes
 * it in a finally block, or puts the store call in the doDatabaseWork of a
 * UseAndCloseConnectionExternal subclass, which receives the connection and is run through execute
 * or executeAndThrow.
 */
package prisato.core.execution;

import flux.EngineException;
import flux.Flow;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;

import prisato.ActionImpl;
import prisato.FlowChartImpl;
import prisato.FlowImpl;
import prisato.Master;
import prisato.core.Assigned;
import prisato.core.superstate.AbstractSuperState;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.dev.ActionDev;
import prisato.logging.messages.JobMessages;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class AbstractExecutionHandler implements ExecutionHandler {
    
    protected ActionDev currentAction;
    protected ActionDev nextAction;
    protected FlowContext flowContext;
    protected FlowContext lastFlowContext;
    protected Logger log;
    protected Flow flow;
    /**
     * Held as FlowChartImpl because the constructor casts the given FlowChart. Its id keys the
     * ready-table removal, and no-argument flow contexts are made for it.
     */
    protected FlowChartImpl flowChart;
    protected Master master;
    protected Assigned assigned;
    protected AbstractSuperState superState;
    /**
     * One instance shared by every call: removeFlowContext(long) stores the pk in value and then
     * runs it. The value left by one call stays until the next call overwrites it, so two calls on
     * the same handler must not overlap.
     */
    private final NeedLong removeFlowContext = new NeedLong() {
        public final void doDatabaseWork(Master master, Connection con, Logger logger) throws SQLException {
            master.getStore().removeFlowContext(con, value, logger);
        }
    };
    /**
     * Also one shared instance. The row is removed by this handler's flow chart id together with
     * the ready pk held in value.
     */
    private final NeedLong removeFromReadyTable = new NeedLong() {
        public final void doDatabaseWork(Master master, Connection con, Logger logger) throws SQLException {
            master.getStore().removeFromReadyTable(con, flowChart.getId(), value, logger);
        }
    };
    
    public abstract ExecutionResult execute() throws Exception;
    
    /**
     * Flow-level mapping runs before action-level mapping, so the action's mappings run against
     * the target context as the flow's mappings left it. Both receive this handler's flow chart,
     * the runtime configuration and the logger.
     */
    protected void doAllDataMapping(final FlowImpl currentFlow, final ActionDev sourceAction, final ActionDev targetAction, final FlowContext sourceContext, final FlowContext targetContext) throws EngineException {
        doFlowDataMapping(currentFlow, sourceAction, targetAction, sourceContext, targetContext);
        doActionDataMapping(currentFlow, sourceAction, targetAction, sourceContext, targetContext);
    }
    
    /**
     * targetAction is cast to ActionImpl, so it must be one. The mapping is invoked on the target
     * action itself, which receives the source action and both contexts.
     */
    protected void doActionDataMapping(final FlowImpl currentFlow, final ActionDev sourceAction, final ActionDev targetAction, final FlowContext sourceContext, final FlowContext targetContext) throws EngineException {
        log.fine(JobMessages.doActionDataMapping());
        ((ActionImpl) targetAction).doDataMapping(sourceAction, targetAction, sourceContext, targetContext, flowChart, master.getConfiguration().getRuntimeConfiguration(), log);
    }
    
    protected void doFlowDataMapping(final FlowImpl currentFlow, final ActionDev sourceAction, final ActionDev targetAction, final FlowContext sourceContext, final FlowContext targetContext) throws EngineException {
        log.fine(JobMessages.doFlowDataMapping());
        // A null flow skips only the flow mapping; doAllDataMapping still runs the action mapping
        // afterwards.
        if(currentFlow != null)
            currentFlow.doDataMapping(sourceAction, targetAction, sourceContext, targetContext, flowChart, master.getConfiguration().getRuntimeConfiguration(), log);
    }
    
    /**
     * Creates a new FlowContext.
     * 
     * @return the new FlowContext
     * @throws SQLException
     */
    protected FlowContext makeNewFlowContext() throws SQLException {
        // NewFlowContext reads this handler's flowChart field. The returned context is whatever
        // the store produced inside doDatabaseWork.
        NewFlowContext fcx = new NewFlowContext();
        fcx.execute(master, log);
        return fcx.getResult();
    }
    
    /**
     * Creates a new FlowContext cloned from an existing one.
     * 
     * @param flowContextToCloneFrom the FlowContext to clone from
     * @return the new FlowContext
     * @throws SQLException
     */
    protected FlowContext makeNewFlowContext(final FlowChart flowChart, final long flowContextPkToCloneFrom, final FlowContext flowContextToCloneFrom, final Logger log) throws SQLException {
        // Unlike the no-argument form, the flow chart and the logger come from the parameters. The
        // log parameter shadows the field of the same name.
        NewFlowContextFrom fcx = new NewFlowContextFrom(flowChart,flowContextPkToCloneFrom, flowContextToCloneFrom);
        fcx.execute(master, log);
        return fcx.getResult();
    }
    
    /**
     * If callee has a caller in the call stack, a new row links that same caller to newCalleePk.
     * When callee has no caller, nothing is written.
     */
    protected void addCallStackEntryIfNeeded(final long calleePk, final long newCalleePk) throws Exception {
        CallStackUpdater callStackUpdater = new CallStackUpdater(calleePk, newCalleePk);
        callStackUpdater.executeAndThrow(master, log);
    }
    
    /**
     * Run through executeAndThrow, like the other call stack helpers whose methods declare
     * Exception.
     */
    protected void updateCallStackForJoin(final long callee,final long newFlowContextId) throws Exception {
        CallStackUpdaterForJoin callStackUpdaterForJoin = new CallStackUpdaterForJoin(callee,newFlowContextId);
        callStackUpdaterForJoin.executeAndThrow(master, log);
    }
    
    /**
     * Adds an action to the ready table.
     * 
     * @param nextAct the action to add to the ready table
     * @param flowContext the flow context associated with the action
     * @throws SQLException
     * @return the id under which we stored the new action
     */
    protected long addActionToReadyTable(final ActionDev nextAct, final FlowContext flowContext, final AbstractSuperState superState, final String state) throws SQLException, EngineException {
        // Delegates to the superState argument, not the field, so a caller can target a super
        // state other than the one this handler was built with.
        return superState.addActionToReadyTable(nextAct, flowChart, flowContext, state);
    }
    
    /**
     * Retrieves from the Joining table the Ready table PK of the job queued for the given flow.
     * 
     * @param flowPk the PK of the flow
     * @return the Ready table PK of the queued job
     * @throws SQLException
     */
    protected Number getReadyPkFromJoining(final long flowPk) throws SQLException {
        // Each helper of this shape borrows its own pool connection and closes it in finally, so
        // the connection is returned even when the store call throws. Consecutive helpers
        // therefore run on separate connections.
        final Connection con = master.getConnectionPool().getConnection(log, true);
        try {
            return master.getStore().getReadyPkFromJoining(con, flowChart.getId(), flowPk);
        } finally {
            con.close();
        }
    }
    
    /**
     * Updates the ready table PK in the JOINING table for the given flow.
     * 
     * @param flowPk the PK of the flow
     * @throws SQLException
     */
    protected void updateJoiningTableReadyPk(final long flowPk) throws SQLException {
        final Connection con = master.getConnectionPool().getConnection(log, true);
        try {
            master.getStore().updateJoiningTableReadyPk(con, flowPk, log);
        } finally {
            con.close();
        }
    }
    
    protected void updateFlowChartTableSeal(final Long flowChartPk) throws SQLException {
        final Connection con = master.getConnectionPool().getConnection(log, true);
        try {
            // Passes null where the other store calls take the logger.
            master.getStore().updateFlowChartSeal(flowChartPk, con, null);
        } finally {
            con.close();
        }
    }
    
    /**
     * Updates the flow context in the Ready table.
     * @param readyPk the primary key of the Ready table entry which is updated
     * @param flowContext the new flow context
     * @throws SQLException
     */
    protected boolean updateFlowContextInReady(final long readyPk, final FlowContext flowContext) throws SQLException {
        final Connection con = master.getConnectionPool().getConnection(log, true);
        try {
            // Only the id of the new context is written. The boolean returned is the store's
            // answer, passed through unchanged.
            return master.getStore().updateFlowContextInReady(con, readyPk, flowContext.getId(), log);
        } finally {
            con.close();
        }
    }
    
    protected Number getFlowContextFromReady(final long readyPk) throws SQLException {
        final Connection con = master.getConnectionPool().getConnection(log, true);
        try {
            return master.getStore().getFlowContextFromReady(con, readyPk, log, false);
        } finally {
            con.close();
        }
    }
    
    protected void removeFromReadyTable(final long readyPk) throws SQLException {
        // setValue must come before execute, because the shared instance reads value inside
        // doDatabaseWork.
        removeFromReadyTable.setValue(readyPk);
        removeFromReadyTable.execute(master, log);
    }
    
    protected void removeFromCallStack(final long readyPk) throws Exception {
        // Each call builds its own deleter, unlike the shared instances above. The store updates
        // the call stack together with the ready entry for readyPk.
        CallStackDeleter callStackDeleter = new CallStackDeleter(readyPk);
        callStackDeleter.executeAndThrow(master, log);
    }
    
    protected void removeFlowContext(final long flowContextPk) throws SQLException {
        removeFlowContext.setValue(flowContextPk);
        removeFlowContext.execute(master, log);
    }
    
    protected void updateReadyTableState(final long readyPk, final String state) throws SQLException {
        // A fresh instance is made for each call, so the pk and the state travel with it rather
        // than through shared fields.
        new UpdateReadyTableState(readyPk, state).execute(master, log);
    }
    
    public ActionDev getCurrentAction() {
        return currentAction;
    }
    
    public ActionDev getNextAction() {
        return nextAction;
    }
    
    public FlowContext getFlowContext() {
        return flowContext;
    }
    
    public FlowChart getFlowChart() {
        return flowChart;
    }
    
    public Assigned getAssigned() {
        return assigned;
    }
    
    /**
     * Replaces the super state that later results use. addActionToReadyTable still takes its own
     * super state argument.
     */
    public void setSuperState(AbstractSuperState superState) {
        this.superState = superState;
    }
    
    // Database work parameterized by a single long value.
    protected abstract class NeedLong extends UseAndCloseConnectionExternal {
        /**
         * Stays 0 until setValue is called.
         */
        protected long value;
        public void setValue(final long value) {
            this.value = value;
        }
    }
    
    private class UpdateReadyTableState extends UseAndCloseConnectionExternal {
        
        private long readyPk;
        private String state;
        public void doDatabaseWork(final Master master, final Connection con, final Logger log) throws Exception {
            master.getStore().updateReadyTableState(con, readyPk, state, log);
        }
        public UpdateReadyTableState(final long readyPk, final String state) {
            this.readyPk = readyPk;
            this.state = state;
        }
    }
    
    private class NewFlowContext extends UseAndCloseConnectionExternal {
        /**
         * Protected so that NewFlowContextFrom can store its own result here and reuse getResult.
         */
        protected FlowContext result;
        public FlowContext getResult() {
            return result;
        }
        public void doDatabaseWork(final Master master, final Connection con, final Logger log) throws SQLException {
            result = master.getStore().makeNewFlowContext(con, flowChart, log);
        }
    }
    
    private class NewFlowContextFrom extends NewFlowContext {
        /**
         * Shadows the outer handler's flowChart, so the clone is made for the chart passed to
         * makeNewFlowContext. That chart may differ from this handler's chart.
         */
        private FlowChart flowChart;
        private long flowContextPkToCloneFrom;
        private FlowContext flowContextToCloneFrom;

        public void doDatabaseWork(final Master master, final Connection con, final Logger log) throws SQLException {
            result = master.getStore().makeNewFlowContextFrom(con, flowChart, flowContextPkToCloneFrom, flowContextToCloneFrom, log);
        }

        public NewFlowContextFrom(final FlowChart flowChart, final long flowContextPkToCloneFrom, final FlowContext flowContextToCloneFrom) {
            this.flowChart = flowChart;
            this.flowContextPkToCloneFrom = flowContextPkToCloneFrom;
            this.flowContextToCloneFrom = flowContextToCloneFrom;
        }
    }
    
    private class CallStackUpdater extends UseAndCloseConnectionExternal {
        private long callee;
        private long newCalleePk;
        public void doDatabaseWork(final Master master, final Connection con, final Logger log) throws Exception {
            // Finds the row that called callee. A null result means callee has no caller.
            final Long callerPk = master.getStore().getTableValidator().CALLSTACK_TABLE.getCallerPk(con, callee, log);
            if(callerPk != null) {
                // The new row gets a fresh pk from master.getNextPk() and links the caller found
                // above to newCalleePk, with false as the flag passed to insert.
                master.getStore().getTableValidator().CALLSTACK_TABLE.insert(con, master.getNextPk(), callerPk, newCalleePk, false, log);
            }
        }
        public CallStackUpdater(final long callee, final long newCalleePk) {
            this.callee = callee;
            this.newCalleePk = newCalleePk;
        }
    }
    
    private class CallStackUpdaterForJoin extends UseAndCloseConnectionExternal {
        private long callee;
        private long newFlowContextId;
        public void doDatabaseWork(final Master master, final Connection con, final Logger log) throws Exception {
            // When no caller is recorded for callee, nothing below runs.
            final Long callerPk = master.getStore().getTableValidator().CALLSTACK_TABLE.getCallerPk(con, callee, log);
            if(callerPk != null) {
                // Removes the primary entry for this caller and callee, then calls updatePrimary
                // with the same pair.
                master.getStore().getTableValidator().CALLSTACK_TABLE.removePrimaryEntry(con, callerPk, callee, log);
                master.getStore().getTableValidator().CALLSTACK_TABLE.updatePrimary(con,callerPk,callee, log);
                //remove flowcontext and reset
                Number oldFlowContextId = master.getStore().getFlowContextFromReady(con, callerPk, log, false);
                master.getStore().removeFlowContext(con, oldFlowContextId.longValue(), log);
                master.getStore().updateFlowContextInReady(con, callerPk, newFlowContextId, log);
            }
        }
        public CallStackUpdaterForJoin(final long callee, final long newFlowContextId) {
            this.callee = callee;
            this.newFlowContextId = newFlowContextId;
        }
    }
    
    private class CallStackDeleter extends UseAndCloseConnectionExternal {
        private long readyPk;
        public void doDatabaseWork(final Master master, final Connection con, final Logger log) throws Exception {
            master.getStore().updateCallStackAndReadyEntry(con, readyPk, log);
        }
        public CallStackDeleter(final long readyPk) {
            this.readyPk = readyPk;
        }
    }
    
    public AbstractExecutionHandler(final ActionDev currentAction, final ActionDev nextAction, final FlowContext currentFlowContext, final FlowContext lastFlowContext, final Flow flow, final FlowChart fc, final Assigned assigned, final AbstractSuperState superState, final Master master, final Logger log) {
        this.currentAction = currentAction;
        this.nextAction = nextAction;
        this.flowContext = currentFlowContext;
        this.lastFlowContext = lastFlowContext;
        this.log = log;
        this.flow = flow;
        // The cast requires a FlowChartImpl. A null chart passes the cast, and the dispatcher's
        // DefaultHandler for the no-flow case relies on that.
        this.flowChart = (FlowChartImpl) fc;
        this.master = master;
        this.assigned = assigned;
        this.superState = superState;
    }
}
