/*
 * Reads variables back through the variable table: for an owner pk and a name it finds the stored
 * class and value pk, then asks the persistence strategy for that class to rebuild the value.
 * referenceList holds the objects already built during this read, with their pks, so shared or
 * cyclic references resolve to one instance. A rebuilt object that implements
 * PersistentVariableListener is told through createdVariable.
 */
package prisato.store.sql.persist;

import flux.PersistentVariableListener;

import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class VariableFinder {


	private final TableValidator tv;
	private SqlStore store;

	
	/**
	 * Returns null both when no entry exists and when the entry records a null value with class
	 * name "NULL".
	 */
	public Object retrieve(Connection con, SqlStore store, long ownerPk, String variableName, List referenceList) throws SQLException {
		RetrieveFromVariableTable retrieve = new RetrieveFromVariableTable(tv, ownerPk, variableName);
		retrieve.queryTable(con, store, false);
		if (retrieve.hasNext()) {
			long userPk = retrieve.getVariablePk();
			String className = retrieve.getClassName();
			if (!"NULL".equals(className)) {
				Class type = retrieve.getClassOfVariable();
				return retrieveVariable(con, store, type, userPk, referenceList);
			}		
		}
		return null;		
	}

	/**
	 * Gives the stored value's pk without loading it, or null when no entry exists; a "NULL" entry
	 * still yields its pk.
	 */
	public Long getUserPk(Connection con, long ownerPk, String variableName) throws SQLException {
		Long retVal = null;
		RetrieveFromVariableTable retrieve = new RetrieveFromVariableTable(tv, ownerPk, variableName);
		retrieve.queryTable(con, store, false);
		if (retrieve.hasNext()) {
			retVal = new Long(retrieve.getVariablePk());
		}		
		return retVal;		
	}	
	
	public Object retrieveVariable(Connection con, SqlStore store, Class type, long pk, List referenceList) throws SQLException {
		// if we have read this variable before, needn't
		//  bother reading it in from the db again, otherwise we could
		//  end up in an infinite loop.
		Iterator it = referenceList.iterator();
		while (it.hasNext()) {
			Reference ref = (Reference)it.next();
			// Matches on pk alone; the requested type is not compared.
			if (ref.getPk() == pk) {
				return ref.getObject();
			}		
		}
		
		// This method only reads referenceList; the chosen strategy must add the new object to it,
		// as VariableStrategy.find does before filling fields.
		Object o = PersistanceStrategyFactory.makeStrategy(type, tv).find(con, store, pk, type, referenceList);
		callListener(o);				
		return o;
	}
	

	
	private final void callListener(Object object) throws SQLException {
		// we could get a null pointer here in some cases, so we
		//  check against it
        if (object != null && object instanceof PersistentVariableListener) {
        	try {
        		((PersistentVariableListener)object).createdVariable();
        	} catch (Exception e) {
        		// The SQLException carries only the message of the listener's exception.
        		throw new SQLException(e.getMessage());
        	}
        }		
	}
	
	public VariableFinder(SqlStore store) {
		tv = store.getTableValidator();		
		this.store = store;
	}
}
