/*
 * Serves flow charts and flow contexts to the engine by reading them from the master's store on
 * every call, with no caching of its own. The cache-maintenance calls (put, update for commit,
 * remove, clear, rename, dispose) do nothing and the cache size is always zero, so every lookup
 * reaches the database through the given connection.
 */
package prisato.store.sql;

import flux.FlowChart;
import flux.logging.Logger;

import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.core.Assigned;

import java.sql.Connection;
import java.sql.SQLException;

public class DatabaseStoreAdapter implements StoreAdapter {
	private Master master;

	public FlowChart getFlowChartToExamine(Connection con, Assigned assigned, Logger log) throws SQLException {
		// Looks the chart up by the primary key held in the assignment and passes false for both
		// store flags, where getFlowChart passes true for both.
		return master.getStore().getOneFlowChart(con, assigned.getFlowChartPk(), false, false, log);
	}
	
	public FlowChart loadFlowChartAndActionVariables(Connection con, FlowChartImpl fc, Logger log, boolean loadAllVariables) throws SQLException {
		master.getStore().loadFlowChartAndActionVariables(log, con, fc);
		return fc;
	}

	public void putFlowChart(Connection con, FlowChart fc, Logger log) {
	   // nothing
	}

	public FlowChart getFlowChart(Connection con, String flowChartName, Logger log) throws SQLException {
		return master.getStore().getOneFlowChart(con, flowChartName, true, true, log);
	}
	
	public FlowContextImpl getFlowContext(Connection con, long flowContextPk, FlowChartImpl fc, Logger log) throws SQLException {
		// A new context object is built on each call, and nothing is kept between calls.
		return new FlowContextImpl(master, con, fc, flowContextPk);
	}

	public void updateCacheForCommit(String flowChartName, FlowChart flowChart, FlowContextImpl flowContextImpl, Logger log) {
	   // nothing
	}

	public void removeNode(String flowChartName, Logger log) {
		// no op in this context
	}

	public void removeFlowContext(String flowChartName, long flowContextPk, Logger log) {
		// no op in this context
	}

	public void clear(Logger log) {
		// no op in this context
	}

	public void rename(String oldName, String newName) {
	   // no op in this context
	}

	public int getCacheSize() {
		return 0;
	}

	public void dispose() {
		// no op in this context
	}

	public DatabaseStoreAdapter(Master master) {
		this.master = master;
	}
}
