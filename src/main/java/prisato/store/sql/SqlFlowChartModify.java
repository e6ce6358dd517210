/*
 * Saves an edited flow chart over its stored original. `modify` first copies the original's
 * database ids onto the edited chart. It then advances the chart's seal with a compare-and-set
 * UPDATE, which rejects the edit if the stored seal no longer matches. After that it collects
 * ready-table, business-process, variable, flow, signal and timeout updates for the chart and each
 * of its actions into one DatabaseScript. That script is executed once at the end, and the cache
 * is refreshed with a clone of the edited chart.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.Flow;
import flux.FlowChart;
import flux.SubState;
import flux.logging.Logger;

import prisato.ActionFlowChartImpl;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.FlowImpl;
import prisato.dev.ActionDev;
import prisato.dev.FlowChartDev;
import prisato.logging.messages.ClientMessages;
import prisato.store.sql.persist.VariableDeleter;
import prisato.store.sql.persist.VariableInserter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SqlFlowChartModify {

	private SqlStore store;
	/**
	 * Checkpoint persistence helper, built in the constructor from the same SqlStore.
	 */
	private CheckpointStore cpStore;
	private boolean canOnlyEditVariables;

	/**
	 * The edited chart is expected to hold the same action names as the original, because each
	 * action's id and stored variables are found by looking up its name in the original. The seal
	 * update runs through its own PreparedStatement before anything is queued, so an outdated
	 * chart is rejected before the script is even built.
	 */
	public void modify(Connection con, FlowChart modifiedFc, FlowChart original, Logger log, boolean canOnlyEditVariables) throws EngineException, SQLException {

		String flowChartName = ((FlowChartImpl) modifiedFc).getNameWithGroup();
		// Must run before the seal update, whose WHERE clause filters on the edited chart's id,
		// which is only valid once copied from the original.
		updateIds((FlowChartImpl) modifiedFc, (FlowChartImpl) original);
		
		// The new seal is drawn from the store's primary-key sequence.
		long newSeal = store.getNextPk();

		updateFlowChartSeal(con, (FlowChartDev) modifiedFc, log, newSeal);
		((FlowChartImpl)modifiedFc).setSeal(newSeal);
		// Collects statements from the steps below; none of them reach the database until the
		// execute call after the action loop.
		DatabaseScript script = new DatabaseScript();

		updateReadyTable(script, modifiedFc, flowChartName, canOnlyEditVariables);
		
		// The original's id equals the edited chart's id here, because updateIds has already
		// copied it.
		store.updateBusinessProcessData(script, con, modifiedFc, ((FlowChartDev) original).getId());
		
		// Variables are always rewritten
		log.fine(ClientMessages.updateFlowChartVaribles());
		// The chart itself is handled as an ActionFlowChartImpl, so its chart-level variables are
		// rewritten the same way as each action's.
		updateVariables(con, script, (ActionFlowChartImpl) original, (ActionFlowChartImpl) modifiedFc);
		
		modifyFinalCheckpoint(con, (FlowChartDev) modifiedFc);
		
		// Each action gets its variables rewritten, its flows' checkpoints and signals updated,
		// its monitored signals updated and its timeout expression set.
		Iterator it = modifiedFc.getActions().iterator();
		while (it.hasNext()) {
			ActionDev modifiedAction = (ActionDev) it.next();
			log.fine(ClientMessages.updateActionVarianles(modifiedAction.getName()));
			updateVariables(con, script, (ActionFlowChartImpl) original.getAction(modifiedAction.getName()), (ActionFlowChartImpl) modifiedAction);
			modifyFlows(script, con, modifiedAction);
			modifySignals(script, modifiedAction);
			modifyTimeoutExpression(script, modifiedAction);
		}
		// Runs every statement queued above on the given connection.
		script.execute(con);
		
		try {
			// The cache receives a clone rather than the caller's object; a
			// CloneNotSupportedException is rethrown as EngineException.
			store.updateCache(flowChartName, (FlowChart) modifiedFc.clone(), null, log);
		} catch (CloneNotSupportedException e) {
			throw new EngineException(e);
		}
	}
	
	/**
	 * Queues an UPDATE that writes the action's timeout expression into the action row with this
	 * primary key; the key is the id that updateIds copied from the original action.
	 */
	private final void modifyTimeoutExpression(DatabaseScript script, ActionDev modifiedAction) {
		TableValidator tv = store.getTableValidator();
		Statement s = new Statement(store.getDatabaseInfo(), 
			new StringBuffer()
				.append("UPDATE ")              
				.append(tv.ACTION_TABLE)
				.append(store.getRowLockingText())
				.append(" SET ")                
				.append(tv.ACTION_TABLE_TIME_OUT_EXPRESSION)
				.append(" = ? WHERE ")          
				.append(tv.ACTION_TABLE_PK)
				.append(" = ?")
				.toString()
				);		
		s.setString(1, modifiedAction.getTimeoutExpression());
		s.setLong(2, modifiedAction.getId());
		script.add(s);
		
	}

	private final void modifySignals(DatabaseScript script, ActionDev modifiedAction) throws SQLException {
		store.signal.modifySignalsToMonitor(script, modifiedAction);
	}


	/**
	 * Removes every variable stored under the original's id, then inserts each variable the
	 * modified object currently holds under the modified id, which equals the original's after
	 * updateIds. Deleting first means removed or renamed variables do not linger.
	 */
	private final void updateVariables(Connection con, DatabaseScript script, 
            ActionFlowChartImpl original, ActionFlowChartImpl modified) throws SQLException {
		VariableDeleter vd = new VariableDeleter(store);
		vd.removeAll(con, script, original.getId());
		VariableInserter vi = new VariableInserter(store);
		List list = new LinkedList();
		Iterator it = modified.getVariableManager().getNames().iterator();
		while (it.hasNext()) {
            String name = (String) it.next();
			vi.insert(con, script, modified.getId(), name,
				    modified.getVariableManager().get(name),
			 list);
			// The same scratch list is passed to every insert and emptied afterwards, so entries
			// gathered for one variable do not carry into the next.
			list.clear();
		}
	}
	
	
	/**
	 * Queues the priority update and then either a pause or a resume of the chart's rows in the
	 * ready table, all matched by chart name. The canOnlyEditVariables argument is not read here.
	 */
	private final void updateReadyTable(
                      DatabaseScript script, 
                      FlowChart fc,
                      String flowChartName, 
                      boolean canOnlyEditVariables) {
		TableValidator tv = store.getTableValidator();
		
		Statement priorityUpdate = new Statement(store.getDatabaseInfo(), 
		        	new StringBuffer()
						.append("UPDATE ")                          
						.append(tv.READY_TABLE)
						.append(store.getRowLockingText())
						.append(" SET ")                            
						.append(tv.READY_TABLE.priority)
						.append(" = ?, ")                           
						.append(tv.READY_TABLE.effectivePriority)
						.append(" = ? WHERE ")                      
						.append(tv.READY_TABLE.flowChartName)
						.append(" = ?")
						.toString()
						);
		    	                            
	    	
	    // A missing priority defaults to 10 and is written back onto the chart itself, so the
	    // cached clone also carries 10.
	    if (fc.getPriority()==null){
	        fc.setPriority(new Integer(10));
	    }
	    // Priority and effective priority are both reset to the same value; for example, priority
	    // 5 sets both columns to 5.
	    priorityUpdate.setInt(1, fc.getPriority().intValue());
    	priorityUpdate.setInt(2, fc.getPriority().intValue());
    	priorityUpdate.setString(3, flowChartName);
    	script.add(priorityUpdate);
    	
		// When paused, every row of this chart becomes PAUSED except rows in FAILED, which keep
		// their state.
		if (fc.isPaused()) {
			Statement s = new Statement(
               store.getDatabaseInfo(), 
               new StringBuffer()
                   .append("UPDATE ")          
                   .append(tv.READY_TABLE)
                   .append(store.getRowLockingText())
                   .append(" SET ")            
                   .append(tv.READY_TABLE.state)
                   .append(" = ? WHERE ")      
                   .append(tv.READY_TABLE.flowChartName)
                   .append(" = ? AND ")        
                   .append(tv.READY_TABLE.state)
                   .append(" <> ?")
                   .toString()
            );
			s.setString(1, SubState.PAUSED.toString());
			s.setString(2, flowChartName);
			s.setString(3, SubState.FAILED.toString());
			script.add(s);
		} else {
			// When not paused, only rows currently in PAUSED return to WAITING; rows in FAILED or
			// any other state are left alone.
			Statement s = new Statement(
                  store.getDatabaseInfo(), 
                  new StringBuffer()
                      .append("UPDATE ")          
                      .append(tv.READY_TABLE)
                      .append(store.getRowLockingText())
                      .append(" SET ")            
                      .append(tv.READY_TABLE.state)
                      .append(" = ? WHERE ")      
                      .append(tv.READY_TABLE.flowChartName)
                      .append(" = ? AND ")        
                      .append(tv.READY_TABLE.state)
                      .append(" = ?")
                      .toString()
				);
			s.setString(1, SubState.WAITING.toString());
			s.setString(2, flowChartName);
			s.setString(3, SubState.PAUSED.toString());
			script.add(s);
			s = new Statement(store.getDatabaseInfo(), 
                    				new StringBuffer()
                    					.append("UPDATE ")          
                    					.append(tv.READY_TABLE)
                    					.append(store.getRowLockingText())
                    					.append(" SET ")            
                    					.append(tv.READY_TABLE.executionTime)
                    					.append(" = ? WHERE ")      
                    					.append(tv.READY_TABLE.flowChartName)
                    					.append(" = ?")
                    					.toString()
				);
			// Every row of the chart gets the current time as its execution time, whatever its
			// state.
			s.setLong(1, System.currentTimeMillis());
			s.setString(2, flowChartName);
			script.add(s);
		}
	}
	
	// Copies the database ids of the original flow chart and its actions onto the modified copy.
	private final void updateIds(FlowChartImpl modifiedFc, FlowChartImpl original) {
		modifiedFc.setId( original.getId() );
		
		Iterator it = modifiedFc.getActions().iterator();
		while (it.hasNext())	{
			ActionFlowChartImpl modified = (ActionFlowChartImpl) it.next();
			ActionFlowChartImpl originalAction = (ActionFlowChartImpl) original.getAction(  modified.getName() );
			
			// Actions are matched by name, so an action's id follows its name, not its position in
			// the list.
			modified.setId( originalAction.getId() );
		}
	}
	
	/**
	 * Writes the chart's final checkpoint publisher name and message definition against the
	 * chart's id through the checkpoint store.
	 */
	private final void modifyFinalCheckpoint(Connection con, FlowChartDev fc) throws SQLException {
		cpStore.updateOnFlowChart(con, fc.getId(), fc.getFinalCheckpointPublisherName(), fc.getFinalCheckpointMessageDefinition());
	}
	
	/**
	 * For each flow of the action, updates its checkpoint through the checkpoint store and its
	 * raised and cleared signals through the store's signal helper, keyed by the flow's id.
	 */
	private final void modifyFlows(DatabaseScript script, Connection con, ActionDev srcAction) throws SQLException {
		Iterator flowIt =  srcAction.getFlows().iterator();
		while (flowIt.hasNext()) {
			Flow flow = (Flow) flowIt.next();
			long flowId = ((FlowImpl) flow).getId();
			cpStore.updateOnFlow(con, flowId, flow.getCheckpointPublisherName(), flow.getCheckpointMessageDefinition());
			store.signal.modifySignalsToRaise(script, con, flowId, flow.getSignalsToRaise());
			store.signal.modifySignalsToClear(script, con, flowId, flow.getSignalsToClear());	
		}
	}
	
	/**
	 * Compare-and-set on the seal. For example, with stored seal 40 and an in-memory seal of 40,
	 * one row is updated and the stored seal becomes newSeal. If another save has already moved
	 * the stored seal to 41, or no row has this id, zero rows match and the chart is reported as
	 * outdated.
	 */
	private final void updateFlowChartSeal(Connection con, FlowChartDev fc, Logger log, long newSeal) throws SQLException, EngineException {
		log.fine(ClientMessages.updateFlowChartSeal());
		TableValidator tv = store.getTableValidator();
		PreparedStatement ps = 
			con.prepareStatement(
				new StringBuffer()
					.append("UPDATE ")
					.append(tv.FLOW_CHART_TABLE)
					.append(store.getRowLockingText())
					.append(" SET ")
					.append(tv.FLOW_CHART_TABLE_SEAL)
					.append(" = ? WHERE ")
					.append(tv.FLOW_CHART_TABLE_SEAL.fqColumnName())
					.append(" = ? AND ")
					.append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
					.append(" = ?")					
					.toString()
			);
			ps.setLong(1, newSeal);
			ps.setLong(2, fc.getSeal());
			ps.setLong(3, fc.getId());
			int rows = ps.executeUpdate();
			if (rows != 1) {
				throw new EngineException(ErrorMessages.makeOutdatedFlowChartError(fc.getName()));
			}
	}
	
	/**
	 * The checkpoint store is created here from the given store, so both share the same SqlStore.
	 */
	public SqlFlowChartModify(SqlStore store) {
		this.store = store;
		this.cpStore = new CheckpointStore(store);
	}

}
