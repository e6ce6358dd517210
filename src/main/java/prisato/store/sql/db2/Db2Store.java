/*
 * Supplies the DB2 dialect of SqlStore. Row limits are written as FETCH FIRST n ROWS ONLY, mostly
 * around a subselect aliased X. The paging methods resume after a given name by comparing
 * lowercase names against a bound parameter and return up to 20 primary keys per call. Generated
 * keys are read back with IDENTITY_VAL_LOCAL(). The lazy-delete check can also run in its own
 * transaction through an inner unit of work.
 */
package prisato.store.sql.db2;

import flux.logging.Logger;

import prisato.Master;
import prisato.StringUtil;
import prisato.database.ConnectionPool;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.store.sql.Column;
import prisato.store.sql.DatabaseInfo;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.Statement;
import prisato.store.sql.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Db2Store
extends SqlStore
{
    public boolean shouldFlowChartBeLazyDeleted(Connection con, long flowChartPk)
    throws SQLException
    {
        // Check whether there are any jobs ready for the given flow chart.
        // If there are, that means the flow chart can't be deleted yet.
        boolean retVal = true;
        // Ready rows are joined to flow charts by flow chart name and filtered by the given flow
        // chart pk. A single returned row is enough to answer false.
        PreparedStatement ps = con.prepareStatement("SELECT " + ((Table) tv.READY_TABLE).pk.fqColumnName() +
                                                    " FROM " + tv.READY_TABLE + "," + tv.FLOW_CHART_TABLE +
                                                    " WHERE " + tv.READY_TABLE.flowChartName.fqColumnName() +
                                                    " = " + tv.FLOW_CHART_TABLE_NAME.fqColumnName() +
                                                    " AND " + tv.FLOW_CHART_TABLE_PK.fqColumnName() +
                                                    " = ?");
        ps.setLong(1, flowChartPk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) retVal = false;
        ps.close();

        return retVal;
    }

    /**
     * Runs the connection-taking overload through a TransactionHandler. The inner work object
     * stores the answer, which is read back only after the handler has executed it.
     */
    public boolean shouldFlowChartBeLazyDeleted(Long flowChartPk)
    throws SQLException
    {
        TransactionHandler handler = new TransactionHandler(master,
                                                            master.getSystemLogger());
        ShouldFlowChartBeLazyRemoved work = new ShouldFlowChartBeLazyRemoved(flowChartPk);
        handler.executeAndThrowSqlException(work);
        return work.isResult();
    }

    public Iterator getNextNFlowChartsByNamespace(Connection con, String namespace, String startingFlowChartName)
    throws SQLException
    {
        // base[0] is the namespace query and base[1] its name value. That query takes parameters 1
        // and 2, so the optional starting name is bound third.
        String[] base = buildQueryStringAndNameParameter(namespace, tv.FLOW_CHART_TABLE_PK + "," + tv.FLOW_CHART_TABLE_NAME);
        String sql = "SELECT * FROM (" + base[0] + ") AS X ";
        if (!StringUtil.isNullOrEmpty(startingFlowChartName))
        {
            // This gives case-insensitive paging. For example, a start of "Beta" is bound as
            // "beta", and only rows whose lowercase name sorts after it are kept.
            sql = sql + " WHERE lower(" + tv.FLOW_CHART_TABLE_NAME + ") > ? ";
        }
        sql = sql + "FETCH FIRST 20 ROWS ONLY";

        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, base[1]);
        ps.setBoolean(2, false);
        if (!StringUtil.isNullOrEmpty(startingFlowChartName))
        {
            ps.setString(3, startingFlowChartName.toLowerCase());
        }

        ResultSet rs = ps.executeQuery();
        List list = new LinkedList();

        while (rs.next())
        {
            list.add(new Long(rs.getLong(1)));
        }
        ps.close();

        return list.iterator();
    }

    public Iterator getNextNUsers(Connection con, String startingUserId)
    throws SQLException
    {
        // The inner query binds no parameters, so the optional starting user id becomes parameter
        // 1. Column 1 of each row is returned as a Long.
        String sql = "SELECT * FROM (" + buildInternalSqlForGetNextNUsers() + ") AS X";
        if (!StringUtil.isNullOrEmpty(startingUserId))
        {
            sql = sql + " WHERE lower(" + tv.USER_TABLE.username + ") > ? ";
        }
        sql = sql + " FETCH FIRST 20 ROWS ONLY";

        PreparedStatement ps = con.prepareStatement(sql);
        if (!StringUtil.isNullOrEmpty(startingUserId))
        {
            ps.setString(1, startingUserId.toLowerCase());
        }
        ResultSet rs = ps.executeQuery();
        List list = new LinkedList();

        while (rs.next())
        {
            list.add(new Long(rs.getLong(1)));
        }
        ps.close();

        return list.iterator();
    }

    public Iterator getNextNUsersByPattern(Connection con,
                                           String             pattern,
                                           String             startingUserId)
    throws SQLException
    {
        // The pattern is lowercased before binding, so the LIKE match ignores case, and rows are
        // ordered by lowercase username. Parameter 1 is the pattern and parameter 2 is the
        // optional starting user id.
        String internalSql = "SELECT * FROM " + tv.USER_TABLE +
                             " WHERE lower(" + tv.USER_TABLE.username + ") like ? " +
                             getEscapeClause() +
                             "ORDER BY lower(" + tv.USER_TABLE.username + ")";

        String sql = "SELECT * FROM (" + internalSql + ") AS X";
        if (!StringUtil.isNullOrEmpty(startingUserId))
        {
            sql = sql + " WHERE lower(" + tv.USER_TABLE.username + ") > ?";
        }
        sql = sql + " FETCH FIRST 20 ROWS ONLY";

        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, pattern.toLowerCase());
        if (!StringUtil.isNullOrEmpty(startingUserId))
        {
            ps.setString(2, startingUserId.toLowerCase());
        }
        ResultSet rs = ps.executeQuery();
        List list = new LinkedList();
        while (rs.next())
        {
            list.add(new Long(rs.getLong(1)));
        }
        ps.close();
        return list.iterator();
    }

    /**
     * Returns only the SQL. The caller binds the lowercase pattern at 1 and, when a start name was
     * given, that name at 2.
     */
    public String getNextNGroupsByPatternSql(String startinGroupName)
    {
        String internalSql = "SELECT * FROM " + tv.GROUP_TABLE +
                             " WHERE lower(" + tv.GROUP_TABLE.name + ") like ? " +
                             getEscapeClause() +
                             "ORDER BY lower(" + tv.GROUP_TABLE.name + ")";

        String sql = "SELECT * FROM (" + internalSql + ") AS X";
        if (!StringUtil.isNullOrEmpty(startinGroupName))
        {
            sql = sql + " WHERE lower(" + tv.GROUP_TABLE.name + ") > ?";
        }
        sql = sql + " FETCH FIRST 20 ROWS ONLY";

        return sql;
    }

    public long getLastInsertId(Connection con, String tablename)
    throws SQLException
    {
        // IDENTITY_VAL_LOCAL() reports the identity value last assigned on the same connection.
        // For that reason this must use the connection that did the insert. The value is taken
        // from the first row returned.
        PreparedStatement ps = con.prepareStatement(this.identitySQL + " FROM " + tablename);
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getLong(1);
    }

    public String getInternalEscapeClause()
    {
        return getEscapeClause();
    }

    /**
     * A lastPk of -1 means the first page, with no lower bound. lastPk itself is never embedded,
     * so the caller binds it. For example, ("SELECT pk FROM T", 40, "pk", 10) gives SELECT * FROM
     * (SELECT pk FROM T ORDER BY pk) AS X WHERE pk > ? FETCH FIRST 10 ROWS ONLY.
     */
    public String getNextNSql(String internalSql, long lastPk, String columnName, int fetchCount)
    {
        internalSql = internalSql + " ORDER BY " + columnName;
        String sql = "SELECT * FROM (" + internalSql + ") AS X";
        if (lastPk != -1)
        {
            sql = sql + " WHERE " + columnName + " > ?";
        }
        sql = sql + " FETCH FIRST " + fetchCount + " ROWS ONLY";

        return sql;
    }

    /**
     * Queues one DELETE per primary key and executes nothing. An empty list adds no statements.
     */
    public void delete(DatabaseScript script, Table table, Column pkColumn, List pks)
    {
        Iterator iterator = pks.iterator();
        while (iterator.hasNext())
        {
            Long pk = (Long)iterator.next();
            Statement statement = new Statement(getDatabaseInfo(), "DELETE FROM " + table + " WHERE " + pkColumn + " = ?");
            statement.setLong(1, pk);
            script.add(statement);
        }
    }

    public String makeDatabaseSpecificMaxResultsQuery(String baseQuery,
                                                      int    maxResults)
    {
        return "SELECT * FROM (" + baseQuery + ") AS X FETCH FIRST " +
               maxResults + " ROWS ONLY";
    }

    protected String getLockingText()
    {
        return "";
    }

    public String getReadOnlyText() { return " FOR READ ONLY "; }

    public String getUpdateText() { return " FOR UPDATE"; }

    public String getIsValidSqlStatement() { return "SELECT COUNT(*) FROM SYSIBM.SYSTABLES WITH UR"; }

    protected String getTopLimitingText(int limit) { return ""; }

    protected String getMiddleLimitingText(int limit) { return ""; }

    /**
     * DB2 puts its row limit after the query, so the top and middle limiting texts are empty.
     */
    protected String getBottomLimitingText(int limit) { return "FETCH FIRST " + limit + " ROWS ONLY"; }

    protected String getRowLockingText() { return ""; }

    protected String getDeadlockPriorityQuery() { return null; }

    public Db2Store(Master         master,
                    ConnectionPool pool,
                    DatabaseInfo   dbInfo,
                    String         tablePrefix)
    {
        super(master, pool, dbInfo, new Db2JobSelectionStrategy(master), tablePrefix);
        // Sets the identity SQL that getLastInsertId prefixes to its FROM clause.
        setIdentitySQL("SELECT IDENTITY_VAL_LOCAL()");
    }

    /**
     * A unit of work that the TransactionHandler runs with a connection. It stores the lazy-delete
     * answer in result for the caller to read afterwards.
     */
    private class ShouldFlowChartBeLazyRemoved
    extends UseAndCloseConnectionExternal
    {
        Long pk;
        boolean result;

        public boolean isResult()
        {
            return result;
        }

        public void doDatabaseWork(Master master,
                                   Connection con,
                                   Logger log)
        throws Exception
        {
            result = shouldFlowChartBeLazyDeleted(con, pk.longValue());
        }

        public ShouldFlowChartBeLazyRemoved(Long pk)
        {
            this.pk = pk;
        }

    }
}
