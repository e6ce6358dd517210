/*
 * Wraps the text of one SQL statement that is not a SELECT, together with its parameters. The
 * typed setters collect the parameters by index into a sorted map of small Parameter objects.
 * execute prepares the text on a given Connection, binds every parameter in ascending index order
 * and runs it as an update. When an expected row count was given, it fails if the actual count
 * differs. parse splits the text into operation, table name and remainder, which compareTo uses to
 * order statements, while equality and hashing go by the SQL text alone.
 */
package prisato.store.sql;

import prisato.ErrorMessages;
import prisato.time_expression.IntegerPool;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Wrapper around a PreparedStatement; need to have equals and hashCode functions in place
 */
public class Statement implements Comparable {
  
  // Parsed parts of an SQL statement (operation, table, remainder), used for ordering
  public static class Components {
    private final Operation operation;
    private final String table;
    private final String remainder;

    public Operation getOperation() {
      return operation;
    }
    public String getTable() {
      return table;
    }
    public String getRemainder() {
      return remainder;
    }

    /**
     * Private, so only parse builds these.
     */
    private Components(Operation operation, String table, String remainder) {
      this.operation = operation;
      this.table = table;
      this.remainder = remainder;
    }
  }

  /**
   * Orders by the parsed Operation first, then by table name, then by remainder text, the last two
   * compared as plain case-sensitive strings. Example: two UPDATEs on tables A and B order by
   * table name, and two UPDATEs on the same table order by the rest of their text. A non-Statement
   * argument fails the cast with a ClassCastException.
   */
  public int compareTo(Object o) {
    Statement other = (Statement) o;

    Components thisComponents = this.parse();
    Components otherComponents = other.parse();
    int operation = thisComponents.getOperation().compareTo(otherComponents.getOperation());
    if (operation != 0) {
      return operation;
    }
    int tableName = thisComponents.getTable().compareTo(otherComponents.getTable());
    if (tableName != 0) {
      return tableName;
    }
    return thisComponents.getRemainder().compareTo(otherComponents.getRemainder());	
  }

  /**
   * Statements are equal when their SQL texts match ignoring case; parameters and expected row
   * counts play no part.
   */
  public boolean equals(Object obj) {
    if (obj instanceof Statement) {
      Statement other = (Statement) obj;
      return this.sql.equalsIgnoreCase(other.sql);
    } else {
      return false;
    }
  }

  /**
   * The Connection belongs to the caller and is left open; only the PreparedStatement made here is
   * closed. Parameters are bound in ascending index order because the TreeMap iterates its Integer
   * keys in order. Example: with expectedRows 1 and an update that touches 0 rows, an SQLException
   * is thrown whose message carries the SQL, the bound values and the count 0. Without an expected
   * count, any row count is simply returned.
   */
  public long execute(Connection con) throws SQLException {
    PreparedStatement ps = con.prepareStatement(sql);
    Iterator it = parameters.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      int index = ((Integer) entry.getKey()).intValue();
      Parameter p = ((Parameter) entry.getValue());
      p.setParameter(ps, index);
    }

    long rows = ps.executeUpdate();
    ps.close();
    if ((expectedRows != null) && (expectedRows.intValue() != rows)) {
      throw new SQLException(ErrorMessages.makeTableUpdateError(sql, convertArgsToArray(), rows));
    }
    return rows;
  }

  public DatabaseInfo getDbInfo() {	
    return dbInfo;
  }

  public int hashCode() {
    return sql.hashCode();
  }

  /**
   * Tokenizes on whitespace. The first token is the operation, the following one or two give the
   * table name, and all later tokens form the remainder. Example: "UPDATE T SET A = ? WHERE PK =
   * ?" gives UPDATE, T and "SET A = ? WHERE PK = ? ", the remainder rebuilt with single spaces and
   * a trailing space. Empty SQL passes empty strings for all three parts.
   */
  public Components parse() {
    StringTokenizer st =  new StringTokenizer(sql);
    String operation = getOperation(st);
    String tableName = getTableName(operation, st);
    String remainder = getRemainder(st);
    return new Components(Operation.findOperation(operation), tableName, remainder);
  }

  /**
   * Each setter stores a typed Parameter under its 1-based JDBC index. Setting the same index
   * again replaces the earlier value, and nothing reaches the database until execute.
   */
  public void setBigDecimal(int index, BigDecimal value) {
    parameters.put(IntegerPool.findInteger(index),
		  new BigDecimalParameter(value));
  }

  public void setBoolean(int index, boolean value) {
    parameters.put(IntegerPool.findInteger(index),
		   new BooleanParameter(value));
  }

  public void setBytes(int index, byte[] value) {
    parameters.put(IntegerPool.findInteger(index),
		   new BytesParameter(value));
  }

  public void setDouble(int index, double value) {
    parameters.put(IntegerPool.findInteger(index),
		   new DoubleParameter(value));
  }

  public void setFloat(int index, float value) {
    parameters.put(IntegerPool.findInteger(index),
		   new FloatParameter(value));
  }

  public void setInt(int index, int value) {
    parameters.put(IntegerPool.findInteger(index),
		   new IntegerParameter(value));
  }

  public void setLong(int index, long value) {
    parameters.put(IntegerPool.findInteger(index),
		   new LongParameter(value));
  }

  /**
   * The java.sql.Types code is translated through dbInfo at set time, so the stored
   * ObjectParameter already holds the database-specific type.
   */
  public void setObject(int index, Object value, int sqlType) {
    parameters.put(IntegerPool.findInteger(index),
		   new ObjectParameter(value, dbInfo.getMappedSqlType(sqlType)));
  }

  public void setShort(int index, short value) {
    parameters.put(IntegerPool.findInteger(index),
		   new ShortParameter(value));
  }

  public void setString(int index, String value) {
    parameters.put(IntegerPool.findInteger(index),
		   new StringParameter(value));
  }

  public void setDate(int i, Date date) {
    parameters.put(IntegerPool.findInteger(i),
		   new DateParameter(date));
  }

  public void setTime(int i, Time t) {
    parameters.put(IntegerPool.findInteger(i),
		   new TimeParameter(t));
  }

  public void setTimestamp(int i, Timestamp timestamp) {
    parameters.put(IntegerPool.findInteger(i),
		   new TimestampParameter(timestamp));
  }

  public String toString() {
    return sql;
  }

  /**
   * Bound values in index order as a fixed-size list, with primitives boxed by each Parameter.
   */
  protected List convertParameters() {
    return Arrays.asList(convertArgsToArray());
  }

  /**
   * Values follow the TreeMap's ascending index order, so gaps in the indices are closed up; e.g.
   * indices 1 and 3 give a two-element array.
   */
  private final Object[] convertArgsToArray() {
    Object[] args = new Object[parameters.size()];
    int i = 0;
    Iterator it = parameters.values().iterator();
    while (it.hasNext()) {
      Parameter parameter = (Parameter) it.next();
      args[i++] = parameter.getValue();
    }
    return args;
  }

  /**
   * Returns an empty string when the SQL has no tokens.
   */
  private final String getOperation(StringTokenizer st) {
    String operation = "";
    if (st.hasMoreTokens()) {
      operation = st.nextToken();
    }
    return operation;
  }

  /**
   * Consumes every token left in the tokenizer, so it must run after the operation and table name
   * have been taken.
   */
  private final String getRemainder(StringTokenizer st) {
    StringBuffer sb = new StringBuffer();
    while(st.hasMoreTokens()) {
      sb.append(st.nextToken());
      sb.append(" ");
    }
    return sb.toString();
  }
  
  /**
   * UPDATE is followed directly by its table, so the next token is returned. For other operations
   * one keyword, such as FROM or INTO, is skipped first. If the tokens run out at either step, an
   * empty name is returned. Example: "DELETE FROM T WHERE PK = ?" skips FROM and returns T.
   */
  private final String getTableName(String operation, StringTokenizer st) {
    if (!st.hasMoreTokens()) {
      return "";
    }

    if (operation.equalsIgnoreCase("UPDATE")) {
      return st.nextToken();
    } else {
      // skip the keyword before the table name
      st.nextToken();
      if (!st.hasMoreTokens()) {
	return "";
      }

      String possibleTableName = st.nextToken();
      if (operation.equalsIgnoreCase("delete")) {
	return possibleTableName;
      } else {
	if (possibleTableName.indexOf('(') != -1) {
	  possibleTableName.substring(0, possibleTableName.indexOf('(')).trim();
        }
	return possibleTableName;
      }
    }
  }

  /**
   * True only for SQL with at most one '=' and exactly one parameter that is a LongParameter. Text
   * with no '=' also passes the first test, since both lookups return -1. Example:
   * Table.getDeleteStatement builds "DELETE FROM ... WHERE PK = ?" with one long, which qualifies.
   */
  public boolean isConsolidatable() {

    // consolidatable only if the SQL has a single equals sign
    // and there is only a single long parameter.
    if (sql.indexOf("=") != sql.lastIndexOf("=")) {
      return false;
    }

    if (parameters.size() != 1) {
      return false;
    }

    return parameters.values().iterator().next() instanceof LongParameter;
  }

  /**
   * Callers must check isConsolidatable first. Any other parameter type fails the cast, and an
   * empty map fails the iterator.
   */
  public Object getParamaterForConsolidation() {
    return ((LongParameter) parameters.values().iterator().next()).getValue();
  }

  /**
   * No expected row count, so execute accepts any number of affected rows.
   */
  public Statement(DatabaseInfo dbInfo, String sql) {
    this(dbInfo, sql, (Integer) null);
  }

  /**
   * execute throws unless exactly expectedRows rows are affected.
   */
  public Statement(DatabaseInfo dbInfo, String sql, int expectedRows) {
    this(dbInfo, sql, IntegerPool.findInteger(expectedRows));
  }

  private Statement(DatabaseInfo dbInfo, String sql, Integer expectedRows) {
    this.sql = sql;
    this.dbInfo = dbInfo;
    // The test is case-sensitive and looks only at the start of the text.
    if (this.sql.startsWith("SELECT")) {
      throw new IllegalArgumentException("SELECT statements should not use this.");
    }
    this.expectedRows = expectedRows;
  }

  private final String sql;

  // parameters keyed by their index, kept in index order
  private Map parameters = new TreeMap();

  /**
   * Null when no row count check is wanted.
   */
  private final Integer expectedRows;
  private final DatabaseInfo dbInfo;

  /**
   * getValue gives the bound value as an object for error messages and convertParameters;
   * setParameter binds it at the given index.
   */
  private static interface Parameter {
    public Object getValue();
    public void setParameter(PreparedStatement ps, int index) throws SQLException;
  }

  private static class BigDecimalParameter implements Parameter {
    private final BigDecimal value;
    public Object getValue() {
      return value;
    }

    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setBigDecimal(index, value);
    }

    public BigDecimalParameter(BigDecimal value) {
      this.value = value;
    }
  }

  private static class BooleanParameter implements Parameter {
    private final boolean value;
    public Object getValue() {
      return new Boolean(value);
    }

    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setBoolean(index, value);
    }

    public BooleanParameter(boolean value) {
      this.value = value;
    }
  }

  private static class BytesParameter implements Parameter {
    private final byte[] value;
    public Object getValue() {
      return value;
    }

    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setBytes(index, value);
    }

    public BytesParameter(byte[] value) {
      this.value = value;
    }
  }

  private static class DoubleParameter implements Parameter {
    private final double value;
    public Object getValue() {
      return new Double(value);
    }
    
    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setDouble(index, value);
    }

    public DoubleParameter(double value) {
      this.value = value;
    }
  }

  private static class FloatParameter implements Parameter {
    private final float value;
    public Object getValue() {
      return new Float(value);
    }
    
    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setFloat(index, value);
    }

    public FloatParameter(float value) {
      this.value = value;
    }
  }

  private static class IntegerParameter implements Parameter {
    private final int value;
    public Object getValue() {
      return new Integer(value);
    }
    
    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setInt(index, value);
    }

    public IntegerParameter(int value) {
      this.value = value;
    }
  }

  private static class LongParameter implements Parameter {
    private final long value;
    public Object getValue() {
      return new Long(value);
    }
    
    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setLong(index, value);
    }

    public LongParameter(long value) {
      this.value = value;
    }
  }

  private static class ObjectParameter implements Parameter {
    public final Object value;
    public final int sqlType;

    public Object getValue() {
      return value;
    }

    /**
     * With a null value, setNull is called using the mapped type. A Long, Integer, Short or Byte
     * is bound with setLong; any other value, a BigDecimal or Double included, with sqlType.
     */
    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      if (value == null) {
	ps.setNull(index, sqlType);
      } else {
	if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
	  ps.setLong(index, ((Number) value).longValue());
	} else {
	  ps.setObject(index, value, sqlType);
	}
      }
    }

    public ObjectParameter(Object value, int sqlType) {
      this.value = value;
      this.sqlType = sqlType;
    }
  }

  private static class ShortParameter implements Parameter {
    private final short value;
    public Object getValue() {
      return new Short(value);
    }
    
    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setShort(index, value);
    }

    public ShortParameter(short value) {
      this.value = value;
    }
  }

  private static class StringParameter implements Parameter {
    private final String value;
    
    public Object getValue() {
      return value;
    }

    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setString(index, value);
    }

    public StringParameter(String value) {
      this.value = value;
    }
  }

  private static class DateParameter implements Parameter {
    private final Date value;
    
    public Object getValue() {
      return value;
    }

    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setDate(index, value);
    }

    public DateParameter(Date value) {
      this.value = value;
    }
  }

  private static class TimeParameter implements Parameter {
    private final Time value;
    
    public Object getValue() {
      return value;
    }

    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setTime(index, value);
    }

    public TimeParameter(Time value) {
      this.value = value;
    }
  }

  private static class TimestampParameter implements Parameter {
    private final Timestamp value;
    
    public Object getValue() {
      return value;
    }

    public void setParameter(PreparedStatement ps, int index) throws SQLException {
      ps.setTimestamp(index, value);
    }

    public TimestampParameter(Timestamp value) {
      this.value = value;
    }
  }
}
