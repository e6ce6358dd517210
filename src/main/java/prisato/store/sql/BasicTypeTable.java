/*
 * Stores single Java values of basic types in tables that hold one primary-key column and one
 * VALUE column, with each nested subclass choosing the base table name, the SQL type of the value
 * column and how the Java object is bound to or read from JDBC. getInsertStatement builds a
 * parameterized insert whose second parameter is filled by the subclass's
 * setValueOnPreparedStatement. find selects a row by key and decodes it through the subclass's
 * getValueFromResultSet. When the configuration names an Oracle large-object adapter, the
 * byte-array and string-like tables instead run the insert at once, writing BLOB or CLOB content
 * through that adapter, and return no statement. Several subclasses pass the same base name: every
 * string-like table uses JSTRING, both timestamp-like tables use JTIMESTAMP, and BigIntegerTable
 * inherits JBIG_DECIMAL.
 */
package prisato.store.sql;

import flux.Configuration;
import flux.OracleLargeObjectAdapter;
import flux.logging.Logger;

import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.NestedSQLException;
import prisato.store.sql.persist.SerializeStrategy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * Base for the per-type tables; a subclass supplies only its name, SQL type and the two conversion
 * hooks, and the insert and lookup SQL are shared.
 */
public abstract class BasicTypeTable extends Table {
    /**
     * The column holding the stored value, named VALUE and typed by the SQL type each subclass
     * passes to the constructor.
     */
    protected final Column value;

    /**
     * Builds the insert but does not run it; the caller executes the returned Statement. Parameter
     * 1 is the key and parameter 2 is the value as bound by the subclass. The connection is not
     * used here, but the large-object overrides use it to execute immediately.
     */
    public Statement getInsertStatement(Connection con, long pk, Object value) throws SQLException {
        Statement s = new Statement(dbInfo, "INSERT INTO " + toString() + " (" + this.pk + "," + this.value +") VALUES(?,?)");
        s.setLong(1, pk);
        setValueOnPreparedStatement(s, 2, value);
        return s;
    }

    /**
     * Implementations cast value to the one Java type their table stores, so passing another type
     * fails with a ClassCastException.
     */
    protected abstract void setValueOnPreparedStatement(Statement ps, int index, Object value);

    /**
     * Returns null when no row has the key; a row that exists can still decode to null or, for
     * primitive tables, to a zero default.
     */
    public Object find(Connection con, long pk) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT * FROM " + toString() + " WHERE " + this.pk + " = ?");
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // Only the first matching row is decoded, even if more rows share the key.
            return getValueFromResultSet(rs);
        }
        return null;
    }

    protected abstract Object getValueFromResultSet(ResultSet rs) throws SQLException;

    /**
     * Default hook that returns the value unchanged; none of the nested tables here override it.
     */
    protected Object translateValueForInsert(Object value) {
        return value;
    }

    public BasicTypeTable(DatabaseInfo dbInfo, final String baseName, String prefix, int sqlTypeOfValueColumn, final Logger log) {
        super(dbInfo, baseName, prefix, log);
        // The VALUE column gets no validator (null), so unlike the key it is not declared
        // NOT_NULL.
        value = makeColumn(dbInfo, "VALUE", sqlTypeOfValueColumn, null, log);
    }


    /**
     * Stores BigDecimal values in a DECIMAL column of the JBIG_DECIMAL table.
     */
    public static class BigDecimalTable extends BasicTypeTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return rs.getBigDecimal(this.value.toString());
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setBigDecimal(index, (BigDecimal)value);
        }

        public BigDecimalTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, "JBIG_DECIMAL",prefix, Types.DECIMAL, log);
        }
    }

    /**
     * Reuses the DECIMAL table by converting at the edges: BigInteger 42 is bound as BigDecimal
     * 42, and on read toBigInteger drops any fraction, so a stored 42.9 would come back as 42.
     */
    public static class BigIntegerTable extends BigDecimalTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            BigDecimal bd = (BigDecimal)super.getValueFromResultSet(rs);
            return bd.toBigInteger();
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            BigInteger bi = (BigInteger)value;
            super.setValueOnPreparedStatement(ps, index, new BigDecimal(bi));
        }

        public BigIntegerTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, prefix, log);
        }
    }

    /**
     * A SQL NULL in the BIT column reads back as Boolean false, because JDBC getBoolean returns
     * false for NULL.
     */
    public static class BooleanTable extends BasicTypeTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return new Boolean(rs.getBoolean(this.value.toString()));
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setBoolean(index, ((Boolean)value).booleanValue());
        }

        public BooleanTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, "JBOOLEAN", prefix, Types.BIT, log);
        }
    }

    public static class ByteArrayTable extends BasicTypeTable {
        /**
         * Set only when the configuration names an adapter class; while it is null, inserts take
         * the plain JDBC path through the base class.
         */
        private OracleLargeObjectAdapter adapter;

        /**
         * With an adapter, the insert is executed here and null is returned, so callers must
         * expect a null Statement on that path. A Byte is wrapped into a one-element array because
         * ByteTable inherits this method, and its own Byte conversion applies only on the
         * non-adapter path.
         */
        public Statement getInsertStatement(Connection con, long pk, Object value) throws SQLException {
            if (adapter == null) {
                return super.getInsertStatement(con, pk, value);
            }
            if (value instanceof Byte) {
                value = new byte[] { ((Byte)value).byteValue() };
            }
            doOracle(con, pk, (byte[])value);
            return null;
        }

        /**
         * Oracle BLOB content has to be written through a locator, so the row is first inserted
         * with EMPTY_BLOB(), then selected again to obtain that locator, and the bytes are
         * streamed into it by the adapter.
         */
        private final void doOracle(Connection con, long pk, byte[] value) throws SQLException {
            PreparedStatement s = con.prepareStatement("INSERT INTO " + toString() + " (" + this.pk + "," + this.value +") VALUES(?, EMPTY_BLOB())");
            s.setLong(1, pk);
            s.execute();

            PreparedStatement ps = con.prepareStatement("SELECT " + this.value + " FROM " + toString() + " WHERE " + this.pk + "= ?");
            ps.setLong(1, pk);
            final ResultSet rs = ps.executeQuery();
            // Writes the same bytes into every row returned for the key; with a unique key that is
            // one row.
            while (rs.next()) {
                OutputStream bos = null;
                try {
                    bos = adapter.getBlobWriter(rs, this.value.toString()); 
                    bos.write(value);
                } catch (Exception e) {
                    // Any failure from the adapter or the stream is rethrown as SQLException
                    // carrying only the original message.
                    throw new SQLException(e.getMessage());
                }
                finally {
                    // Errors from closing the stream are discarded, so they cannot replace an
                    // exception already being thrown from the write.
                    if (bos != null) { try { bos.close(); } catch (java.io.IOException e) { } }
                }
            }
            ps.close();
        }


        /**
         * Accepts four shapes from the driver: null and byte[] are returned as they are, a Blob is
         * copied into a byte array, and any other Serializable object is turned into bytes through
         * SerializeStrategy. Anything else falls through to the SQLException at the end.
         */
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            Object o = rs.getObject(this.value.toString());
            if (o == null) {
                return o;
            } else if (o instanceof byte[]) {
                return o;
            } else if (o instanceof Blob) {
                return getBlobData(o);
            } else {
                Class c;
                // java.io.Serializable is looked up once and kept in the static serializableClass
                // field shared by all instances.
                if (serializableClass != null) {
                    c = serializableClass; 
                } else {
                    c = loadClass("java.io.Serializable");
                    serializableClass = c;
                }
                
                if (c.isAssignableFrom(o.getClass())) {
                    try {
                        return SerializeStrategy.serialize(o);
                    } catch (IOException e) {
                        throw new NestedSQLException(e);
                    }
                }
            }
            // Reached only for a non-null value that is neither bytes, a Blob nor Serializable.
            throw new SQLException(ErrorMessages.makeExpectedABlobOrByteArray(o.getClass()));
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setBytes(index, (byte[])value);
        }

        /**
         * Copies the whole Blob into memory in reads of at most 8192 bytes; for example, a
         * 20000-byte blob could arrive as 8192, 8192 and 3616 bytes. It is public and static so it
         * can be called with any Blob column value.
         */
        public static byte[] getBlobData(Object column) throws SQLException {
            try {
                java.sql.Blob blob = (java.sql.Blob)column;
                java.io.InputStream is = blob.getBinaryStream();
                long length = blob.length();
                // A Java byte array is indexed by int, so longer data could not be returned and is
                // rejected before reading.
                if (length > Integer.MAX_VALUE) {
                    throw new SQLException("Binary data is too large.");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int SIZE = 8192;
                byte[] buffer = new byte[SIZE];

                // read returns -1 at end of stream, which ends the loop; a zero-length blob gives
                // an empty array.
                int i = is.read(buffer, 0, SIZE);
                while (i != -1) {
                    out.write(buffer, 0, i);
                    i = is.read(buffer, 0, SIZE);
                }
                byte[] retVal = out.toByteArray();
                out.close();
                is.close();
                return retVal;

            }
            catch (IOException e) {
                throw new SQLException(e.getMessage());
            }
        }

        /**
         * Uses a VARBINARY column in JBYTE_ARRAY. The adapter class named in the configuration is
         * created reflectively through its no-argument constructor, and any failure becomes an
         * IllegalStateException, so the table cannot be built with a bad adapter name.
         */
        public ByteArrayTable(DatabaseInfo dbInfo, String prefix, Logger log, Configuration config) {
            super(dbInfo, "JBYTE_ARRAY",prefix, Types.VARBINARY, log);
            if (config.getOracleLargeObjectAdapter() != null) {
                try {
                    adapter = (OracleLargeObjectAdapter)ClassForName.forName(config.getOracleLargeObjectAdapter()).newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }
    }

    /**
     * Stores one Byte as a one-element byte array in the byte-array table; for example, Byte 7 is
     * bound as {7}, and the read returns element 0 of the decoded array.
     */
    public static class ByteTable extends ByteArrayTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            byte[] b = (byte [])super.getValueFromResultSet(rs);
            return new Byte(b[0]);
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            byte[] b = new byte[] { ((Byte)value).byteValue() };
            super.setValueOnPreparedStatement(ps, index, b);
        }

        public ByteTable(DatabaseInfo dbInfo, String prefix, Logger log, Configuration config) {
            super(dbInfo, prefix, log, config);
        }
    }


    /**
     * Maps values that have a text form onto a CLOB column in JSTRING. Subclasses supply only
     * convertToString and convertFromString, and the inherited insert, lookup and Oracle paths all
     * go through those two methods.
     */
    protected abstract static class StringLikeTable extends BasicTypeTable {
        private OracleLargeObjectAdapter adapter;

        /**
         * Final so that every string-like table decodes the same way: the raw column object is
         * first turned into a String by DatabaseUtils.convertClobToString, then handed to the
         * subclass conversion.
         */
        protected final Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return convertFromString(DatabaseUtils.convertClobToString(rs.getObject(this.value.toString())));
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setString(index, convertToString(value));
        }

        /**
         * Same contract as the byte-array override: with an adapter, the row is inserted now and
         * null is returned instead of a Statement.
         */
        public Statement getInsertStatement(Connection con, long pk, Object value) throws SQLException {
            if (adapter == null) {
                return super.getInsertStatement(con, pk, value);
            }
            doOracle(con, pk, convertToString(value));
            return null;
        }

        /**
         * Inserts the row with EMPTY_CLOB() so that a CLOB locator exists, then selects it and
         * writes the text through the adapter's writer. Only the first row returned is written.
         */
        private final void doOracle(Connection con, long pk, String value) throws SQLException {
            PreparedStatement s = con.prepareStatement("INSERT INTO " + toString() + " (" + this.pk + "," + this.value +") VALUES(?, EMPTY_CLOB())");
            s.setLong(1, pk);
            s.execute();

            PreparedStatement ps = con.prepareStatement("SELECT " + this.value + " FROM " + toString() + " WHERE " + this.pk + "= ?");
            ps.setLong(1, pk);
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Writer cos = null;
                try {
                    cos = adapter.getClobWriter(rs, this.value.toString());
                    cos.write(value);
                }
                catch (Exception e) {
                    throw new SQLException(e.getMessage());
                }
                finally {
                    if (cos != null) { try { cos.close(); } catch (IOException e) { } }
                }
            }
            ps.close();
        }

        protected abstract String convertToString(Object value);
        protected abstract Object convertFromString(String string);

        /**
         * Creates the adapter in the same way as ByteArrayTable; a configured class that cannot be
         * loaded or instantiated aborts construction with IllegalStateException.
         */
        protected StringLikeTable(DatabaseInfo dbInfo, String prefix, Logger log, Configuration config) {
            super(dbInfo, "JSTRING",prefix, Types.CLOB, log);
            if (config.getOracleLargeObjectAdapter() != null) {
                try {
                    adapter = (OracleLargeObjectAdapter)ClassForName.forName(config.getOracleLargeObjectAdapter()).newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }
    }

    /**
     * Stores char[] as the equivalent String; null passes through unchanged in both directions.
     */
    public static class CharArrayTable extends StringLikeTable {
        protected String convertToString(Object value) {
            if (value == null) {
                return null;
            }
            return new String((char[])value);
        }

        protected Object convertFromString(String string) {
            if (string == null) {
                return null;
            }
            return string.toCharArray();
        }

        public CharArrayTable(DatabaseInfo dbInfo, String prefix, Logger log, Configuration config) {
            super(dbInfo, prefix, log, config);
        }
    }

    /**
     * Converts between Character[] and String one element at a time; for example, "ab" reads back
     * as {'a','b'}, and null stays null.
     */
    public static class CharacterArrayTable extends StringLikeTable {
        protected Object convertFromString(String string) {
            if (string == null) {
                return null;
            }
            char[] c = string.toCharArray();
            Character[] ret = new Character[c.length];
            for (int i = 0; i < c.length; i++) {
                ret[i] = new Character(c[i]);
            }
            return ret;
        }

        protected String convertToString(Object value) {
            if (value == null) {
                return null;
            }
            Character[] source = (Character[])value;
            char[] c = new char[source.length];
            for (int i = 0; i < source.length; i++) {
                c[i] = source[i].charValue();
            }
            return new String(c);
        }

        public CharacterArrayTable(DatabaseInfo dbInfo, String prefix, Logger log, Configuration config) {
            super(dbInfo, prefix, log, config);
        }
    }

    /**
     * Stores a Character as its one-character string, so 'x' becomes "x". On read, only the first
     * character is kept, and an empty or null string gives null.
     */
    public static class CharacterTable extends StringLikeTable {
        protected String convertToString(Object value) {
            return value.toString();
        }

        protected Object convertFromString(String string) {
            if (string == null) {
                return null;
            }
            char[] c = string.toCharArray();
            if (c.length == 0) {
                return null;
            }
            return new Character(c[0]);
        }

        public CharacterTable(DatabaseInfo dbInfo, String prefix, Logger log, Configuration config) {
            super(dbInfo, prefix, log, config);
        }
    }

    /**
     * Maps date-like values onto a TIMESTAMP column in JTIMESTAMP; subclasses convert their type
     * to and from java.sql.Timestamp.
     */
    protected abstract static class TimestampLikeTable extends BasicTypeTable {
        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setTimestamp(index, convertToTimestamp(value));
        }

        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return convertFromTimestamp(rs.getTimestamp(this.value.toString()));
        }

        protected abstract Timestamp convertToTimestamp(Object value);
        protected abstract Object convertFromTimestamp(Timestamp timestamp);

        protected TimestampLikeTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, "JTIMESTAMP",prefix, Types.TIMESTAMP, log);
        }
    }

    /**
     * Stores java.util.Date through a Timestamp carrying the same millisecond value.
     */
    public static class DateTable extends TimestampLikeTable {
        protected Object convertFromTimestamp(Timestamp timestamp) {
            if (timestamp == null) {
                return null;
            }
            Date retval;
            long seconds = timestamp.getTime();
            // When getTime() is a whole number of seconds, the millisecond part is taken from the
            // nanos instead. For example, getTime() 5000 with getNanos() 250000000 adds 250000000
            // / 1000000 = 250, giving 5250; a getTime() of 5250 is used as it is.
            if (seconds % 1000 == 0) {
                retval = new Date(seconds + (timestamp.getNanos() / 1000000));
            } else {
                retval = new Date(seconds);
            }

            

            return retval;
        }

        /**
         * Carries the Date's full millisecond value into the Timestamp.
         */
        protected Timestamp convertToTimestamp(Object value) {
            return new Timestamp(((Date)value).getTime());
        }

        public DateTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, prefix, log);
        }
    }

    /**
     * SQL NULL reads back as 0.0, because JDBC getDouble returns 0 for NULL; the Float, Integer,
     * Long and Short tables below likewise read NULL as zero.
     */
    public static class DoubleTable extends BasicTypeTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return new Double(rs.getDouble(this.value.toString()));
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setDouble(index, ((Double)value).doubleValue());
        }

        public DoubleTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, "JDOUBLE",prefix, Types.DOUBLE, log);
        }
    }

    public static class FloatTable extends BasicTypeTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return new Float(rs.getFloat(this.value.toString()));
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setFloat(index, ((Float)value).floatValue());
        }

        public FloatTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, "JFLOAT",prefix, Types.FLOAT, log);
        }
    }

    public static class IntegerTable extends BasicTypeTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return new Integer(rs.getInt(this.value.toString()));
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setInt(index, ((Integer)value).intValue());
        }

        public IntegerTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, "JINTEGER",prefix, Types.INTEGER, log);
        }
    }

    public static class LongTable extends BasicTypeTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return new Long(rs.getLong(this.value.toString()));
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setLong(index, ((Long)value).longValue());
        }

        public LongTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, "JLONG",prefix, Types.BIGINT, log);
        }
    }

    public static class ShortTable extends BasicTypeTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return new Short(rs.getShort(this.value.toString()));
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setShort(index, ((Short)value).shortValue());
        }

        public ShortTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, "JSHORT",prefix, Types.SMALLINT, log);
        }
    }

    /**
     * java.sql.Date values pass straight through setDate and getDate, so SQL NULL reads back as
     * null.
     */
    public static class SqlDateTable extends BasicTypeTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return rs.getDate(this.value.toString());
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setDate(index, (java.sql.Date)value);
        }

        public SqlDateTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, "JDATE",prefix, Types.DATE, log);
        }
    }

    /**
     * java.sql.Time values pass straight through setTime and getTime into the JTIME table.
     */
    public static class SqlTimeTable extends BasicTypeTable {
        protected Object getValueFromResultSet(ResultSet rs) throws SQLException {
            return rs.getTime(this.value.toString());
        }

        protected void setValueOnPreparedStatement(Statement ps, int index, Object value) {
            ps.setTime(index, (java.sql.Time)value);
        }

        public SqlTimeTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, "JTIME",prefix, Types.TIME, log);
        }
    }

    /**
     * Both conversions are identities, so strings go into and come out of the CLOB column
     * unchanged.
     */
    public static class StringTable extends StringLikeTable {
        protected Object convertFromString(String string) {
            return string;
        }

        protected String convertToString(Object value) {
            return (String)value;
        }

        public StringTable(DatabaseInfo dbInfo, String prefix, Logger log, Configuration config) {
            super(dbInfo, prefix, log, config);
        }
    }

    /**
     * Both conversions are identities, so the Timestamp, including its nanos, is bound and
     * returned as the driver gives it.
     */
    public static class TimestampTable extends TimestampLikeTable {
        protected Object convertFromTimestamp(Timestamp timestamp) {
            return timestamp;
        }

        protected Timestamp convertToTimestamp(Object value) {
            return (Timestamp)value;
        }

        public TimestampTable(DatabaseInfo dbInfo, String prefix, Logger log) {
            super(dbInfo, prefix, log);
        }
    }

    // Cached lookup of java.io.Serializable
    private static Class serializableClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error that callers
     * need not declare.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
