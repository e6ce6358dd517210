/*
 * Pages through run histories of one flow chart within a date range by calling the SQL store's
 * history query with a null action name and the caller's last primary key.
 */
package prisato.store;

import prisato.store.sql.NItemRetrievalStrategyByPk;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

public class FlowChartRunRetrievalStrategy
	implements NItemRetrievalStrategyByPk
{
	private SqlStore store;
	private String flowChartName;
	private Date lowerBound;
	private Date upperBound;

	public Iterator getNextNItems(Connection con, long lastPk) throws SQLException
	{
		// Same store call that ActionHistoryRetrievalStrategy makes when given an action name, but
		// with null in that position.
		return store.getNextNHistories(con, flowChartName, null, lowerBound, upperBound, lastPk);
	}

	public FlowChartRunRetrievalStrategy(SqlStore sqlStore, String flowChartName, Date lowerBound, Date upperBound) {
		this.store = sqlStore;
		this.flowChartName = flowChartName;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
}
