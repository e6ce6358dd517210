/*
 * Holds a namespace and a set of element types fixed at construction. It passes them, with the
 * cursor key given on each call, to SqlStore.getNextNRepositories to fetch the next batch.
 */
package prisato.store;

import prisato.store.sql.NItemRetrievalStrategyByPk;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

public class RepositoryRetrievalStrategy implements NItemRetrievalStrategyByPk  {

	private SqlStore store;
	private String namespace;
	private Set elementTypes;
	
	public RepositoryRetrievalStrategy(SqlStore sqlStore, String namespace, Set elementTypes) {
		this.store=sqlStore;
		this.namespace=namespace;
		this.elementTypes=elementTypes;
	}

	public Iterator getNextNItems(Connection con, long pk) throws SQLException {
		return store.getNextNRepositories(con, namespace,elementTypes,pk);
	}

}
