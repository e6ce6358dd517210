/*
 * Describes one database table as an ordered list of Column objects plus unique-column names, and
 * builds SQL from that description. It produces INSERT and CREATE TABLE text, deletes either
 * returned as Statement objects or run directly, row counts and an existence check. The name used
 * in SQL is the upper-cased prefix followed by the name as mapped by DatabaseInfo. create looks
 * the table up in database metadata, validates its columns when found, and otherwise issues CREATE
 * TABLE and checks again. Subclasses add columns through makeColumn and makeUnique, so generated
 * column lists follow the order of those calls, after the optional PK column.
 */
package prisato.store.sql;

import flux.logging.Level;
import flux.logging.Logger;

import prisato.Attribute;
import prisato.ErrorMessages;
import prisato.logging.messages.SystemMessages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class Table {

  public static final long TIME_NOT_SET = -1L;
  
  /**
   * Insertion order here fixes the column order of generated INSERT and CREATE TABLE text.
   */
  private List columns = new LinkedList();

  public DatabaseInfo dbInfo;

  /**
   * Upper-cased prefix plus mapped name, used in all generated SQL; name holds the mapped name
   * alone and defaultName the name before mapping.
   */
  private final String tableNameInDatabase;
  private final String name;
  private final String defaultName;
  private List uniqueColumns = new LinkedList();
  
  public final Column pk;

  final String getDefaultName() {
    return defaultName;
  }

  public Iterator getColumns() {
    return columns.iterator();
  }

  public String getName() {
    return tableNameInDatabase;
  }

  public String getMappedNameWithoutPrefix() {
    return name;
  }

  public String makeInsertIntoTableSql() {
    return makeInsertIntoTableSqlCheckingForAutoIncrement(false);
  }

  /**
   * One ? is written per column kept. Example: columns PK, A and B in table P_T with isAuto true
   * give "INSERT INTO P_T (A, B) VALUES (?, ?)"; with isAuto false, PK is listed too.
   */
  public String makeInsertIntoTableSqlCheckingForAutoIncrement(boolean isAuto) {
    StringBuffer result = new StringBuffer();
    result.append(new StringBuffer("INSERT INTO ").append(tableNameInDatabase).toString());
    Iterator iter = columns.iterator();
    boolean first = true;
    StringBuffer questionMark = new StringBuffer();
    questionMark.append("(");
    result.append(" (");
    while (iter.hasNext()) {
      Column column = (Column) iter.next();
      // with an auto increment column, the PK column is left out
      if (isAuto && (column.toString().equalsIgnoreCase("PK"))) {
        continue;
      }
      if (first) {
        first = false;
        result.append(column);
        questionMark.append("?");
      } else {
        result.append(new StringBuffer(", ").append(column).toString());
        questionMark.append(", ?");
      }
    }
    result.append(")");
    questionMark.append(")");
    result.append(new StringBuffer(" VALUES ").append(questionMark.toString()).toString());
    return result.toString();
  }

  public String toString() {
    return tableNameInDatabase;
  }

  /**
   * Checks that the column names from the database match the 
   * column names specified for creation of the table.
   */
  public boolean validateColumnNames(SortedSet columnNames) {
    // Compared as sets, so order is ignored but each column's text must equal a database name
    // exactly.
    SortedSet compare = new TreeSet();
    Iterator iter = columns.iterator();
    while (iter.hasNext()) {
      String name = iter.next().toString();
      compare.add(name);
    }
    return compare.equals(columnNames);
  }

  /**
   * Each pass reads column metadata for the upper-cased table name under the given schema pattern.
   * Found columns must match this table's, or an SQLException is thrown. If none are found, CREATE
   * TABLE runs and the loop checks again. Failures while count is 0 to 4 loop again, so the sixth
   * failure is logged at WARNING and rethrown as a creation error.
   */
  void create(Connection con, String databaseSchemaPattern, Logger log) throws SQLException {
    ResultSet rs = null;
    try {
      int count = 0;
      while (true) {
        // create the table if it doesn't exist, then loop again to check that it does.
        rs = con.getMetaData().getColumns(null, databaseSchemaPattern, getName().toUpperCase(), null);
        if (rs.next()) {
          SortedSet columnNames = new java.util.TreeSet();
          do {
            String columnName = rs.getString("COLUMN_NAME");
            columnNames.add(columnName);
          } while (rs.next());
          if (! validateColumnNames(columnNames)) {
            // if the column names don't match, throw an error
            throw new SQLException(ErrorMessages.makeTableValidateError(getName()));
          }
          return;
        }
        String sql = generateTableCreationStatement();
        if (sql == null) {
          return;
        }
        try {
          log.finest(SystemMessages.creatingTable(getName(), sql));
          PreparedStatement stmt = con.prepareStatement(sql);
          stmt.executeUpdate();
          // loop on to check
        } catch (SQLException e) {
          // retry a few times before giving up
          if (count < 5) {
            count++;
            continue;
          }
          log.log(Level.WARNING, e);
          throw new SQLException(ErrorMessages.makeTableCreateError(getName(), sql));
        }
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
  }

  /**
   * Example: columns PK and A plus unique column A give "CREATE TABLE P_T (<PK definition>, <A
   * definition>, UNIQUE(A))", each definition from Column.getColumn for this dbInfo.
   */
  private final String generateTableCreationStatement() {
    StringBuffer result = new StringBuffer();
    result.append(new StringBuffer().append("CREATE TABLE ").append(tableNameInDatabase).append(" (").toString());
    Iterator iter = columns.iterator();
    while (iter.hasNext()) {
      Column column = (Column) iter.next();
      result.append(column.getColumn(dbInfo));
      if (iter.hasNext()) {
        result.append(", ");
      }
    }
    Iterator iter1 = uniqueColumns.iterator();
    while (iter1.hasNext()) {
      result.append(new StringBuffer().append(", UNIQUE(").append(iter1.next()).append(")").toString());
    }
    result.append(")");
    return result.toString();
  }
  public long delete(Connection con, long pk, SqlStore store) throws SQLException {
    return getDeleteStatement(pk).execute(con);
  }
  /**
   * The key is bound as a long at index 1; one '=' and one long is the shape
   * Statement.isConsolidatable accepts.
   */
  public Statement getDeleteStatement(long pk) {
    Statement s = new Statement(dbInfo, new StringBuffer().append("DELETE FROM ").append(toString()).append(" WHERE ").append(this.pk).append(" = ?").toString());
    s.setLong(1, pk);
    return s;
  }

  public long clear(Connection con) throws SQLException {
    return getClearStatement().execute(con);
  }

  /**
   * Deletes every row, with no parameters and no expected row count.
   */
  public Statement getClearStatement() {
    return new Statement(dbInfo, new StringBuffer("DELETE FROM ").append(toString()).toString());
  }

  /**
   * COUNT over the pk column counts rows with a non-null key; 0 if the query yields no row.
   */
  public int size(Connection con) throws SQLException {
    PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT COUNT(").append(pk).append(") FROM ").append(toString()).toString());
    ResultSet rs = ps.executeQuery();
    int returnSize = 0;
    if (rs.next()) {
      returnSize = rs.getInt(1);
    }
    ps.close();
    return returnSize;    
  }

  protected final Column makeColumn(DatabaseInfo dbInfo, String columnName, int sqlType, Attribute[] attributes, Logger log) {
    Column c = new Column(dbInfo, this, columnName, sqlType, attributes, log);
    columns.add(c);
    return c;
  }

  protected final void makeUnique(DatabaseInfo dbInfo, String columnName) {
    uniqueColumns.add(columnName.toUpperCase());
  }

  /**
   * The key is bound with setObject using dbInfo's mapping of the given java.sql.Types code.
   */
  protected long delete(Connection con, Column column, Object key, int type) throws SQLException {
    PreparedStatement ps = con.prepareStatement(new StringBuffer().append("DELETE FROM ").append(toString()).append(" WHERE ").append(column).append(" = ?").toString());
    ps.setObject(1, key, dbInfo.getMappedSqlType(type));
    return ps.executeUpdate();
  }
  
  public long size(Connection con, Column column, long valueOfColumn) throws SQLException {
    PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT COUNT(").append(column).append(") FROM ").append(toString()).append(" WHERE ").append(column).append(" =?").toString());
    ps.setLong(1, valueOfColumn);
    ResultSet rs = ps.executeQuery();
    long returnSize = 0;
    if (rs.next()) {
      returnSize = rs.getLong(1);
    }
    ps.close();
    return returnSize;    
  }
  
  /**
   * A null value switches to IS NULL and binds nothing, since "= NULL" matches no row in SQL.
   * Example: null gives "SELECT COUNT(*) FROM T WHERE C IS NULL".
   */
  public long size(Connection con, Column column, Long valueOfColumn) throws SQLException {
    String sql = new StringBuffer().append("SELECT COUNT(*) FROM ").append(toString()).append(" WHERE ").append(column).toString();
    if (valueOfColumn == null) {
      sql = new StringBuffer().append(sql).append(" IS NULL").toString();
    } else {
      sql = new StringBuffer().append(sql).append(" = ?").toString();
    }
    PreparedStatement ps = con.prepareStatement(sql);
    if (valueOfColumn != null) {
      ps.setLong(1, valueOfColumn.longValue());
    }
    ResultSet rs = ps.executeQuery();
    long returnSize = 0;
    if (rs.next()) {
      returnSize = rs.getLong(1);
    }
    ps.close();
    return returnSize;    
  }
  
  /**
   * True when at least one row has the column equal to name.
   */
  public boolean exists(Connection con, Column column, String name) throws SQLException {
    boolean retVal = false; 
    PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT * FROM ").append(toString()).append(" WHERE ").append(column).append(" = ?").toString());
    ps.setString(1, name);
    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      retVal = true;
    }
    return retVal;
  }
  
  protected long delete(Connection con, Column column, long value) throws SQLException {
    return getDeleteStatement(column, value).execute(con);
  }
  
  protected Statement getDeleteStatement(Column column, long value) {
    Statement s = new Statement(dbInfo, new StringBuffer().append("DELETE FROM ").append(this).append(" WHERE ").append(column).append(" = ?").toString());
    s.setLong(1, value);
    return s;
  }

  /**
   * Null is bound as a typed SQL NULL using the mapped VARCHAR type.
   */
  protected void setPossibleNull(PreparedStatement ps, int index, String value) throws SQLException {
    if (value == null) {
      ps.setNull(index, dbInfo.getMappedSqlType(java.sql.Types.VARCHAR));
    } else {
      ps.setString(index, value);
    }
  }

  /**
   * With createPkColumn, a BIGINT PK column with TableValidator.NOT_NULL_PRIMARY_KEY attributes is
   * added first, so it leads every generated column list. Without it pk is null, and methods that
   * put pk into SQL need a table built with a key column.
   */
  public Table(DatabaseInfo dbInfo, String name, String prefix, Logger log, boolean createPkColumn) {
    this.dbInfo = dbInfo;
    this.defaultName = name;
    this.name = dbInfo.getMappedTableName(name);
    this.tableNameInDatabase = new StringBuffer().append(prefix.toUpperCase()).append(this.name).toString();

    if (name != tableNameInDatabase) {
      log.finest(SystemMessages.remappingTableName(name, tableNameInDatabase));
    }
    if (createPkColumn) {
      pk = new Column(dbInfo, this, "PK", java.sql.Types.BIGINT, TableValidator.NOT_NULL_PRIMARY_KEY, log);
      columns.add(pk);
    } else {
      pk = null;
    }
  }
  
  /**
   * Same as the five-argument constructor with a PK column.
   */
  public Table(DatabaseInfo dbInfo, String name, String prefix, Logger log) {
    this(dbInfo, name, prefix, log, true);
  }

}
