/*
 * Persists a business process trigger across several stores, all under one primary key. One row
 * holds the claimant and the wait-for-all flag. One confirm row is written per participant,
 * external participant and confirmation. The form and the verifiers map are saved as nested
 * variables under fixed names. find rebuilds the trigger from the same sources, and delete queues
 * removal of each.
 */
package prisato.store.sql.persist;

import flux.bpm.Form;

import prisato.store.sql.BusinessProcessConfirmTable;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;
import prisato.variables.businessprocessmanagement.Business_Process_Trigger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines how business process trigger objects are saved and retrieved from the database.
*/
public class BusinessProcessTriggerStrategy implements PersistanceStrategy {
	/**
	 * insert, find and delete must use the same two names, or the nested form and map would not be
	 * found or removed.
	 */
	public static final String VARIABLE_NAME = "business proc trig form";
	private static final String MAP_NAME = "business proc trig map";
	private TableValidator tv;

	public void insert( Connection con, 
		                DatabaseScript script, 
						SqlStore store, 
						long pk, 
						Object variable, 
						List ReferenceList ) throws SQLException {
		final Business_Process_Trigger t = (Business_Process_Trigger) variable;
		script.add( tv.BPT_TABLE.getInsertStatement( pk, t.claimant, t.waitForAll ) );	  

		Iterator i = t.participants.iterator();

		while ( i.hasNext() ) {
			final String participantName = (String) i.next();
			// Each confirm row gets a new key from store.getNextPk(). The last argument is false
			// for internal participants and true for external ones in the next loop.
			script.add( tv.BPT_CONFIRM_TABLE.getInsertStatement( store.getNextPk(), pk, participantName,
																 "APPROVER_ROLE", false ) );
		}

		i = t.externalParticipants.iterator();

		while ( i.hasNext() ) {
			final String participantName = (String) i.next();
			script.add( tv.BPT_CONFIRM_TABLE.getInsertStatement( store.getNextPk(), pk, participantName,
																 "APPROVER_ROLE", true ) );
		}

		i = t.confirmedSoFar.iterator();

		while ( i.hasNext() ) {
			final String participantName = (String) i.next();
			boolean found = false;

			// A confirmed name is flagged external only if it is listed in externalParticipants. A
			// confirmed participant therefore has both an approver row and a confirmed row.
			if ( t.externalParticipants.contains( participantName ) ) {
				found = true;
			}

			script.add( tv.BPT_CONFIRM_TABLE.getInsertStatement( store.getNextPk(), pk, participantName,
																 BusinessProcessConfirmTable.CONFIRMED, found ) );
		}



		// The form and the verifiers are written only when non-null. find still tries to retrieve
		// both names.
		final VariableInserter vi = new VariableInserter( store );
		if ( t.form != null ) {
			vi.insert( con, script, pk, VARIABLE_NAME, t.form, ReferenceList );
		}

		if ( t.verifiers != null ) {
			vi.insert( con, script, pk, MAP_NAME, t.verifiers, ReferenceList );
		}
	}

	public Object find( Connection con, 
		                SqlStore store, 
						long pk, 
						Class type, 
						List referenceList ) throws SQLException {

		final Business_Process_Trigger trigger = tv.BPT_TABLE.find( con, pk );
		// Fills the trigger's participants, externalParticipants and confirmedSoFar collections in
		// place from the confirm rows.
		tv.BPT_CONFIRM_TABLE.findByBPVariable( con, pk, trigger.participants, trigger.externalParticipants, trigger.confirmedSoFar, store );

		final VariableFinder vf = new VariableFinder( store );
		trigger.form = (Form) vf.retrieve( con, store, pk, VARIABLE_NAME, referenceList );

		trigger.verifiers = (Map) vf.retrieve( con, store, pk, MAP_NAME, referenceList );

		return trigger;
	}

	public void delete( Connection con, 
		                DatabaseScript script, 
						long pk, 
						Class type, 
						Set pkSet, 
						SqlStore store ) throws SQLException {
		script.add( tv.BPT_TABLE.getDeleteStatement( pk ) );
		// Queues removal of the main row, then all confirm rows for this key, then the two nested
		// variables.
		script.add( tv.BPT_CONFIRM_TABLE.getDeleteByBpVariableStatement( pk ) );

		final VariableDeleter vd = new VariableDeleter( store );
		vd.remove( con, script, pk, VARIABLE_NAME, pkSet );

		vd.remove( con, script, pk, MAP_NAME, pkSet );
	}

	public BusinessProcessTriggerStrategy( TableValidator tv ) {
		this.tv = tv;
	}
}
