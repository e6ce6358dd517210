package prisato.store.sql;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.SubState;
import flux.audittrail.client.FlowChartRemovedEvent;
import flux.bpm.BusinessProcess;
import flux.bpm.BusinessProcessTrigger;
import flux.logging.Logger;
import prisato.ClassForName;
import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.dev.FlowChartDev;
import prisato.logging.audittrail.client.FlowChartRemovedEventImpl;
import prisato.runtimeconfiguration.RuntimeConfigurationNodeImpl;
import prisato.store.ConcurrencyConstraintChecker;
import prisato.store.sql.persist.VariableFinder;
import prisato.store.sql.persist.VariableInserter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public abstract class SqlStore {
	protected Master master;
	private SqlFlowChartRetriever sqlFlowChartRetriever;
	protected SqlFlowChartDeleter sqlFlowChartDeleter;
	private SqlFlowChartModify sqlModify;
	protected final TableValidator tv;
	private String sd1 = "branch";
	private StoreAdapter storeAdapter;
	
	/**
	 * Reads the stored token and writes it back plus one. Returns the value before the increment.
	 * If the variable has no row yet, it is created with token 1 and null is returned. A stored 7
	 * returns 7 and leaves 8.
	 */
	public Long updateTokenInDatabase(Connection con, long ownerPk, String varName) throws SQLException {
		Long oldToken = null;
		
		//first check if already exists in database
		PreparedStatement getVariablePk = con.prepareStatement(
			new StringBuffer("SELECT ").append(tv.VARIABLE_TABLE_USER_VARIABLE)
				.append(" FROM ").append(tv.VARIABLE_TABLE)
				.append(" WHERE ").append(tv.VARIABLE_TABLE_OWNER)
				.append(" = ? AND ").append(tv.VARIABLE_TABLE_NAME)
				.append(" = ?").toString());
		getVariablePk.setLong(1, ownerPk);
		getVariablePk.setString(2, varName);
		ResultSet pkResultSet = getVariablePk.executeQuery();
		if(pkResultSet.next()) {
			long pk = pkResultSet.getLong(1);
			BasicTypeTable basicTypeTable = (BasicTypeTable)tv.typeToTableMap.get(Long.class);
			//The variable already exists. Get the old value.
			PreparedStatement getOldValue = 
				con.prepareStatement(
					new StringBuffer("SELECT ").append(basicTypeTable.value)
						.append(" FROM ").append(basicTypeTable)
						.append(" WHERE ").append(basicTypeTable.pk.fqColumnName())
						.append(" = ?").toString());
			getOldValue.setLong(1, pk);
			ResultSet oldResultSet = getOldValue.executeQuery();
			// If the variable row exists but its value row does not, nothing is written and null
			// is returned.
			if(oldResultSet.next()) {
				oldToken = new Long(oldResultSet.getLong(1));
			
				//update to be oldToken+1
				PreparedStatement setNewValue = con.prepareStatement(
						new StringBuffer("UPDATE ").append(basicTypeTable)
							.append(getRowLockingText()).append(" SET ")
							.append(basicTypeTable.value.fqColumnName())
							.append(" = ? WHERE ").append(basicTypeTable.pk.fqColumnName())
							.append(" = ?").toString());
				setNewValue.setLong(1, oldToken.longValue()+1);
				setNewValue.setLong(2, pk);
				setNewValue.executeUpdate();
			}
		} else { //variable does not exist. Begin cache from token 1.
			DatabaseScript script = new DatabaseScript();
			VariableInserter inserter = new VariableInserter(this);
			inserter.insert(con, script, ownerPk, varName, new Long(1), new ArrayList());
			script.execute(con);
		}

		return oldToken;
	}

	public void updateCache(String flowChartName, FlowChart flowChart, FlowContextImpl fcimpl, Logger log) throws SQLException{
		storeAdapter.updateCacheForCommit(flowChartName, flowChart, fcimpl, log);
	}
	
	public Long getTokenFromDB(Connection con, long ownerPk, String varName) throws SQLException {
		return (Long)(new VariableFinder(this)).retrieve(con, this, ownerPk, varName, new LinkedList());
	}
	
	public Long getFlowChartTokenFromDB(Connection con, long flowChartPk) throws SQLException{
		return getTokenFromDB(con, flowChartPk, 
			"FLUX_FLOW_CHART_CACHE_TOKEN");
	}
	
	public Long getFlowContextTokenFromDB(Connection con, long flowContextPk) throws SQLException{
		return getTokenFromDB(con, flowContextPk, 
			"FLUX_FLOW_CONTEXT_CACHE_TOKEN");
	}
	/**
	 * A null flow chart is ignored. A runtime listener classpath is set only when the listener
	 * class loader is enabled and no classpath was given.
	 */
	private final void setFlowChartListenerClasspath(FlowChart fc){
		if(fc != null){
			((FlowChartImpl)fc).setListenerClassLoaderEnabled(master.getConfiguration().getListenerClassLoaderEnabled());
			if (master.getConfiguration().getListenerClassLoaderEnabled() && fc.getListenerClasspath() == null) {
				((FlowChartImpl)fc).setRuntimeListenerClasspath(
					RuntimeConfigurationNodeImpl.findReloadableClassesDirectory(
						fc.getName(), master.getConfiguration().getRuntimeConfiguration()));
			}
		}
	}
	
	public boolean updateFlowChartSeal(Number flowChartPk, Connection con, 
			String flowChartName) throws SQLException  {
		return sqlFlowChartRetriever.updateSeal(flowChartPk, con, flowChartName);
	}

	public FlowChart getDatabaseInfo(Logger log, Connection con, FlowChartImpl flowChart, 
			boolean loadAllVariables, boolean forRuntime) throws SQLException {
		sqlFlowChartRetriever.buildFlowContextStatuses(con, tv, flowChart, log);
		sqlFlowChartRetriever.setFlowChartPausedProperty(con, tv, flowChart, log);
		flowChart=(FlowChartImpl)storeAdapter.
			loadFlowChartAndActionVariables(con, flowChart, log, loadAllVariables);
		// The check below runs at most once per store: the first trigger found flips the flag, so
		// later loads skip the scan.
		if(sd1.equals("branch")){
			Set actions = flowChart.getActions();
			Iterator iterator = actions.iterator();
			while(iterator.hasNext()){
				Action action = (Action)iterator.next();
				if(action instanceof BusinessProcessTrigger){
					bpLicenseCheck();
					sd1 = "unbranch";
				}
			}
			return flowChart;
		}
		return flowChart;
	}

	public FlowChart loadFlowChartAndActionVariables(Logger log, Connection con, FlowChartImpl flowChart) throws SQLException {
    sqlFlowChartRetriever.loadFlowChartAndActionVariables(log, con, flowChart);
    return flowChart;
  }
	
	/**
	 * Any exception from the reflective calls counts as a failed check. The message is then
	 * printed and the JVM exit is attempted with status 0.
	 */
	private final void bpLicenseCheck() {
		if(sd1 != null){
			try{
				Class clazz = ClassForName.forName("prisato.util.LicenseChecker");
				Field field = clazz.getDeclaredField("a");
				field.set(null, Boolean.TRUE);
				field = clazz.getDeclaredField("one");
				Object object = field.get(clazz);
				Method m = clazz.getMethod("a");
				m.invoke(object);  
				field = clazz.getDeclaredField("two");
				object = field.get(clazz);
				if(object != null){
					m = clazz.getMethod("a");
					m.invoke(object);
				}
			}catch(Exception e){
				try{
					Class util = Class.forName("prisato.Util");
					Method utilMethod = util.getMethod("printToStandartError", String.class);
					utilMethod.invoke(null,"Your Flux license has expired. Please contact help@vendor.example for an updated license key. 4503");
					Class system = Class.forName("java.lang.System");
					Object[] args = new Object[0];
					Class[] argClass = new Class[0];
					Method m = system.getMethod("getSecurityManager", argClass);
					Object manager = m.invoke(null, args);
					args = new Object[1];
					args[0] = new Integer(0);
					argClass = new Class[1];
					argClass[0] = Integer.TYPE;
					// When a security manager is installed, checkExit is asked first, so a refused
					// exit throws before System.exit is reached.
					if(manager != null){
						m = manager.getClass().getMethod("checkExit",argClass);
					    m.invoke(manager,args);
					}
		   			m = system.getMethod("exit", argClass);
		   			m.invoke(null, args);
				}catch(Exception e1){
				    // Reached when printing or exiting throws. The master is disposed instead, and
				    // any failure there is ignored.
				    try {
				    	Method dispose = master.getClass().getMethod("dispose", Boolean.TYPE);
				    	dispose.invoke(master, Boolean.FALSE);
				    } catch (Exception e2) {
				    }
				}
			}
		}		
	}

	public FlowChartImpl getTemplate(Connection con, long templatePk) throws SQLException {
		return sqlFlowChartRetriever.getTemplate(con, templatePk, master.getSystemLogger());
	}
	/**
	 * Finds the earliest waiting execution time whose concurrency constraints are satisfied
	 * and the earliest timeout of a waiting or triggering action.
	 * 
	 * @return The earliest time the next action must be triggered, or null if there is none
	 */
	public Date getNextExecutionTime(Connection con) throws SQLException {
		setDeadlockPriority(con);
		Date retVal = null;
		Date nextMinTriggerDate = null;
		Date nextMinTimeoutDate = null;
		Number minimumExecutionTime = null; 
		long baseValue = -1;
		// Walks waiting execution times in ascending order, since the earliest time may be held
		// back by concurrency limits. Starting from -1 includes time 0. With waiting times 100 and
		// 200 where 100 is blocked, the second query asks for times above 100 and returns 200. The
		// loop ends when no larger time exists.
		while ((minimumExecutionTime = getMinimumExecutionTime(con, baseValue)) != null) {
			baseValue = minimumExecutionTime.longValue();
			if (isConcurrencyConstraintSatisfiedForAnyFlowChartWithMinExecutionTime(con, minimumExecutionTime)) {
				nextMinTriggerDate = new Date(minimumExecutionTime.longValue());
				break;
			}
		}
		PreparedStatement timeoutps = con.prepareStatement(
			new StringBuffer("SELECT MIN(").append(tv.READY_TABLE.timeOut)
				.append(") FROM ").append(tv.READY_TABLE)
				.append(getLockingText()).append(" WHERE ")
				.append(tv.READY_TABLE.state).append(" = ? OR ")
				.append(tv.READY_TABLE.state).append(" = ?").toString());
		timeoutps.setString(1, SubState.WAITING.toString());
		timeoutps.setString(2, SubState.TRIGGERING.toString());
		ResultSet rs = timeoutps.executeQuery();
		if (rs.next()) {
			Timestamp timestamp = rs.getTimestamp(1);
			if (timestamp != null) {
				nextMinTimeoutDate = new Date(timestamp.getTime());
			}
		}
		timeoutps.close();
		if (nextMinTimeoutDate == null && nextMinTriggerDate == null) {
			retVal = null;
		} else if (nextMinTimeoutDate == null && nextMinTriggerDate != null) {
			retVal = nextMinTriggerDate;
		} else if (nextMinTimeoutDate != null && nextMinTriggerDate == null) {
			retVal = nextMinTimeoutDate;
		} else if (nextMinTimeoutDate.before(nextMinTriggerDate)) { 
			retVal = nextMinTimeoutDate;
		} else {
			retVal = nextMinTriggerDate;
		}
		return retVal;
	}
	
	private final Number getMinimumExecutionTime(Connection con, long baseValue) throws SQLException {
		Number retVal = null;
		PreparedStatement ps = con.prepareStatement(
			new StringBuffer("SELECT MIN(")
				.append(tv.READY_TABLE.executionTime).append(") FROM ")
					.append(tv.READY_TABLE).append(getLockingText())
					.append(" WHERE ").append(tv.READY_TABLE.state).append(" = ? AND ")
					.append(tv.READY_TABLE.executionTime).append(" > ?").toString());
		ps.setString(1, SubState.WAITING.toString());
		ps.setLong(2, baseValue);
		ResultSet rs = ps.executeQuery();
		// MIN over no matching rows still returns one row, holding NULL, so getObject yields null
		// and ends the caller's loop.
		if (rs.next()) {
			retVal = (Number)rs.getObject(1);
		} 
		return retVal;
	}
	
	private final boolean isConcurrencyConstraintSatisfiedForAnyFlowChartWithMinExecutionTime(Connection con, Number minTime) throws SQLException {
		PreparedStatement ps1 = con.prepareStatement(
			new StringBuffer("SELECT ").append(tv.READY_TABLE.namespace)
				.append(" FROM ").append(tv.READY_TABLE).append(" WHERE ")
				.append(tv.READY_TABLE.executionTime).append(" = ?").toString());
		ps1.setLong(1, minTime.longValue());
		ResultSet rs1 = ps1.executeQuery();
		ConcurrencyConstraintChecker concurrencyConstraintChecker = new ConcurrencyConstraintChecker();
		// One satisfied namespace is enough. The rest are not checked.
		while(rs1.next()){
			String namespace = rs1.getString(1);
			if (concurrencyConstraintChecker.concurrencyConstraintsSatisfied(con, master,
					namespace, master.getConfiguration().getRuntimeConfiguration(), 
					master.getEngine().getPool().getRunningJobs())) {
				return true;
			}
		}
		return false;
	}
		
	/**
	 * The name is matched with LIKE, so "%" and "_" in it act as wildcards.
	 */
	public boolean isFlowChartExist(Connection con, String flowChartName, Logger log) throws EngineException, SQLException {
		PreparedStatement ps = con.prepareStatement(
			new StringBuffer("SELECT ").append(tv.FLOW_CHART_TABLE_PK)
				.append(" FROM ").append(tv.FLOW_CHART_TABLE)
				.append(" WHERE ").append(tv.FLOW_CHART_TABLE_NAME)
				.append(" LIKE ?").append(getReadOnlyText()).toString());
		ps.setString(1, flowChartName);
		ResultSet rs = ps.executeQuery();
		try {
			return rs.next();
		} finally {
			ps.close();
			rs.close();
		}
	}

	/**
	 * Matches on action name alone and returns the pk of the first row, or null when none match.
	 */
	public Number getActionPk(Connection con, FlowChartDev originalFlowChart, String actionName, Logger log) throws EngineException, SQLException {
		PreparedStatement ps = con.prepareStatement(makeSelectActionPKWhereActionName());
		ps.setString(1,actionName);
		ResultSet rs = ps.executeQuery();
		Long returnValue = null;
		if (rs.next()){
			returnValue = new Long(rs.getLong(1));
		}
		ps.close();
		return returnValue;
	}
	
	protected String makeSelectActionPKWhereActionName(){
		return new StringBuffer("SELECT ").append(tv.ACTION_TABLE_PK)
			.append(" FROM ").append(tv.ACTION_TABLE).append(" WHERE ")
			.append(tv.ACTION_TABLE_NAME).append(" = ?").append(getReadOnlyText()).toString();	
	}
			
	/**
	 * A null param leaves the statement with no bound parameter. The caller owns the returned
	 * result set and its statement.
	 */
	public ResultSet makeFlowChartResultImplGET(Connection con, String sql, String param) throws SQLException{
		PreparedStatement ps = con.prepareStatement(sql);
		if(param != null){
			ps.setString(1, param);
		}
		return ps.executeQuery();
	}
	
	public void modify(Connection con, FlowChart modifiedFlowChart, FlowChart original, Logger log, boolean canOnlyEditVariables) throws EngineException, SQLException {
		sqlModify.modify(con, modifiedFlowChart, original, log, canOnlyEditVariables);
	}
	
	
	/**
	 * Adds one insert per owner, each with a new pk. An empty set adds nothing. Values are set
	 * after the statement is added, because the script runs only later.
	 */
	public void insertBusinessProcessOwnerTable(DatabaseScript script, 
			long flowChartPk, Set bpowners) throws SQLException {
		String insertString = tv.BP_OWNER_TABLE.makeInsertIntoTableSql();
		for(Iterator it = bpowners.iterator();it.hasNext();){
			String bpowner = (String)it.next();
			Statement s = new Statement(getDatabaseInfo(), insertString, 1);
			script.add(s);
			s.setLong(1, getNextPk());
			s.setLong(2, flowChartPk);
			s.setString(3, bpowner);
		}
	}
	
	public void insertBusinessProcessTable(DatabaseScript script, 
			long flowChartPk, String templateName, Timestamp creation) throws SQLException {
		String insertString = tv.BP_TABLE.makeInsertIntoTableSql();
		Statement s = new Statement(getDatabaseInfo(), insertString, 1);
		script.add(s);
		s.setLong(1, getNextPk());
		s.setLong(2, flowChartPk);
		s.setString(3, templateName);
		s.setTimestamp(4, creation);
	}

	/**
	 * Insert the business-process-specific database for a BusinessProcess.
	 */
	public void insertBusinessProcessData(DatabaseScript script, 
			FlowChart flowChart, long flowChartPk) throws EngineException, SQLException {
		if (flowChart instanceof BusinessProcess) {
			BusinessProcess bp = (BusinessProcess)flowChart;
			insertBusinessProcessTable(script, flowChartPk, bp.getTemplateName(), 
				new Timestamp(System.currentTimeMillis()));
			insertBusinessProcessOwnerTable(script, flowChartPk, bp.getOwners());
		}
	}
	/**
	 * Update the business-process-specific database for a BusinessProcess.
	 */
	public void updateBusinessProcessData(DatabaseScript script, Connection con,
			FlowChart flowChart, long flowChartPk) throws EngineException, SQLException {
		// Updates the template name when a business process row exists for this flow chart,
		// otherwise inserts one stamped with the current time. Owners are always deleted and
		// reinserted.
		if (flowChart instanceof BusinessProcess) {
			BusinessProcess bp = (BusinessProcess)flowChart;
			BusinessProcessTable bpTable = tv.BP_TABLE;
			PreparedStatement getOldCreationTimestamp = con.prepareStatement(
				new StringBuffer("SELECT COUNT(*) FROM ").append(bpTable)
					.append(" WHERE ").append(bpTable.flowChartPk).append("= ?").toString());
			try {
				getOldCreationTimestamp.setLong(1, flowChartPk);
				ResultSet creationQueryResultSet = getOldCreationTimestamp.executeQuery();
				try {
					if (creationQueryResultSet.next()) {
						if (creationQueryResultSet.getLong(1) > 0) {
							bpTable.updateTemplateName(script, flowChartPk, bp.getTemplateName());
						} else {
							insertBusinessProcessTable(script, flowChartPk, bp.getTemplateName(), new Timestamp(System.currentTimeMillis()));
						}
					}
					// Deleting before reinserting keeps owners that were removed from the flow
					// chart from staying in the table.
					tv.BP_OWNER_TABLE.deleteByFlowChartPk(con, script, flowChartPk);
					insertBusinessProcessOwnerTable(script, flowChartPk, bp.getOwners());
				} finally {
					creationQueryResultSet.close();
				}
			} finally {
				getOldCreationTimestamp.close();
			}
		}
	}

	
	
	/**
	 * Removes the flow charts in the given namespace, together with the sub flow charts
	 * they call, and audits each removal.
	 * @param con
	 * @param namespace
	 * @param log
	 * @return the count reported by the flow chart deleter
	 * @throws EngineException
	 * @throws SQLException
	 */
	public long remove(Connection con, String namespace, Logger log) throws EngineException, SQLException{
		// Each flow chart gets its own script, executed after its audit event, so a failure
		// partway leaves earlier flow charts removed.
		Map pkAndName = getFlowChartsPkAndName(con,namespace,log);
		long count = 0;
		for (Iterator iterator = pkAndName.entrySet().iterator(); iterator.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
			DatabaseScript script = new DatabaseScript();
			long flowChartPk 	= ((Long) entry.getKey()).longValue(); 
			String flowChartName         = (String) entry.getValue();
			Long flowChartReadyPk = tv.READY_TABLE.getPk(con, flowChartName);
			// A flow chart that calls a sub flow chart first removes the callee by name,
			// recursively, before its own rows go.
			if (flowChartReadyPk != null) {
				Long subFlowChartReadyPk = tv.CALLSTACK_TABLE.getCalleePk(con, flowChartReadyPk, log);
				if (subFlowChartReadyPk != null) {
					String subFlowChartName = tv.READY_TABLE.getFlowChartNameByPk(con, subFlowChartReadyPk);
					remove(con, subFlowChartName, log);
				}
			}
			// The removed event is built before deletion, while the flow chart can still be read
			// from the store.
			FlowChartRemovedEvent event = new FlowChartRemovedEventImpl(master,master.getStore().getOneFlowChart(con, flowChartPk,false, true, log));
			count = count + sqlFlowChartDeleter.removeFlowChart(con, script, flowChartPk, log, flowChartName);
			master.getAuditTrailLogger().audit(event);
			broadcastNetworkAuditForFlowChartDeletion(flowChartName);
			script.execute(con);				
		}
		return count;
	}
	
	/**
	 * Removes a finished action entry from the ready table when the flow chart still has
	 * actions there; otherwise removes the whole flow chart.
	 * @param con
	 * @param flowChartName
	 * @param readyPk
	 * @param flowContextPk 
	 * @param log
	 * @param flowChartPk
	 * @param removeFlowContext 
	 * @param hasActionsInReadyTable
	 * @return 1 if only the ready table entry was removed, otherwise the count reported by the flow chart deleter
	 * @throws SQLException
	 * @throws EngineException 
	 */
	public long removeFlowContextEntryAndIfLastEntryRemoveFlowChart(Connection con, String flowChartName,
		long readyPk, long flowContextPk, Logger log, long flowChartPk, boolean removeFlowContext, boolean hasActionsInReadyTable) throws EngineException, SQLException {
		DatabaseScript script = new DatabaseScript();
		// While other actions of the flow chart remain in the ready table, only this entry is
		// removed and 1 is returned. Otherwise the whole flow chart is deleted.
		if (hasActionsInReadyTable) {
			sqlFlowChartDeleter.removeFinishedActionFromReadyTable(con, script, readyPk, flowContextPk, log, removeFlowContext);
			script.execute(con);
			return 1;
		}
		long count = sqlFlowChartDeleter.removeFlowChart(con, script, flowChartPk, log, flowChartName, removeFlowContext);
		script.execute(con);
		return count;
	}
	
	/**
	 * This method returns whether actions belonging to the corresponding flow chart 
	 * still remain in ready list or not.
	 * @param con
	 * @param flowChartName
	 * @return
	 * @throws SQLException 
	 */
	public boolean isActionsInReadyTableForFlowChart(Connection con, String flowChartName) throws SQLException {
		PreparedStatement ps = con.prepareStatement(makeSelectPKFromReadyWhereFCName());
		ps.setString(1, flowChartName);
		ResultSet rs = ps.executeQuery();
		long count = 0;
		try {
			// One matching ready row is enough to answer true.
			if (rs.next()) {
				return true;
			}
		} finally {
			ps.close();
		}
		return false;
	}
	
	protected String makeSelectPKFromReadyWhereFCName(){
		return new StringBuffer("SELECT ").append(((Table)tv.READY_TABLE).pk)
			.append(" FROM ").append(tv.READY_TABLE).append(" WHERE ")
			.append(tv.READY_TABLE.flowChartName).append(" = ?").append(getReadOnlyText()).toString();	
	}
	
	public long removeFlowFromJoiningTable(Connection con, long readyPk, long flowPk) throws SQLException {
    return tv.JOINING_TABLE.deleteFlowForReadyPk(con, readyPk, flowPk);
	}
	
	
}
