/*
 * Background thread that removes flow charts and their jobs from the database once the store marks
 * them for lazy deletion. Each database step is wrapped in a small inner work object that the
 * TransactionHandler runs; reader objects keep their query result in a field that the caller reads
 * afterwards. Each pass deletes eligible flow-chart rows first. Then, for each job found in the
 * action table, it removes context, variables, checkpoints, runtime data maps, flows and actions
 * in that order. The constructor starts the thread itself, and quit sets a synchronized flag and
 * interrupts the sleep so the loop ends.
 */
package prisato.core;

import flux.logging.Level;
import flux.logging.Logger;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlFlowChartDeleter;
import prisato.store.sql.persist.VariableDeleter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LazyRemoveThread extends Thread {
	private Master master;
	private TransactionHandler transactionHandler;
	/**
	 * Supplies the SQL helpers that the delete work objects use. It is set once in the
	 * constructor.
	 */
	private SqlFlowChartDeleter sqlflowchartdeleter;
	/**
	 * Read and written only through synchronized methods, so the run loop sees the change made by
	 * quit from another thread.
	 */
	private boolean quit = false;
	
	public synchronized boolean isQuit() {
		return quit;
	}

	/**
	 * The interrupt wakes the thread from its sleep; the run loop swallows the
	 * InterruptedException and then sees the flag. Because this method locks this, it waits while
	 * deleteFlowChartByNamespace holds the same monitor.
	 */
	public synchronized void quit() {
		quit = true;	
		interrupt();
	}

	/**
	 * Periodically deletes the flow charts marked for lazy removal until the thread is told to quit.
	 */

	public void run() {
		// Other exceptions are logged at FINEST with only their message, and the loop continues.
		// An exception from the delete pass skips that round's sleep, so the next pass starts at
		// once.
		while (!isQuit()) {
			try {
				retrieveAndDeleteJob();
				Thread.sleep(calculateSleepTime());
			} catch (InterruptedException e) {
			} catch (Exception e) {
				master.getSystemLogger().log(Level.FINEST, e.getMessage());
			}
		}
	}

	/**
	 * Math.random lies in [0, 1), so the extra term ranges from 0 to 119999 ms and the total from
	 * 180000 to 299999 ms.
	 */
	private final int calculateSleepTime() {
		//sleep for a random time between 3 and 5 minutes
		return 180000 + (int) (Math.random() * 2 * 60 * 1000);
	}

	public void retrieveAndDeleteJob() throws SQLException {
		List flowcharts = findFlowChartsToDelete();
		retrieveAndDeleteJob(flowcharts);
	}

	/**
	 * For each flow chart in the namespace, it deletes that chart's row, runs the job query for it
	 * without using the result, and then reruns the full-list pass over every chart in the
	 * namespace list. That pass also deletes the complete jobs found in the action table.
	 */
	public void retrieveAndDeleteJob(String namespace) throws SQLException {
		List flowcharts = findFlowChartsToDelete(namespace);
		Iterator fcIt = flowcharts.iterator();
		while (fcIt.hasNext()) {
			Long flowChartPk = (Long) fcIt.next();
			deleteFlowChart(flowChartPk);
			findJobsToDelete(flowChartPk);
			retrieveAndDeleteJob(flowcharts);
		}
	}
	
	/**
	 * Holds the lock on this for the whole loop, so quit and isQuit block until it finishes. Each
	 * chart is removed completely, and the result of deleteCompleteFlowChart is not checked.
	 */
	public void deleteFlowChartByNamespace(String flowChartNamespace) throws SQLException {
		synchronized (this) {
			List flowCharts = findFlowChartsToDelete(flowChartNamespace);
			Iterator fcIt = flowCharts.iterator();
			while (fcIt.hasNext()) {
				Long pk = (Long)fcIt.next();
				deleteFlowChart(pk);
				deleteCompleteFlowChart(pk);
			}
		}
	}

	/**
	 * Flow-chart rows go first. The job loop then stops early when quit is set or when an action
	 * delete reports zero rows, leaving the rest for the next round.
	 */
	public void retrieveAndDeleteJob(List flowcharts) throws SQLException {
		Iterator fcIt = flowcharts.iterator();
		while (fcIt.hasNext())
			deleteFlowChart((Long) fcIt.next());
		
		List jobs = findJobsToDelete();
		Iterator it = jobs.iterator();
		while (it.hasNext() && !isQuit()) {
			Long flowChartPk = (Long) it.next();
			if (!deleteCompleteFlowChart(flowChartPk))
				break;
		}
	}


	/**
	 * Does nothing unless the store still marks the flow chart for lazy deletion and it has at
	 * least one action. Each step is its own executeAndThrowSqlException call, so an exception
	 * halts the remaining steps after earlier ones have run. The exception is logged at FINEST and
	 * the method still returns true, so the caller moves on to the next job. Only an action delete
	 * summing to zero returns false.
	 */
	private final boolean deleteCompleteFlowChart(Long flowChartPk) {
		try {
			if (master.getStore().shouldFlowChartBeLazyDeleted(flowChartPk)) {
				List actionPks = retrieveActionPks(flowChartPk);
				if (actionPks != null && actionPks.size() != 0) {
					List flowPks = retrieveFlowPks(actionPks);
					List flowChartPks = new ArrayList();
					flowChartPks.add(flowChartPk);
					deleteFromFlowContextTable(flowChartPks);
					// The flow chart's own variables are removed with the same owner-based lookup
					// used for each action's variables.
					removeVariables(actionPks);
					removeVariables(flowChartPks);
					deleteCheckPoints(flowChartPk);
					deleteFromRuntimeDataMapTable(actionPks, flowPks);
					deleteFromFlowTable(flowPks);
					if (!deleteFromActionTable(actionPks))
						return false;
				}
			}
			
		} catch (Exception e) {
			master.getSystemLogger().log(Level.FINEST, e);
		}
		return true;
	}

	private final boolean deleteFromActionTable(List actionPks) throws SQLException {
		DeleteActionTableValues datv = new DeleteActionTableValues(actionPks);
		transactionHandler.executeAndThrowSqlException(datv);
		// A sum of 0 from executeReturnSum over the script's statements makes this return false.
		if (datv.getLastValueReturned() == 0L)
			return false;
		else
			return true;
	}

	private final List findFlowChartsToDelete() throws SQLException {
		GetFlowChartsToDelete work = new GetFlowChartsToDelete();
		transactionHandler.executeAndThrowSqlException(work);
		return work.getFlowCharts();
	}
	
	private final List findFlowChartsToDelete(String namespace) throws SQLException {
		GetFlowChartsToDelete work = new GetFlowChartsToDelete(namespace);
		transactionHandler.executeAndThrowSqlException(work);
		return work.getFlowCharts();
	}
	
	private final void deleteFlowChart(Long pk) throws SQLException {
		DeleteFlowChartTableValues work = new DeleteFlowChartTableValues(pk);
		transactionHandler.executeAndThrowSqlException(work);
	}

	private final void deleteFromFlowTable(List flowPks) throws SQLException {
		transactionHandler.executeAndThrowSqlException(new DeleteFlowTableValues(flowPks));
	}
	
	

	private final void removeVariables(List actionPks) throws SQLException {
		Iterator it = actionPks.iterator();
		while (it.hasNext()) {
			Long actionPk = (Long) it.next();
			GetVariablePks getVariablePk = new GetVariablePks(actionPk); 
	        transactionHandler.executeAndThrowSqlException(getVariablePk);
	        List variablePkData = getVariablePk.getVariablePkData();
	        removeOneVariableAtATime(variablePkData);
		}
		
	}

	/**
	 * Each variable is deleted by a separate work object. One failure therefore stops the rest
	 * while leaving the earlier deletions already run.
	 */
	private final void removeOneVariableAtATime(List variablePkData) throws SQLException {
		Iterator it = variablePkData.iterator();
		while (it.hasNext()) {
			VariableDeleter.VariableData vData = (VariableDeleter.VariableData)it.next();
			transactionHandler.executeAndThrowSqlException(new DeleteOneVariable(vData));
		}
	}

	private final void deleteFromRuntimeDataMapTable(List actionPks, List flowPks) throws SQLException {
		transactionHandler.executeAndThrowSqlException(new DeleteRuntimeDataMaps(actionPks, flowPks));
	}

	private final void deleteCheckPoints(Long flowChartPk) throws SQLException {
		transactionHandler.executeAndThrowSqlException(new DeleteCheckPoints(flowChartPk));
	}
	
	private final List retrieveActionPks(Long flowchartPk) throws SQLException {
		GetActionPks getActionPks = new GetActionPks(flowchartPk);
		transactionHandler.executeAndThrowSqlException(getActionPks);
		return getActionPks.getActionPks();
	}
	
	private final List retrieveFlowPks(List actionPks) throws SQLException {
		GetFlowPks getFlowPks = new GetFlowPks(actionPks);
		transactionHandler.executeAndThrowSqlException(getFlowPks);
		return getFlowPks.getFlowPks();
	}

	private final List findJobsToDelete() throws SQLException {
		GetFlowChartsToDeleteFromActionTable work = new GetFlowChartsToDeleteFromActionTable();
		transactionHandler.executeAndThrowSqlException(work);
		return work.getJobs();
	}
	
	private final List findJobsToDelete(Long pk) throws SQLException {
		GetFlowChartsToDeleteFromActionTable work = new GetFlowChartsToDeleteFromActionTable(pk);
		transactionHandler.executeAndThrowSqlException(work);
		return work.getJobs();
	}
	
	private final void deleteFromFlowContextTable(List contextPks) throws SQLException {
		transactionHandler.executeAndThrowSqlException(new DeleteFlowContextTableValues(contextPks));
	}

	/**
	 * Fields are assigned before start so the new thread's first pass finds master, the deleter
	 * and the transaction handler set. start must stay the last step.
	 */
	public LazyRemoveThread(Master master) {
		super(NAME);
		this.master = master;
		sqlflowchartdeleter = master.getStore().getSqlFlowChartDeleter();
		transactionHandler = new TransactionHandler(master, master.getSystemLogger());
		start(); 
	}
	
	/**
	 * Like the other delete work objects, this builds a DatabaseScript from sqlflowchartdeleter
	 * and executes it on the connection the handler supplies.
	 */
	private class DeleteOneVariable extends UseAndCloseConnectionInternal {
		private VariableDeleter.VariableData vData;

		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			DatabaseScript script = new DatabaseScript();
			sqlflowchartdeleter.getVd().removeTopLevelVariable(con, script, vData);
			script.execute(con);
		}
		
		public DeleteOneVariable(VariableDeleter.VariableData vData) {
			this.vData = vData;
		}
		
	}
	
	private class DeleteFlowTableValues extends UseAndCloseConnectionInternal {
		private List flowPks;

		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			DatabaseScript script = new DatabaseScript();
			sqlflowchartdeleter.deleteFromFlowTable(con, script, flowPks);
			script.execute(con);
		}
		
		public DeleteFlowTableValues(List flowPks) {
			this.flowPks = flowPks;
		}
		
	}

	private class DeleteFlowContextTableValues extends UseAndCloseConnectionInternal {
		private List contextPks;

		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			DatabaseScript script = new DatabaseScript();
			sqlflowchartdeleter.deleteFromFlowContextTable(script, contextPks);
			script.execute(con);
		}
		
		public DeleteFlowContextTableValues(List contextPks) {
			this.contextPks = contextPks;
		}
		
	}
	
	private class DeleteRuntimeDataMaps extends UseAndCloseConnectionInternal {
		private List actionPks;
		private List flowPks;

		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			DatabaseScript script = new DatabaseScript();
			sqlflowchartdeleter.deleteFromRuntimeDataMapTable(script, actionPks, flowPks);
			script.execute(con);
		}
		
		public DeleteRuntimeDataMaps(List actionPks, List flowPks) {
			this.actionPks = actionPks;
			this.flowPks = flowPks;
		}
		
	}
	
	private class DeleteCheckPoints extends UseAndCloseConnectionInternal {
		private Long flowChartPk;

		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			DatabaseScript script = new DatabaseScript();
			sqlflowchartdeleter.getCpStore().deleteByFlowChart(con, script, flowChartPk);
			script.execute(con);
		}
		
		public DeleteCheckPoints(Long flowChartPk) {
			this.flowChartPk = flowChartPk;
		}
		
	}
	
	/**
	 * Passes true as the third argument to getVariablePkDataForOwner. The returned list holds
	 * VariableDeleter.VariableData items, which removeOneVariableAtATime consumes.
	 */
	private class GetVariablePks extends UseAndCloseConnectionInternal {
		
		Long ownerPk;
		List variablePks;
		
		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			variablePks = sqlflowchartdeleter.getVd().getVariablePkDataForOwner(con, ownerPk, true);
		}
		
		public List getVariablePkData(){
			return variablePks;
		}
		
		public GetVariablePks(Long ownerPk){
			this.ownerPk = ownerPk;
		}
		
	}
	
	private class GetFlowPks extends UseAndCloseConnectionInternal {
		
		private List flowPks;
		private List actionPks;
		
		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			flowPks = sqlflowchartdeleter.getFlowPks(con, actionPks);
		}
		
		public List getFlowPks(){
			return flowPks;
		}
		
		public GetFlowPks(List actionPks){
			this.actionPks = actionPks;
		}
		
	}

	private class GetActionPks extends UseAndCloseConnectionInternal {
		
		private List actionPks;
		private Long flowChartPk;
		
		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			actionPks = sqlflowchartdeleter.getActionPks(con, flowChartPk);
		}
		
		public List getActionPks(){
			return actionPks;
		}
		
		public GetActionPks(Long flowChartPk){
			this.flowChartPk = flowChartPk;
		}
		
	}
	
	private class GetFlowChartsToDeleteFromActionTable extends UseAndCloseConnectionInternal {
		/**
		 * Stays null until doDatabaseWork runs. A null flowChartPk queries every job to be
		 * removed; otherwise the query covers only that flow chart.
		 */
		private List jobs = null;
		private Long flowChartPk;

		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			if (flowChartPk == null)
				jobs = master.getStore().getJobsToBeRemoved(con);
			else
				jobs = master.getStore().getJobsToBeRemoved(con, flowChartPk);
		}

		public List getJobs() {
			return jobs;
		}
		
		public GetFlowChartsToDeleteFromActionTable() {
		}
		
		public GetFlowChartsToDeleteFromActionTable(Long flowChartPk) {
			this.flowChartPk = flowChartPk;
		}
		
	}

	private class GetFlowChartsToDelete extends UseAndCloseConnectionInternal {
		/**
		 * Stays null until doDatabaseWork runs. A null namespace asks for every flow chart to be
		 * removed; otherwise only that namespace's.
		 */
		private List flowCharts = null;
		private String namespace;

		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			if (namespace == null)
				flowCharts = master.getStore().getFlowChartsToBeRemoved(con);
			else
				flowCharts = master.getStore().getFlowChartsToBeRemoved(con, namespace);
		}

		public List getFlowCharts() {
			return flowCharts;
		}

		public GetFlowChartsToDelete(){
		}
		
		public GetFlowChartsToDelete(String namespace){
			this.namespace = namespace;
		}

	}

	private class DeleteFlowChartTableValues extends UseAndCloseConnectionInternal {
		private Long pk;

		/**
		 * The lazy-delete check is repeated on this connection, so a flow chart no longer marked
		 * is left in place.
		 */
		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			if(master.getStore().shouldFlowChartBeLazyDeleted(con, pk.longValue())) {
				master.getStore().getTableValidator().FLOW_CHART_TABLE.getDeleteStatement(pk).execute(con);
				}
		}

		public DeleteFlowChartTableValues(Long pk) {
			this.pk = pk;
		}

	}

	
	private class DeleteActionTableValues extends UseAndCloseConnectionInternal {
		private List actionPks;
		private long lastValueReturned = 0L;

		public long getLastValueReturned() {
			return lastValueReturned;
		}

		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			DatabaseScript script = new DatabaseScript();
			sqlflowchartdeleter.deleteFromActionTable(con, script, actionPks, log);
			// Stored for deleteFromActionTable, which treats 0 as the cue to stop the job loop.
			lastValueReturned = script.executeReturnSum(con);
		}
		
		public DeleteActionTableValues(List actionPks) {
			this.actionPks = actionPks;
		}
		
	}
	
	/**
	 * Passed to the Thread constructor as this thread's name.
	 */
	public static final String NAME = "Flow Chart Deleter";
}
