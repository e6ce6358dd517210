/*
 * Supplies paged history rows for one flow chart within a date range by delegating to the SQL
 * store. It chooses between a per-action history query and an all-actions query by whether an
 * action name was given.
 */
package prisato.store;

import prisato.store.sql.NItemRetrievalStrategyByPk;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

public class ActionHistoryRetrievalStrategy
	implements NItemRetrievalStrategyByPk
{
	private SqlStore store;
	private String flowChartName;
	private String actionName;
	private Date lowerBound;
	private Date upperBound;

	public Iterator getNextNItems(Connection con, long lastPk) throws SQLException
	{
		// A null action name selects the query over every action of the flow chart, and any other
		// value restricts histories to that action. lastPk lets the caller resume after the last
		// key it saw.
		if (actionName != null)
			return store.getNextNHistories(con, flowChartName, actionName, lowerBound, upperBound, lastPk);
		else
			return store.getNextNActionHistories(con, flowChartName, lowerBound, upperBound, lastPk);
	}

	/**
	 * Leaves the action name null, so getNextNItems always takes the all-actions branch.
	 */
	public ActionHistoryRetrievalStrategy(SqlStore sqlStore, String flowChartName, Date lowerBound, Date upperBound) {
		this(sqlStore, flowChartName, null, lowerBound, upperBound);
	}

	public ActionHistoryRetrievalStrategy(SqlStore sqlStore, String flowChartName, String actionName, Date lowerBound, Date upperBound) {
		this.store = sqlStore;
		this.flowChartName = flowChartName;
		this.actionName = actionName;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
}
