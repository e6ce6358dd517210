package prisato.store.sql;
import flux.ActionHistoryIterator;
import flux.FlowChartRunIterator;
import flux.audittrail.AuditTrailIterator;
import flux.logging.Level;
import flux.logging.LogIterator;
import flux.security.GroupIterator;
import flux.security.UserIterator;

import prisato.ActionHistoryIteratorImpl;
import prisato.FlowChartRunIteratorImpl;
import prisato.Master;
import prisato.logging.audittrail.AuditTrailPkId;
import prisato.logging.audittrail.AuditTrailTransactionId;
import prisato.store.ActionHistoryRetrievalStrategy;
import prisato.store.AuditTrailResultCollectionIterator;
import prisato.store.AuditTrailRetrievalStrategy;
import prisato.store.FlowChartRunRetrievalStrategy;
import prisato.store.GroupCollectionIterator;
import prisato.store.LogResultCollectionIterator;
import prisato.store.LogRetrievalStrategy;
import prisato.store.UserResultCollectionIterator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Builds the SQL for paged log, audit trail, history and user scans; subclasses supply the
 * database-specific row limiting. Each query adds its optional clauses and binds their
 * placeholders in the same order, so a clause added to one side must be added to the other in the
 * same place.
 */
public abstract class SqlStore {
  protected final TableValidator tv;

  protected Master master;

  public LogIterator scanLogs(Connection con, String namespace, Date start, Date end, Level lowestLevel,
      String loggerName, String messageFilter, String engineName, String username, String groupname)
      throws SQLException {

    LogResultCollectionIterator iterator = new LogResultCollectionIterator(master, new LogRetrievalStrategy(this,
        namespace, start, end, lowestLevel, loggerName, username, groupname, messageFilter, engineName));
    return iterator;
  }

  public AuditTrailIterator scanAuditTrails(Connection con, String namespace, Date start, Date end,
      Set eventNames, String messageFilter, String username, String groupname) throws SQLException {

    // The same cache size is the page size of each audit trail query and is also handed to the
    // iterator.
    int fetchSize = master.getConfiguration().getIteratorCacheSize();
    AuditTrailResultCollectionIterator iterator = new AuditTrailResultCollectionIterator(master,
        new AuditTrailRetrievalStrategy(this, namespace, start, end, eventNames, username, groupname, messageFilter,
            fetchSize), fetchSize);
    return iterator;

  }

  public ActionHistoryIterator getActionHistoryIterator(Connection con, String flowChartName, Date start, Date end)
      throws SQLException {
    return new ActionHistoryIteratorImpl(master, new ActionHistoryRetrievalStrategy(this, flowChartName, start, end));
  }

  public ActionHistoryIterator getActionHistoryIterator(Connection con, String flowChartName, String actionName,
      Date start, Date end) throws SQLException {
    return new ActionHistoryIteratorImpl(master, new ActionHistoryRetrievalStrategy(this, flowChartName, actionName,
        start, end));
  }

  public FlowChartRunIterator getFlowChartRunIterator(Connection con, String flowChartName, Date start, Date end)
      throws SQLException {

    return new FlowChartRunIteratorImpl(master, new FlowChartRunRetrievalStrategy(this, flowChartName, start, end));
  }

  /**
   * The base adds nothing after each LIKE placeholder; a subclass may return an escape clause,
   * which is appended right after it.
   */
  public String getInternalEscapeClause() {
    return "";
  }

  public abstract String makeDatabaseSpecificMaxResultsQuery(String internalSql, int n);

  /**
   * Pages of 20 rows unless a size is given.
   */
  public String getNextNSql(String internalSql, long lastPk, String columnName) {
    return getNextNSql(internalSql, lastPk, columnName, 20);
  }

  /**
   * Callers bind lastPk as the last placeholder only when lastPk is not -1, so an implementation
   * must add exactly one placeholder, after all of internalSql's, in that case and none otherwise.
   */
  public abstract String getNextNSql(String internalSql, long lastPk, String columnName, int n);

  /**
   * Returns the right clause for searching for a query string in the given column name. The returned value should use
   * a variable placeholder & it can use the LIKE clause and even the result of the getInternalEscapeClause method.
   * 
   * <code><pre>
   * sql.append(" WHERE ").append(getClobSearchString(columnName, searchString));
   * </pre></code>
   */
  public String getClobSearchString(String columnName, String searchString) {
    // The base ignores searchString; the value is bound later by setClobSearchString.
    return new StringBuffer().append(columnName).append(" LIKE ?").toString();
  }

  /**
   * Sets the right kind of value in the preparedStatement to query based on the value in getClobSearchString()
   */
  public boolean setClobSearchString(PreparedStatement ps, int index, String value) throws SQLException {
    // Returning true tells callers a placeholder was consumed and the index moves on. An override
    // that does not use a placeholder must return false.
    ps.setString(index, value);
    return true;
  }

  /**
   * Retrieves the next set of logs from the last PK ID specified.
   */
  public Iterator getNextNLogs(Connection con, String namespace, Date start, Date end, Level lowestLevel,
      String loggerName, String messageFilter, String engineName, String username, String groupname, long lastPk)
      throws SQLException {

    String sql = new StringBuffer().append("SELECT ").append(tv.LOGGING_TABLE.pk).append(" FROM ").append(
        tv.LOGGING_TABLE).append(" WHERE ").toString();

    // date conditions
    sql = new StringBuffer().append(sql).append(tv.LOGGING_TABLE.creation).append(" >= ?").append(" AND ").append(
        tv.LOGGING_TABLE.creation).append(" < ?").toString();

    /*
     * The log results are restricted to SEVERE entries, plus WARNING entries when the lowest level is WARNING.
     */

    sql = new StringBuffer().append(sql).append(" AND (").append(tv.LOGGING_TABLE.level).append(" = ?").toString();
    // lowestLevel must not be null. SEVERE is always bound; a second level placeholder exists only
    // for WARNING, and the binding below repeats this test.
    if (lowestLevel.equals(Level.WARNING)) {
      sql = new StringBuffer().append(sql).append(" OR ").append(tv.LOGGING_TABLE.level).append(" = ?)").toString();
    } else {
      sql = new StringBuffer().append(sql).append(")").toString();
    }

    // namespace is bound as given with no % added, so it matches by pattern only if the caller
    // includes wildcards.
    if (namespace != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.LOGGING_TABLE.namespace).append(" like ?").append(
          getInternalEscapeClause()).toString();
    }
    if (loggerName != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.LOGGING_TABLE.logger).append(" = ?").toString();
    }
    if (messageFilter != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(
          getClobSearchString(tv.LOGGING_TABLE.message.toString(), messageFilter)).append(getInternalEscapeClause())
          .toString();
    }
    if (engineName != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.LOGGING_TABLE.engine).append(" = ?").toString();
    }
    if (username != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.LOGGING_TABLE.user).append(" = ?").toString();
    }
    if (groupname != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.LOGGING_TABLE.group).append(" = ?").toString();
    }

    // Uses the default page size of 20.
    String nextNLogsSql = getNextNSql(sql, lastPk, tv.LOGGING_TABLE.pk.toString());

    PreparedStatement ps = con.prepareStatement(nextNLogsSql);
    int i = 1;
    // start and end must not be null; creation is matched in the half-open range [start, end).
    ps.setTimestamp(i++, new Timestamp(start.getTime()));
    ps.setTimestamp(i++, new Timestamp(end.getTime()));
    ps.setString(i++, Level.SEVERE.toString());
    if (lowestLevel.equals(flux.logging.Level.WARNING)) {
      ps.setString(i++, Level.WARNING.toString());
    }
    if (namespace != null) {
      ps.setString(i++, namespace);
    }
    if (loggerName != null) {
      ps.setString(i++, loggerName);
    }
    if (messageFilter != null) {
      // The index moves on only if a placeholder was actually used for the filter.
      if (setClobSearchString(ps, i, messageFilter)) {
        i++;
      }
    }
    if (engineName != null) {
      ps.setString(i++, engineName);
    }
    if (username != null) {
      ps.setString(i++, username);
    }
    if (groupname != null) {
      ps.setString(i++, groupname);
    }

    if (lastPk != -1) {
      ps.setLong(i++, lastPk);
    }

    ResultSet rs = ps.executeQuery();
    List rids = new LinkedList();
    while (rs.next()) {
      rids.add(new Long(rs.getLong(1)));
    }

    // Ids come back as Long values in row order.
    return rids.iterator();
  }

  public Iterator getNextNAuditTrails(Connection con, String namespace, Date start, Date end, Set eventNames,
      String messageFilter, String username, String groupname, long lastPk, int fetchSize) throws SQLException {

    // The transaction id is read by column name below, so both columns must stay in the select
    // list.
    String sql = new StringBuffer().append("SELECT ").append(tv.AUDIT_TRAIL_TABLE.pk).append(",").append(
        tv.AUDIT_TRAIL_TABLE.transactionId).append(" FROM ").append(tv.AUDIT_TRAIL_TABLE).append(" WHERE ")
        .toString();

    // date conditions
    sql = new StringBuffer().append(sql).append(tv.AUDIT_TRAIL_TABLE.creation).append(" >= ?").append(" AND ").append(
        tv.AUDIT_TRAIL_TABLE.creation).append(" < ?").toString();

    if (namespace != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.AUDIT_TRAIL_TABLE.namespace).append(" like ?")
          .append(getInternalEscapeClause()).toString();
    }
    if (messageFilter != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(
          getClobSearchString(tv.AUDIT_TRAIL_TABLE.message.toString(), messageFilter)).append(getInternalEscapeClause())
          .toString();
    }
    if (username != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.AUDIT_TRAIL_TABLE.user).append(" = ?").toString();
    }
    if (groupname != null) {
      sql = new StringBuffer().append(sql).append(" AND ").append(tv.AUDIT_TRAIL_TABLE.group).append(" = ?").toString();
    }

    // An empty set adds no clause, and the binding loop below then binds nothing. For three names
    // the clause is (event = ? OR event = ? OR event = ?), and any order of the set fills it.
    if (eventNames != null && eventNames.size() > 0) {
      sql = new StringBuffer().append(sql).append(" AND (").toString();
      for (int i = 0; i < eventNames.size(); i++) {
        sql = new StringBuffer().append(sql).append(tv.AUDIT_TRAIL_TABLE.event).append(" = ?").toString();
        if (i < (eventNames.size() - 1)) {
          sql = new StringBuffer().append(sql).append(" OR ").toString();
        }
      }
      sql = new StringBuffer().append(sql).append(")").toString();
    }

    String nextNAuditTrailsSql = getNextNSql(sql, lastPk, tv.AUDIT_TRAIL_TABLE.pk.toString(), fetchSize);

    PreparedStatement ps = con.prepareStatement(nextNAuditTrailsSql);
    int i = 1;
    ps.setTimestamp(i++, new Timestamp(start.getTime()));
    ps.setTimestamp(i++, new Timestamp(end.getTime()));
    if (namespace != null) {
      ps.setString(i++, namespace);
    }
    if (messageFilter != null) {
      if (setClobSearchString(ps, i, messageFilter)) {
        i++;
      }
    }
    if (username != null) {
      ps.setString(i++, username);
    }
    if (groupname != null) {
      ps.setString(i++, groupname);
    }

    if (eventNames != null) {
      for (Iterator it = eventNames.iterator(); it.hasNext();) {
        String name = (String) it.next();
        ps.setString(i++, name);
      }
    }

    if (lastPk != -1) {
      ps.setLong(i++, lastPk);
    }

    ResultSet rs = ps.executeQuery();
    // Keeps row order, and an id equal to an earlier one is not added a second time.
    Set rids = new LinkedHashSet();
    while (rs.next()) {
      long rid = rs.getLong(tv.AUDIT_TRAIL_TABLE.pk.toString());
      String transactionId = rs.getString(tv.AUDIT_TRAIL_TABLE.transactionId.toString());
      // The transaction id column must not be null. Rows marked "no txn" are keyed by pk alone;
      // the rest carry their transaction id too.
      if (transactionId.equals("no txn")) {
        rids.add(new AuditTrailPkId(rid));
      } else {
        rids.add(new AuditTrailTransactionId(transactionId, rid));
      }

    }
    return rids.iterator();
  }

  public Iterator getNextNActionHistories(Connection con, String flowChartName, Date start, Date end, long lastPk)
      throws SQLException {

    // A row matches if it entered, started or exited inside [start, end), or if it entered before
    // start and its exit time is at or after start or equals -1. The namespace is matched exactly
    // or as name$ followed by anything.
    String sql = new StringBuffer().append("SELECT ").append(tv.RUN_HISTORY_TABLE.pk).append(" FROM ").append(
        tv.RUN_HISTORY_TABLE).append(" WHERE ").append("(").append("(").append(tv.RUN_HISTORY_TABLE.enter_time).append(
        " >= ? AND ").append(tv.RUN_HISTORY_TABLE.enter_time).append(" < ? )").append(" OR ").append("(").append(
        tv.RUN_HISTORY_TABLE.start_time).append(" >= ? AND ").append(tv.RUN_HISTORY_TABLE.start_time).append(" < ? )")
        .append(" OR ").append("(").append(tv.RUN_HISTORY_TABLE.exit_time).append(" >= ? AND ").append(
            tv.RUN_HISTORY_TABLE.exit_time).append(" < ? ) ").append(" OR ").append("(").append(
            tv.RUN_HISTORY_TABLE.enter_time).append(" < ? AND (").append(tv.RUN_HISTORY_TABLE.exit_time).append(
            " >= ? OR ").append(tv.RUN_HISTORY_TABLE.exit_time).append(" = ? ))").append(") AND ").append(
            tv.RUN_HISTORY_TABLE.action_name).append(" IS NOT NULL AND (").append(tv.RUN_HISTORY_TABLE.namespace)
            .append(" = ? OR ").append(tv.RUN_HISTORY_TABLE.namespace).append(" LIKE ?)").toString();

    String finalSql = getNextNSql(sql, lastPk, tv.RUN_HISTORY_TABLE.pk.toString());

    PreparedStatement ps = con.prepareStatement(finalSql);
    int i = 1;
    // Times are stored as epoch milliseconds, so they are bound as longs. The nine values fill the
    // four time groups in order.
    ps.setLong(i++, start.getTime());
    ps.setLong(i++, end.getTime());
    ps.setLong(i++, start.getTime());
    ps.setLong(i++, end.getTime());
    ps.setLong(i++, start.getTime());
    ps.setLong(i++, end.getTime());
    ps.setLong(i++, start.getTime());
    ps.setLong(i++, start.getTime());
    // The -1 fills the exit_time = ? test of the last time group.
    ps.setLong(i++, -1);

    ps.setString(i++, flowChartName);
    // sub flow charts of the flow chart
    ps.setString(i++, new StringBuffer().append(flowChartName).append("$%").toString());

    if (lastPk != -1) {
      ps.setLong(i++, lastPk);
    }

    ResultSet rs = ps.executeQuery();
    Set rids = new LinkedHashSet();
    while (rs.next()) {
      long rid = rs.getLong(tv.RUN_HISTORY_TABLE.pk.toString());
      rids.add(new Long(rid));
    }

    return rids.iterator();
  }

  public Iterator getNextNHistories(Connection con, String flowChartName, String actionName, Date start, Date end,
      long lastPk) throws SQLException {

    // Build up the query based on what is provided to us. There are 4
    // basic possibilities
    boolean actionHistory = (actionName != null);
    // The time clause is added only when both start and end are given. With only one of them, no
    // time restriction is applied at all.
    boolean bounded = (start != null && end != null);
    String ns = flowChartName;

    String sql = new StringBuffer().append("SELECT ").append(tv.RUN_HISTORY_TABLE.pk).append(" FROM ").append(
        tv.RUN_HISTORY_TABLE).append(" WHERE ").toString();

    if (bounded) {
      // only set when the retrieval is time bounded
      sql = new StringBuffer().append(sql).append("(").toString();
      sql = new StringBuffer().append(sql).append("(").append(tv.RUN_HISTORY_TABLE.enter_time).append(" >= ? AND ")
          .append(tv.RUN_HISTORY_TABLE.enter_time).append(" < ? )").toString();
      sql = new StringBuffer().append(sql).append(" OR ").toString();
      sql = new StringBuffer().append(sql).append("(").append(tv.RUN_HISTORY_TABLE.start_time).append(" >= ? AND ")
          .append(tv.RUN_HISTORY_TABLE.start_time).append(" < ? )").toString();
      sql = new StringBuffer().append(sql).append(" OR ").toString();
      sql = new StringBuffer().append(sql).append("(").append(tv.RUN_HISTORY_TABLE.exit_time).append(" >= ? AND ")
          .append(tv.RUN_HISTORY_TABLE.exit_time).append(" < ? )").toString();
      sql = new StringBuffer().append(sql).append(" OR ").toString();
      sql = new StringBuffer().append(sql).append("(").append(tv.RUN_HISTORY_TABLE.enter_time).append(
          " < ? AND (").append(tv.RUN_HISTORY_TABLE.exit_time).append(" >= ? OR ").append(tv.RUN_HISTORY_TABLE.exit_time)
          .append(" = ? ))").toString();
      sql = new StringBuffer().append(sql).append(") AND ").toString();
    }

    // Action/Run discriminator and the flowchart the retrieval is for
    if (actionHistory) {
      sql = new StringBuffer().append(sql).append(tv.RUN_HISTORY_TABLE.action_name).append(" = ? AND ").append(
          tv.RUN_HISTORY_TABLE.namespace).append(" = ? ").toString();
    } else {
      sql = new StringBuffer().append(sql).append(tv.RUN_HISTORY_TABLE.action_name).append(" IS NULL AND ").append(
          tv.RUN_HISTORY_TABLE.namespace).toString();
      if (isDirectory(ns)) {
        sql = new StringBuffer().append(sql).append(" LIKE ?").toString();
        // For a directory the name is matched as a prefix: "x" becomes "x%".
        ns = new StringBuffer().append(ns).append("%").toString();
      } else if (isWildCardQuery(ns)) {
        sql = new StringBuffer().append(sql).append(" LIKE ?").toString();
      } else {
        sql = new StringBuffer().append(sql).append(" = ?").toString();
      }
    }

    String finalSql = getNextNSql(sql, lastPk, tv.RUN_HISTORY_TABLE.pk.toString());

    PreparedStatement ps = con.prepareStatement(finalSql);
    int i = 1;

    if (bounded) {
      ps.setLong(i++, start.getTime());
      ps.setLong(i++, end.getTime());
      ps.setLong(i++, start.getTime());
      ps.setLong(i++, end.getTime());
      ps.setLong(i++, start.getTime());
      ps.setLong(i++, end.getTime());
      ps.setLong(i++, start.getTime());
      ps.setLong(i++, start.getTime());
      // Same nine bindings, in the same order, as the time clause above.
      ps.setLong(i++, -1);
    }

    if (actionHistory) {
      ps.setString(i++, actionName);
      ps.setString(i++, flowChartName);
    } else {
      ps.setString(i++, ns);
    }

    if (lastPk != -1) {
      ps.setLong(i++, lastPk);
    }

    ResultSet rs = ps.executeQuery();
    Set rids = new LinkedHashSet();
    while (rs.next()) {
      long rid = rs.getLong(tv.RUN_HISTORY_TABLE.pk.toString());
      rids.add(new Long(rid));
    }

    return rids.iterator();
  }

  //
  // Security module
  //

  public String getUserDisplayName(String username, Connection con) throws SQLException {

    // Matched with LIKE, so % or _ in the username act as wildcards. Only the first row's display
    // name is returned; with no row the result is null.
    String sql = new StringBuffer().append("SELECT ").append(tv.USER_TABLE.displayName).append(" FROM ").append(
        tv.USER_TABLE).append(" WHERE ").append(tv.USER_TABLE.username).append(" LIKE ?").toString();

    PreparedStatement ps = con.prepareStatement(sql);
    ps.setString(1, username);
    ResultSet rs = ps.executeQuery();

    if (rs.next()) {
      return rs.getString(tv.USER_TABLE.displayName.toString());
    }

    return null;
  }

  public UserIterator getAllUsers(Connection con) throws SQLException {
    return new UserResultCollectionIterator(master, new UserRetrievalStrategyForAllUsers(this));
  }

  public UserIterator getUsersByPattern(Connection con, String pattern) throws SQLException {
    return new UserResultCollectionIterator(master, new UserRetrievalStrategyForPattern(this, pattern));
  }

  public GroupIterator getGroupsByPattern(Connection con, String pattern) throws SQLException {
    return new GroupCollectionIterator(master, new GroupRetrievalStrategy(this, pattern));
  }

  //
  // Util methods
  //

  protected ResultSet getFlowChartResultSet(Connection con, String name, String selectColumn) throws SQLException {
    String[] queryStringAndParam = buildQueryStringAndNameParameter(name, selectColumn);
    PreparedStatement ps = con.prepareStatement(queryStringAndParam[0]);
    // The built query must have exactly two placeholders: the name value first, then the boolean
    // bound as false.
    ps.setString(1, queryStringAndParam[1]);
    ps.setBoolean(2, false);
    return ps.executeQuery();
  }

  /**
   * Returns the SQL and the value for the namespace placeholder. The type values are not bound
   * here; the caller binds one per type, in the set's iteration order, before the namespace value.
   */
  protected String[] buildQueryStringAndNameParameterForRepository(String name, String selectCol, Set types) {
    String ns = name;
    String sql = new StringBuffer().append("SELECT ").append(selectCol).append(" FROM ").append(tv.REPOSITORY_TABLE)
        .append(" WHERE ").toString();

    // restrict to the given element types
    if (types != null) {
      // An empty set adds neither parentheses nor AND, leaving only the namespace condition.
      boolean paren = types.iterator().hasNext();
      if (paren) {
        sql = new StringBuffer().append(sql).append("(").toString();
      }
      for (Iterator i = types.iterator(); i.hasNext();) {
        i.next();
        sql = new StringBuffer().append(sql).append(tv.REPOSITORY_TABLE.type).append(" = ?").toString();
        if (i.hasNext()) {
          sql = new StringBuffer().append(sql).append(" OR ").toString();
        }
      }
      if (paren) {
        // No trailing space is needed here because the namespace step starts with one.
        sql = new StringBuffer().append(sql).append(") AND").toString();
      }
    }

    // namespace condition
    sql = new StringBuffer().append(sql).append(" ").append(tv.REPOSITORY_TABLE.namespace).toString();
    return buildNameParameter(name, sql, ns);
  }

  /**
   * Returns {sql, value}, where the value is ns, with % appended when name is a directory.
   */
  private final String[] buildNameParameter(String name, String sql, String ns) {
    if (isDirectory(name)) {
      sql = new StringBuffer().append(sql).append(" LIKE ? ").toString();
      ns = new StringBuffer().append(ns).append("%").toString();
    } else if (isWildCardQuery(name)) {
      sql = new StringBuffer().append(sql).append(" LIKE ? ").toString();
    } else {
      sql = new StringBuffer().append(sql).append(" = ? ").toString();
    }
    return new String[] { sql, ns };
  }

}
