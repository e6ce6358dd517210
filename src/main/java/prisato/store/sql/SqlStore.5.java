package prisato.store.sql;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartIterator;
import flux.SubState;
import flux.logging.Logger;
import flux.repository.RepositoryAdministrator;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryElementType;
import flux.repository.RepositoryIterator;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.StringUtil;
import prisato.Util;
import prisato.logging.audittrail.AuditTrailPkId;
import prisato.logging.audittrail.AuditTrailTransactionId;
import prisato.repository.RepositoryIteratorImpl;
import prisato.repository.commands.GetRepositoryIterator;
import prisato.store.FlowChartResultCollectionIterator;
import prisato.store.RepositoryRetrievalStrategy;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SqlStore {

  protected Master master;
  private final DatabaseInfo dbInfo;
  protected final TableValidator tv;

  /**
   * Holds the pk and state of one ready row, read before the row is reset so the reset can decide
   * its new state from the old one.
   */
  private static class FailOverInfo {
    public final long pk;
    public final String state;

    public FailOverInfo(long pk, String state) {
      this.pk = pk;
      this.state = state;
    }
  }

  /**
   * Returns true only when exactly one ready row had that pk; zero rows, or more than one, gives
   * false.
   */
  public boolean updateFlowContextInReady(Connection con, long readyPk, long flowContextId, Logger log) throws SQLException {
    PreparedStatement updatePs = con.prepareStatement(
        new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
            .append(" SET ").append(tv.READY_TABLE.flowContext).append(" = ?").append(" WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ?")
            .toString());
    updatePs.setLong(1, flowContextId);
    updatePs.setLong(2, readyPk);
    return updatePs.executeUpdate() == 1;
  }


  /**
   * Returns whether the flow context of the job at readyPk should now be removed. A job with no
   * caller gives true only when it is not itself a caller of other entries.
   */
  public boolean updateCallStackAndReadyEntry(Connection con, long readyPk, Logger log) throws SQLException {

    boolean removeFlowContext = false;
    //look up this job in the call stack
    Long callerPk = tv.CALLSTACK_TABLE.getCallerPk(con, readyPk, log);

    if (callerPk != null) {

      //remove this entry from the call stack, remembering whether it was primary
      //if the caller has no other entries in the stack, set the caller entry in ready to PARENTING_FINISHED
      boolean isPrimary = tv.CALLSTACK_TABLE.isPrimary(con, readyPk, log);
      tv.CALLSTACK_TABLE.remove(con, readyPk, log);
      // Checked after the remove, so the entry just removed no longer counts toward the caller.
      if (!tv.CALLSTACK_TABLE.isInStackAsCaller(con, callerPk, log)) {
        updateReadyTableState(con, callerPk, SubState.PARENTING_FINISHED.toString(), log);
      } else {
        //the caller still has other entries in the stack, so remove the variables of the caller's flow context
        Number flowContextPk = getFlowContextFromReady(con, callerPk, log, false);
        removeFlowContextVariables(con, flowContextPk.longValue(), log);
      }
      //if this job has been removed already, we must get rid of our variables
      //otherwise, if this WAS primary, we wouldn't want to delete the
      //flowContext variables because the other threads need it even if they
      //were primarily started by the current thread
      if (!isJobInReadyTable(con, callerPk, log) || !isPrimary) {
        removeFlowContext = true;
      }
    } else {
      if (!tv.CALLSTACK_TABLE.isInStackAsCaller(con, readyPk, log)) {
        removeFlowContext = true;
      }
    }
    return removeFlowContext;

  }

  /**
   * Resets ready rows left FIRING with a seal still set. The text from getUpdateText ends the
   * query.
   */
  public void initialSweep(Connection con, Logger log) throws SQLException {
    PreparedStatement ps =
        con.prepareStatement(
            new StringBuffer().append(makeHeartbeatSelect()).append(" WHERE ").append(tv.READY_TABLE.seal).append(" IS NOT NULL AND ")
                .append(tv.READY_TABLE.state).append("= ?").append(getUpdateText()).toString()
        );
    ps.setString(1, SubState.FIRING.toString());
    resetReadyTable(con, ps.executeQuery());
  }

  public String makeHeartbeatSelect() {
    return new StringBuffer().append("SELECT ").append(((Table) tv.READY_TABLE).pk.fqColumnName()).append(", ")
        .append(tv.READY_TABLE.state.fqColumnName()).append(" FROM ").append(tv.READY_TABLE).toString();
  }

  /**
   * Every row is collected first, so the updates run only after the result set has been read
   * through.
   */
  protected void resetReadyTable(Connection con, ResultSet rs) throws SQLException {
    List infos = new LinkedList();
    while (rs.next()) {
      infos.add(new FailOverInfo(rs.getLong(1), rs.getString(2)));
    }

    for (Iterator it = infos.iterator(); it.hasNext();) {
      PreparedStatement update =
          con.prepareStatement(
              new StringBuffer().append("UPDATE ").append(tv.READY_TABLE).append(getRowLockingText())
                  .append(" SET ").append(tv.READY_TABLE.heartbeat).append(" = ?, ")
                  .append(tv.READY_TABLE.state).append(" = ?, ").append(tv.READY_TABLE.seal).append(" = ?, ").append(tv.READY_TABLE.instance).append(" = ?")
                  .append(" WHERE ").append(((Table) tv.READY_TABLE).pk).append(" = ?")
                  .toString()
          );
      FailOverInfo info = (FailOverInfo) it.next();
      // Each row gets heartbeat 0, seal and instance NULL, and a new state. FINISHED rows keep
      // FINISHED; any other state becomes WAITING.
      update.setLong(1, 0);
      //entries that already finished stay finished
      if (info.state.equals(SubState.FINISHED.toString())) {
        update.setString(2, SubState.FINISHED.toString());
      } else {
        update.setString(2, SubState.WAITING.toString());
      }
      // The NULL type comes from the database mapping of BIGINT, not raw Types.BIGINT.
      update.setNull(3, dbInfo.getMappedSqlType(Types.BIGINT));
      update.setNull(4, dbInfo.getMappedSqlType(Types.BIGINT));
      update.setLong(5, info.pk);
      update.executeUpdate();
    }
  }

  public Map getFlowChartsPkAndName(Connection con, String nameSpace, Logger log) throws SQLException {
    // Keys are the flow chart pks as Long; values are the names.
    ResultSet rs = getFlowChartResultSet(con, nameSpace, new StringBuffer().append(tv.FLOW_CHART_TABLE_PK).append(", ").append(tv.FLOW_CHART_TABLE_NAME).toString());
    Map result = new HashMap();
    while (rs.next()) {
      result.put(new Long(rs.getLong(1)), rs.getString(2));
    }
    return result;
  }

  /**
   * Returns the pk of the first row with that exact name, or null when there is none.
   */
  public Long getFlowChartPk(Connection con, String name) throws SQLException {
    Long retVal = null;
    PreparedStatement ps = con.prepareStatement(
        new StringBuffer().append("SELECT ").append(tv.FLOW_CHART_TABLE_PK).append(" FROM ").append(tv.FLOW_CHART_TABLE).append(" WHERE ").append(tv.FLOW_CHART_TABLE_NAME).append(" = ?")
            .toString());
    ps.setString(1, name);
    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      retVal = new Long(rs.getLong(1));
    }
    return retVal;
  }

  public abstract Iterator getNextNFlowChartsByNamespace(Connection con, String namespace, String startingFlowChartName) throws SQLException;

  public abstract Iterator getNextNUsers(Connection con, String startingUsername) throws SQLException;

  // ----- Repository databases stuff -----------------------------------------


  public RepositoryIterator getRepositoryIterator(Connection con, String flowChartName, Set elementTypes) throws SQLException {
    return new RepositoryIteratorImpl(master, new RepositoryRetrievalStrategy(this, flowChartName, elementTypes));
  }


  /**
   * A lastPk of -1 means the first page; any other value is bound as one more parameter.
   */
  public Iterator getNextNRepositories(Connection con, String namespace, Set elementTypes, long lastPk) throws SQLException {
    String[] base = buildQueryStringAndNameParameterForRepository(namespace, tv.REPOSITORY_TABLE.pk.toString(), elementTypes);
    String sql = getNextNSql(base[0], lastPk, tv.REPOSITORY_TABLE.pk.toString());
    PreparedStatement ps = con.prepareStatement(sql);
    // Binding order must match the placeholders in the built SQL: one int per element type in the
    // set's iteration order, then the name value, then lastPk.
    int i = 1;
    if (elementTypes != null) {
      for (final Iterator iterator = elementTypes.iterator(); iterator.hasNext();) {
        RepositoryElementType elementType =
            (RepositoryElementType) iterator.next();
        ps.setInt(i, Util.convertRepositoryElementTypeToInt(elementType));
        i++;
      }
    }
    ps.setString(i++, base[1]);
    if (lastPk != -1)
      ps.setLong(i, lastPk);
    final ResultSet rs = ps.executeQuery();
    final List list = new LinkedList();
    while (rs.next()) {
      list.add(new Long(rs.getLong(1)));
    }
    ps.close();
    return list.iterator();

  }

  public long removeFlowChartFromRepository(final Connection con, final String namespace, final Logger log) throws SQLException {
    String searchStr;
    searchStr = namespace;
    String sql = new StringBuffer().append("DELETE FROM ").append(tv.REPOSITORY_TABLE).append(getRowLockingText()).append(" WHERE ").append(tv.REPOSITORY_TABLE.namespace)
        .toString();
    String[] base = buildNameParameter(namespace, sql, searchStr);
    PreparedStatement ps = con.prepareStatement(base[0]);
    ps.setString(1, base[1]);
    // Returns the number of repository rows deleted.
    return ps.executeUpdate();
  }

  public long copyFlowChartInRepository(final Connection con, final String originalSourceNamespace, final String originalDestinationNamespace,
                                        final Logger log) throws SQLException, EngineException, RemoteException {
    /**
     * iterate through the list of namespaces to be copied
     */
    final GetRepositoryIterator getRepositoryIteratorImpl = new GetRepositoryIterator(master, originalSourceNamespace, null);
    getRepositoryIteratorImpl.runWithSecurityChecks();
    final RepositoryIterator ri = (RepositoryIterator) getRepositoryIteratorImpl.getCommandResult();
    long count = 0;
    // All sources are read and renamed before any put, so the puts run only after the iterator is
    // used up. Puts follow HashMap order, not source order.
    final Map repositoryFlowChartMap = new HashMap();
    final RepositoryAdministrator repositoryAdministrator = master.getEngine().getRepositoryAdministrator();
    /**
     * put flowcharts to copy in the map
     */
    while (ri.hasNext()) {
      final RepositoryElement sourceRepositoryFlowChart = ri.next();
      FlowChart sourceFlowChart = (FlowChart) sourceRepositoryFlowChart.get();
      final String sourceFlowChartName = sourceFlowChart.getName();
      String destinationFlowChartName = null;
      // A destination ending in "/" is a folder: the last segment of the source name is appended,
      // e.g. "/a/b/job" into "/x/" gives "/x/job". Otherwise every source gets the destination
      // name itself.
      if (originalDestinationNamespace.endsWith("/")) {
        destinationFlowChartName = new StringBuffer().append(originalDestinationNamespace).append(sourceFlowChartName.substring(sourceFlowChartName.lastIndexOf("/") + 1,
                                                                                                                               sourceFlowChartName.length())).toString();
      } else {
        destinationFlowChartName = originalDestinationNamespace;
      }
      sourceFlowChart.setName(destinationFlowChartName);
      repositoryFlowChartMap.put(sourceRepositoryFlowChart, sourceFlowChart);
    }

    for (final Iterator iterator = repositoryFlowChartMap.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      final RepositoryElement repositoryFlowChart = (RepositoryElement) entry.getKey();
      final FlowChart flowChart = (FlowChart) entry.getValue();
      // Written with overwrite true, so an existing element of that name is replaced. The count is
      // the number of puts.
      repositoryAdministrator.put(flowChart, repositoryFlowChart.getDescription(), true);
      count++;
    }
    return count;
  }

  public long renameFlowChartInRepository(final Connection con, final String sourceNamespace, final String destinationNamespace, final Logger log) throws SQLException {
    String sql = null;
    final String updateSql = new StringBuffer().append("UPDATE ").append(tv.REPOSITORY_TABLE).append(getRowLockingText()).append(" SET ").append(tv.REPOSITORY_TABLE.namespace).append(" = ?, ")
        .append(tv.REPOSITORY_TABLE.last_modified).append(" = ? WHERE ").append(tv.REPOSITORY_TABLE.namespace).append(" = ?").toString();
    PreparedStatement ps = null;
    /**
     * if not a / based namespace
     */
    if (!(sourceNamespace.endsWith("/") || destinationNamespace.endsWith("/"))) {
      ps = con.prepareStatement(updateSql);
      ps.setString(1, destinationNamespace);
      ps.setTimestamp(2, new Timestamp(new Date().getTime()));
      ps.setString(3, sourceNamespace);
      return ps.executeUpdate();
    } else {
      sql = new StringBuffer().append("SELECT ").append(tv.REPOSITORY_TABLE.namespace).append(" FROM ").append(tv.REPOSITORY_TABLE).append(" WHERE ").append(tv.REPOSITORY_TABLE.namespace)
          .append(" LIKE ?").toString();


      ps = con.prepareStatement(sql);
      boolean sourceDirectory = false;
      if (sourceNamespace.endsWith("/")) {
        // A folder source matches everything under it through LIKE, nested paths too.
        ps.setString(1, new StringBuffer().append(sourceNamespace).append("%").toString());
        sourceDirectory = true;
      } else
        ps.setString(1, sourceNamespace);
      final ResultSet rs = ps.executeQuery();
      final DatabaseScript ds = new DatabaseScript();
      while (rs.next()) {
        final String namespace = rs.getString(1);
        String flowChartName = null;
        // For a folder source the remainder after the prefix is kept, e.g. "/a/b/job" from "/a/"
        // to "/x/" gives "/x/b/job". Otherwise only the last segment is kept. The destination is
        // joined as given, with no "/" added.
        if (sourceDirectory)
          flowChartName = namespace.substring(sourceNamespace.length(), namespace.length());
        else
          flowChartName = namespace.substring(namespace.lastIndexOf("/") + 1, namespace.length());
        Statement statement = new Statement(getDatabaseInfo(), updateSql);
        statement.setString(1, new StringBuffer().append(destinationNamespace).append(flowChartName).toString());
        statement.setTimestamp(2, new Timestamp(new Date().getTime()));
        statement.setString(3, namespace);
        // The updates are queued and run after the select is closed; the result is the sum of
        // their update counts.
        ds.add(statement);
      }
      ps.close();
      return (ds.executeReturnSum(con));
    }
  }

  /**
   * True lets the database generate the repository pk. A subclass returning false must also
   * override getAutoIncrementPk, since the version here always throws.
   */
  protected boolean skipAutoIncrementColumn() {
    return true;
  }

  protected long getAutoIncrementPk(Connection con, Table table) throws SQLException {
    throw new SQLException(ErrorMessages.makeShouldNotOccurError());
  }

  public void putFlowChartInRepository(final Connection con, final String name, final String flowChartXml, final String description, final RepositoryElementType type, final Long ownerPk, final Logger log, final boolean overwrite) throws SQLException {
    // Number of repository rows with this name.
    final Long size = new Long(getTableValidator().REPOSITORY_TABLE.size(con, name));
    if (!overwrite) {
      if (size.longValue() != 0) {
        // Without overwrite an existing name fails, with no message.
        throw new SQLException();
      } else
        insertFlowChartIntoRepository(con, skipAutoIncrementColumn(), name, flowChartXml, description, ownerPk, type);
    } else {
      if (size > 0) {
        updateFlowChartInRepository(con, flowChartXml, description, ownerPk, type, name);
      } else {
        // No row to overwrite, so this falls through to the plain insert path.
        putFlowChartInRepository(con, name, flowChartXml, description, type, ownerPk, log, false);
      }
    }
  }


  protected void updateFlowChartInRepository(Connection con, String flowChartXml, String description, Long ownerPk, RepositoryElementType type, String name) throws SQLException {
    final PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ").append(tv.REPOSITORY_TABLE).append(getRowLockingText())
                                                          .append(" SET ").append(tv.REPOSITORY_TABLE.content.toString()).append(" = ?, ")
                                                          .append(tv.REPOSITORY_TABLE.description.toString()).append(" = ?, ")
                                                          .append(tv.REPOSITORY_TABLE.owner.toString()).append(" = ?, ")
                                                          .append(tv.REPOSITORY_TABLE.last_modified.toString()).append(" = ?, ")
                                                          .append(tv.REPOSITORY_TABLE.type.toString()).append(" = ?")
                                                          .append(" WHERE ").append(tv.REPOSITORY_TABLE.namespace.toString()).append(" = ?")
                                                          .toString());
    int counter = 1;
    ps.setString(counter++, flowChartXml);
    ps.setString(counter++, description);
    // A missing owner is stored as NULL.
    if (ownerPk != null)
      ps.setLong(counter++, ownerPk.longValue());
    else {
      ps.setNull(counter++, Types.BIGINT);
    }
    ps.setTimestamp(counter++, new Timestamp(new Date().getTime()));
    ps.setInt(counter++, Util.convertRepositoryElementTypeToInt(type));
    // where condition
    ps.setString(counter++, name);
    ps.executeUpdate();
  }

  private final void insertFlowChartIntoRepository(final Connection con, final boolean skip, final String name, final String flowChartXml, final String description, final Long ownerPk, final RepositoryElementType type) throws SQLException {
    final PreparedStatement ps = con.prepareStatement(tv.REPOSITORY_TABLE.makeInsertIntoTableSqlCheckingForAutoIncrement(skip));
    int counter = 1;
    // Parameter order must match the column order of the generated insert: pk only when not
    // skipped, then name, content, description, owner, two timestamps set to now, and type.
    if (!skip) {
      ps.setLong(counter++, getAutoIncrementPk(con, tv.REPOSITORY_TABLE));
    }
    ps.setString(counter++, name);
    ps.setString(counter++, flowChartXml);
    ps.setString(counter++, description);
    ps.setObject(counter++, ownerPk, Types.BIGINT);
    ps.setTimestamp(counter++, new Timestamp(new Date().getTime()));
    ps.setTimestamp(counter++, new Timestamp(new Date().getTime()));
    ps.setInt(counter++, Util.convertRepositoryElementTypeToInt(type));
    ps.executeUpdate();
  }

  public String buildInternalSqlForGetNextNUsers() {
    // Selects all columns, ordered by username ascending.
    return new StringBuffer().append("SELECT * FROM ").append(tv.USER_TABLE).append(" ORDER BY ").append(tv.USER_TABLE.username).append(" ASC").toString();
  }

  public abstract Iterator getNextNUsersByPattern(Connection con, String pattern, String startingUsername) throws SQLException;

  public abstract String getNextNGroupsByPatternSql(String startingGroupName);

  public Iterator getNextNGroupsByPattern(Connection con, String pattern, String startingGroupName) throws SQLException {
    final PreparedStatement ps = con.prepareStatement(getNextNGroupsByPatternSql(startingGroupName));
    ps.setString(1, pattern);
    // The SQL for a non-empty starting group carries a second placeholder; a null or empty one
    // must not.
    if (!StringUtil.isNullOrEmpty(startingGroupName)) {
      ps.setString(2, startingGroupName);
    }
    final ResultSet rs = ps.executeQuery();
    final List list = new LinkedList();
    while (rs.next()) {
      list.add(new Long(rs.getLong(1)));
    }
    ps.close();
    return list.iterator();
  }

  /**
   * Like getFlowChartPk, but only rows flagged as templates match.
   */
  public Long getTemplatePk(Connection con, String name, Logger log) throws SQLException {
    Long retVal = null;
    PreparedStatement ps = con.prepareStatement(
        new StringBuffer().append("SELECT ").append(tv.FLOW_CHART_TABLE_PK).append(" FROM ").append(tv.FLOW_CHART_TABLE)
            .append(" WHERE ").append(tv.FLOW_CHART_TABLE_NAME).append(" = ?")
            .append(" AND ")
            .append(tv.FLOW_CHART_TABLE_IS_TEMPLATE).append(" = ?")
            .toString());
    ps.setString(1, name);
    ps.setBoolean(2, true);
    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      retVal = new Long(rs.getLong(1));
    }
    return retVal;
  }


  protected Iterator getNRowsFromResultSet(long startingRow, long startingPk, ResultSet rs) throws SQLException {
    advanceResultSetToLastRowSeen(startingRow, startingPk, rs);
    final List list = new LinkedList();
    // Pages hold at most 20 pks. rs.next() runs before the count test, so one row past the page is
    // read and dropped; the result set is not meant to be reused.
    for (int count = 0; rs.next() && count < 20; count++) {
      list.add(new Long(rs.getLong(1)));
    }
    return list.iterator();
  }


  protected Iterator getNAuditTrailRowsFromResultSet(long startingRow, long startingPk, ResultSet rs) throws SQLException {
    advanceResultSetToLastRowSeen(startingRow, startingPk, rs);
    final Set set = new LinkedHashSet();
    int count = 0;
    // The 20 counts rows, not entries. Rows sharing a transaction id may collapse in the set, so a
    // page can hold fewer than 20.
    while (rs.next() && count < 20) {
      count++;
      long pk = rs.getLong(tv.AUDIT_TRAIL_TABLE.pk.toString());
      String transactionId =
          rs.getString(tv.AUDIT_TRAIL_TABLE.transactionId.toString());
      // Rows whose id is "no txn" are keyed by pk alone; others by transaction id and pk.
      if (transactionId.equals("no txn"))
        set.add(new AuditTrailPkId(pk));
      else
        set.add(new AuditTrailTransactionId(transactionId, pk));
    }
    return set.iterator();
  }


  protected Iterator getNHistoryRowsFromResultSet(long startingRow, long startingPk, ResultSet rs) throws SQLException {
    advanceResultSetToLastRowSeen(startingRow, startingPk, rs);
    final Set set = new LinkedHashSet();
    int count = 0;
    while (rs.next() && count < 20) {
      count++;
      long pk = rs.getLong(tv.RUN_HISTORY_TABLE.pk.toString());
      set.add(new Long(pk));
    }
    return set.iterator();
  }

  /**
   * The cursor stops on a row that the caller's first rs.next() then moves past. With a pk, rows
   * are skipped up to and including the first one whose pk is at least startingPk, which needs
   * ascending pk order. Without one, startingRow rows are skipped, e.g. 3 consumes rows 1 to 3 and
   * the page starts at row 4.
   */
  private final void advanceResultSetToLastRowSeen(long startingRow, long startingPk, ResultSet rs) throws SQLException {
    if (startingRow == 0 && startingPk == -1) {
      //do nothing as the result set is at the beginning
      return;
    } else if (startingPk != -1) {
      //advance until we get to the pk we will return
      long pk;
      while (rs.next()) {
        pk = rs.getLong(1);
        if (pk >= startingPk)
          return;
      }
    } else {
      //advance result set the appropriate rows
      int count = 1;
      while (rs.next() && count < startingRow) {
        count++;
      }
    }
  }

  protected Iterator getNRowsFromResultSet(long startingRow, String startingName, ResultSet rs) throws SQLException {
    advanceResultSetToLastRowSeen(startingRow, startingName, rs);
    final List list = new LinkedList();
    for (int count = 0; rs.next() && count < 20; count++) {
      list.add(new Long(rs.getLong(1)));
    }
    return list.iterator();
  }

  /**
   * Same rules as the pk version, but column 2 is compared as a name with String.compareTo. The
   * rows must be sorted in that same order.
   */
  private final void advanceResultSetToLastRowSeen(long startingRow, String name, ResultSet rs) throws SQLException {
    if (startingRow == 0 && StringUtil.isNullOrEmpty(name)) {
      //do nothing as the result set is at the beginning
      return;
    } else if (!StringUtil.isNullOrEmpty(name)) {
      //advance until we get to the name string we will return
      String rsName;
      while (rs.next()) {
        rsName = rs.getString(2);
        if (rsName.compareTo(name) >= 0)
          return;
      }
    } else {
      int count = 1;
      while (rs.next() && count < startingRow) {
        count++;
      }
    }
  }

  public FlowChartIterator getFlowChartResultByName(Connection con, String namespace) throws SQLException {
    return new FlowChartResultCollectionIterator(master, new NamespaceRetrievalStrategy(this, namespace));
  }

}
