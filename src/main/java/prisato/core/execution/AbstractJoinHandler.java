/*
 * Join support for handlers whose next action merges several incoming flows. setupJoin records one
 * joining row for each in-flow other than the current one, all under one shared queue number, and
 * later arrivals remove their row. isJoinFinished then decides from raised signals, from a join
 * expression over the names of arrived actions, or from the count of rows left. Store calls either
 * use a borrowed connection closed in finally or go through the shared joinCount instance.
 */
package prisato.core.execution;

import flux.Flow;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;

import prisato.ActionImpl;
import prisato.FlowImpl;
import prisato.Master;
import prisato.core.Assigned;
import prisato.core.joining.ConditionParser;
import prisato.core.superstate.AbstractSuperState;
import prisato.dev.ActionDev;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractJoinHandler extends AbstractExecutionHandler {
    
    /**
     * One shared instance per handler: getJoinCount sets value and then runs it, and the count
     * lands in result.
     */
    private final IntResult joinCount = new IntResult() {
        public final void doDatabaseWork(final Master master, final Connection con, final Logger logger) throws SQLException {
            result = master.getStore().getJoinCount(con, flowChart.getId(), value);
        }
    };
    
    protected int setupJoin(final long readyPk, final ActionDev nextAct, final long currentFlowPk) throws SQLException {
        // Taken once, so every joining row written by this call shares the same queue number.
        final long queueNum = master.getGlobalIncreasingPk();
        int count = 0;
        for (Iterator iter = ((ActionImpl) nextAct).getInFlows().iterator(); iter.hasNext(); ) {
            final FlowImpl flow = (FlowImpl) iter.next();
            final long inFlowPk = flow.getId();
            // The current flow is skipped because it is the one arriving now. Example: in-flows
            // with ids 10, 11 and 12 and currentFlowPk 11 add rows for 10 and 12, and the method
            // returns 2.
            if (currentFlowPk != inFlowPk) {
                addFlowToJoiningTable(flowChart.getId(), readyPk, inFlowPk, queueNum);
                count++;
            }
            
        }
        return count;
    }
    
    protected long removeFlowFromJoiningTable(final long readyPk, final long flowPk) throws SQLException {
        final Connection con = master.getConnectionPool().getConnection(log, true);
        try {
            return master.getStore().removeFlowFromJoiningTable(con, readyPk, flowPk);
        } finally {
            con.close();
        }
    }
    
    protected boolean isJoinFinished(final long joiningReadyPk) throws SQLException {
        // A signal raised by the arriving flow that the next action monitors ends the join at
        // once, before the expression or the count is looked at.
        for (Iterator signals = flow.getSignalsToRaise().iterator(); signals.hasNext(); ) {
            final Object signal = signals.next();
            if (nextAction.getSignalsToMonitor().contains(signal))
                return true;
        }
        String joinExpression = nextAction.getJoinExpression();
        if (joinExpression != null) {
            // ConditionParser evaluates the expression against the names of actions that have
            // arrived for this ready entry and the next action.
            return ConditionParser.parse(joinExpression, getArrived(joiningReadyPk));
        } else {
            // With no expression, every expected flow must arrive. In the setupJoin example, rows
            // for 10 and 12 give a count of 2, and the count reaches 0 only when both rows are
            // removed.
            return getJoinCount(joiningReadyPk) == 0;
        }
    }
    
    protected void removeLate(long joiningReadyPk, long flowPk) throws SQLException {
        // Nothing is removed when the ready entry holds no flow context.
        Number contextToRemove = getFlowContextFromReady(joiningReadyPk);
        if(contextToRemove != null)
            removeFlowContext(contextToRemove.longValue());
    }
    
    protected void updateForLateJoiningFlows(long joiningReadyPk) throws SQLException {
        final Connection con = master.getConnectionPool().getConnection(log, true);
        try {
            master.getStore().updateForLateJoiningFlows(con, joiningReadyPk);
        } finally {
            con.close();
        }
    }
    
    private final List getArrived(final long readyPk) throws SQLException {
        final Connection con = master.getConnectionPool().getConnection(log, true);
        try {
            return master.getStore().getArrivedActionNames(con, readyPk, nextAction.getId());
        } finally {
            con.close();
        }
    }
    
    protected boolean isJoiningLate(final long joiningReadyPk, final long flowPk) throws SQLException {
        final Connection con = master.getConnectionPool().getConnection(log, true);
        try {
            return master.getStore().isJoiningLate(con, joiningReadyPk, flowPk);
        } finally {
            con.close();
        }
    }
    
    private final void addFlowToJoiningTable(final long flowChartPk, final long readyPk, final long inFlowPk, final long queueNum) throws SQLException {
        final Connection con = master.getConnectionPool().getConnection(log, true);
        try {
            master.getStore().addFlowToJoiningTable(con, flowChartPk, readyPk, inFlowPk, queueNum, log);
        } finally {
            con.close();
        }
    }
    
    protected int getJoinCount(final long readyPk) throws SQLException {
        joinCount.setValue(readyPk);
        joinCount.execute(master, log);
        return joinCount.getResult();
    }
    
    protected Number lockTablesAndGetJoiningReadyPk(final long inFlowPk) throws SQLException {
        // Runs in this order, each step on its own connection: the flow chart seal update, the
        // joining-table ready pk update for inFlowPk, then the read of that ready pk.
        updateFlowChartTableSeal(new Long(assigned.getFlowChartPk()));
        updateJoiningTableReadyPk(inFlowPk);
        return getReadyPkFromJoining(inFlowPk);
    }
    
    /**
     * Adds an int result to NeedLong. It stays 0 until the work has run.
     */
    private abstract class IntResult extends NeedLong {
        protected int result;
        public int getResult() {
            return result;
        }
    }
    
    public AbstractJoinHandler(final ActionDev currentAction, final ActionDev nextAction, final FlowContext currentFlowContext, final FlowContext lastFlowContext, final Flow flow, final FlowChart fc, final Assigned assigned, final AbstractSuperState superState, final Master master, final Logger log) {
        super(currentAction, nextAction, currentFlowContext, lastFlowContext, flow, fc, assigned, superState, master, log);
    }
}
