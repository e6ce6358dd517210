/*
 * Stores the run average table handed to its constructor in a final field.
 */
package prisato.store.sql;

final class RunAverageTableClosure2 {
	
	private final RunAverageTable table;
	
	RunAverageTableClosure2 (final RunAverageTable table) {
	
		this.table = table;
	
		init(table);
	
	}
	
	private final void init(final RunAverageTable table) {
	
	}

}
