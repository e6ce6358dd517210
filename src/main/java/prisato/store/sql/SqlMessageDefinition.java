/*
 * Saves, loads and removes runtime message definitions through the store's generic variable
 * inserter, deleter and finder, which are built once per instance from the given SqlStore. The
 * RuntimeMessageDefinitionImpl class is looked up by name on first use and then cached in a static
 * field shared by all instances.
 */
package prisato.store.sql;

import flux.messaging.RuntimeMessageDefinition;

import prisato.messaging.RuntimeMessageDefinitionImpl;
import prisato.store.sql.persist.VariableDeleter;
import prisato.store.sql.persist.VariableFinder;
import prisato.store.sql.persist.VariableInserter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;

class SqlMessageDefinition   {

	private VariableInserter persistor;
	private VariableDeleter deleter;
	private VariableFinder retriever;
	private SqlStore store;
	/**
	 * Filled on the first get or remove and reused after that.
	 */
	private static Class runtimeMessageDefinitionImplClass;

	/**
	 * Reads the definition stored under this primary key and casts the result to
	 * RuntimeMessageDefinitionImpl.
	 */
	RuntimeMessageDefinitionImpl get(Connection con, long messageDefPk) throws SQLException {
		return (RuntimeMessageDefinitionImpl) retriever.retrieveVariable(
			con, 
			store, 
			runtimeMessageDefinitionImplClass!=null ? runtimeMessageDefinitionImplClass : (runtimeMessageDefinitionImplClass = classForName("prisato.messaging.RuntimeMessageDefinitionImpl")), 
			messageDefPk, 
			new LinkedList()
		);
	}

	long put(Connection con, DatabaseScript script, RuntimeMessageDefinition messageDef) throws SQLException {
		// Returns the long produced by the inserter; the write may be queued in the script instead
		// of running at once.
		return persistor.insertVariable(con, script, messageDef, new LinkedList());
	}

	void remove(Connection con, DatabaseScript script, long pk) throws SQLException {
		deleter.removeVariable(con, script, runtimeMessageDefinitionImplClass!=null ? runtimeMessageDefinitionImplClass : (runtimeMessageDefinitionImplClass = classForName("prisato.messaging.RuntimeMessageDefinitionImpl")), pk, new HashSet());
	}	
	
	/**
	 * Turns a missing class into NoClassDefFoundError, an Error, so callers need no checked
	 * exception handling.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
	
	SqlMessageDefinition(SqlStore store) {
		this.store = store;
		this.persistor = new VariableInserter(this.store);
		this.deleter = new VariableDeleter(store);
		this.retriever = new VariableFinder(store);
	}
	
}
