/*
 * Writes variables through the variable table. insertVariable takes a new pk, records the object
 * in referenceList and hands it to the persistence strategy for its runtime class; insert then
 * queues a variable-table row linking owner pk, name, class name and that value pk. referenceList
 * pairs each object written in this pass with its pk, so an object reached twice is stored once
 * and cycles end. Listeners hear persistingVariable before the write and createdVariable after it.
 */
package prisato.store.sql.persist;

import flux.PersistentVariableListener;

import prisato.NestedSQLException;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.Statement;
import prisato.store.sql.TableValidator;
import prisato.variables.messaging.Message_Trigger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class VariableInserter  {	
	
	private final SqlStore store;
	private final TableValidator tv;
	
	public long insert(Connection con, DatabaseScript script, long ownerPk, String variableName, Object variable, List referenceList) throws SQLException {
		long userVariablePk = insertVariable(con, script, variable, referenceList);
		String type;		
		if (variable == null) {			
			// "NULL" is the marker that VariableFinder and VariableDeleter check before loading or
			// deleting a value.
			type = "NULL";
		} else {			
			type = variable.getClass().getName();
		}	
		// Returns the value's pk, not the pk of the new variable-table row.
		return insertIntoVariableTable(script, ownerPk, type, variableName, userVariablePk);	
	}
	
	
	public void update(Connection con, DatabaseScript script, long ownerPk, String variableName, Object variable, 
			List referenceList)  throws SQLException {
		
		RetrieveFromVariableTable retrieve = new RetrieveFromVariableTable(tv, ownerPk, variableName);
		retrieve.queryTable(con, store, true);
		// With no entry for owner and name nothing is written; no new entry is inserted.
		if (retrieve.hasNext()) {
			retrieve.getVariableTablePk();
			long userVariable = retrieve.getVariablePk();
			retrieve.getClassName();
			// The value must be a Message_Trigger, or this cast throws ClassCastException.
			Message_Trigger mt = (Message_Trigger)variable;
			script.add(tv.MESSAGE_TGR_TABLE.update(con, userVariable,  mt.publisher.longValue(), mt.currentMessage, mt.last_message, mt.message_selector));
		}			
	}	

	public long insertVariable(Connection con, DatabaseScript script, Object variable, List referenceList) throws SQLException {
		// if we have persisted this variable before, reuse its pk
		//  instead of writing it again, otherwise we could
		//  end up in an infinite loop.
		Iterator it = referenceList.iterator();
		while (it.hasNext()) {
			Reference ref = (Reference)it.next();
			// Compares identity, so equal but distinct objects are each stored separately.
			if (ref.getObject() == variable) {
				return ref.getPk();
			}
		}		
		
		// persistingVariable runs only for objects not already written in this pass.
		callListener(variable);
		// A pk is taken even for null and returned, though no data is written for it; insert then
		// records "NULL" with that pk.
		long pk = store.getNextPk();
		if (variable != null) {
			// Registered before the strategy's insert, so a field that refers back to this object
			// hits the lookup above instead of recursing forever.
			referenceList.add(new Reference(variable, pk));
			PersistanceStrategyFactory.makeStrategy(variable.getClass(), tv).insert(con, script, store, pk, variable, referenceList);
		   if (variable instanceof PersistentVariableListener) {
		       try {
		           ((PersistentVariableListener)variable).createdVariable();
		       } catch (Exception e) {
		           throw new NestedSQLException(e);
		       }   
		   }
		}
		return pk;
	}
	
	private final void callListener(Object variable) throws SQLException {
        // we could get a null pointer here in some cases, so we
        //  check against it	    
        if (variable != null && variable instanceof PersistentVariableListener) {
        	try {
        		((PersistentVariableListener)variable).persistingVariable();
        	}  catch (Exception e) {
        		throw new NestedSQLException(e);
        	}  
        }
	}
	
	private final long insertIntoVariableTable(DatabaseScript script, long ownerPk, String variableclass, String variableName, long userVariablePk) throws SQLException {
		Statement ps = new Statement(store.getDatabaseInfo(), new StringBuffer().
				append("INSERT INTO ").
				append(tv.VARIABLE_TABLE).
				append("(").
				append(tv.VARIABLE_TABLE_PK).
				append(",").
				append(tv.VARIABLE_TABLE_OWNER).
				append(",").
				append(tv.VARIABLE_TABLE_TYPE).
				append(",").
				append(tv.VARIABLE_TABLE_NAME).
				append(",").
				append(tv.VARIABLE_TABLE_USER_VARIABLE).
				append(") VALUES(?,?,?,?,?)").toString(), 1);
		script.add(ps);
		// The row takes its own pk from the store, separate from userVariablePk.
		ps.setLong(1, store.getNextPk());    
		ps.setLong(2, ownerPk);       
		ps.setString(3, variableclass);
		ps.setString(4, variableName);
		ps.setLong(5, userVariablePk);	
		
		return userVariablePk;
	}
	
	public VariableInserter(SqlStore store) {
		this.store = store;		
		tv = store.getTableValidator();
	}
}
