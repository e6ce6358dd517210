/*
 * Keeps a timer trigger in two parts under the same pk. Its time expression is saved as a nested
 * variable owned by that pk. Its remaining fields go into a row of the timer-trigger table. find
 * reads the row first and then attaches the expression, and delete queues removal of both parts.
 */
package prisato.store.sql.persist;

import prisato.TimerTriggerImpl;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;
import prisato.time_expression.AbstractTimeExpression;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class TimerTriggerStrategy implements PersistanceStrategy {

	/**
	 * Name under which the time expression is entered in the variable table; insert, find and
	 * delete all pass it, so they match the same entry.
	 */
	public static final String VARIABLE_NAME = null;

	private TableValidator tv;
	
	public void insert(Connection con, DatabaseScript script,
			SqlStore store, long pk, Object variable, List referenceList) throws SQLException {
		TimerTriggerImpl.Timer_Trigger tt = (TimerTriggerImpl.Timer_Trigger)variable;
		// Records the expression with this trigger's pk as owner; referenceList lets an expression
		// already written in this pass reuse its pk.
		new VariableInserter(store).insert(con, script, pk, VARIABLE_NAME, tt.ab_time_expression, referenceList);		
		
		script.add(tv.TIMER_TRIGGER_TABLE.getInsertStatement(pk, tt.late_time_window, tt.scheduled_trigger_date, tt.end_date, tt.end_time_expression, tt.total_count, tt.running_count, tt.actual_trigger_date, pk, tt.makeup_firing));
	}
		
	public Object find(Connection con, SqlStore store, long pk, Class type, List referenceList) throws SQLException {
		TimerTriggerImpl.Timer_Trigger tt = tv.TIMER_TRIGGER_TABLE.find(con, pk);
		// VariableFinder.retrieve returns null when no entry exists or a null was stored, leaving
		// the expression null.
		tt.ab_time_expression = (AbstractTimeExpression)new VariableFinder(store).retrieve(con, store, pk, VARIABLE_NAME, referenceList);
		return tt;	
	}

	public void delete(Connection con, DatabaseScript script, long pk, Class type, Set pkSet, SqlStore store) throws SQLException {
		// Queues the expression's deletion before the trigger row's; both wait in the script.
		new VariableDeleter(store).remove(con, script, pk, VARIABLE_NAME, pkSet);
		script.add(tv.TIMER_TRIGGER_TABLE.getDeleteStatement(pk));
	}
		
	public TimerTriggerStrategy(TableValidator tv) {
		this.tv = tv;
	}
	
}
