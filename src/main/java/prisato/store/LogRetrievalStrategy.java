/*
 * Holds a fixed set of log filters chosen at construction: namespace, date bounds, level, logger,
 * user, group, message filter and engine name. Each batch request is answered by passing these
 * filters, together with the caller's cursor key, to SqlStore.getNextNLogs.
 */
package prisato.store;

import flux.logging.Level;

import prisato.store.sql.NItemRetrievalStrategyByPk;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

public class LogRetrievalStrategy implements NItemRetrievalStrategyByPk {

	private SqlStore store;
	private String namespace;
	private Date lowerBound;
	private Date upperBound;
	private Level loggingLevel;
	private String logger;
	private String username;
	private String groupname;
	private String messageFilter;
	private String engineName;
	
	public LogRetrievalStrategy(
			SqlStore store,
			String namespace,
			Date lowerBound,
			Date upperBound,
			Level loggingLevel,
			String logger,
			String username,
			String groupname,
			String messageFilter,
			String engineName) {
		this.store = store;
		this.namespace=namespace;
		this.lowerBound=lowerBound;
		this.upperBound=upperBound;
		this.loggingLevel=loggingLevel;
		this.logger=logger;
		this.username=username;
		this.groupname=groupname;
		this.messageFilter=messageFilter;
		this.engineName=engineName;
	}

	public Iterator getNextNItems(Connection con, long pk) throws SQLException {
		// The store takes messageFilter and engineName before username and groupname, which is not
		// the constructor's order. Keep this argument order exact when editing either signature.
		return this.store.getNextNLogs(con,namespace,lowerBound,upperBound,loggingLevel,logger,messageFilter,engineName,username,groupname,pk);
	}

}
