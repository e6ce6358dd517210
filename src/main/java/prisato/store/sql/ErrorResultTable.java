/*
 * Stores and reads error results in the ERROR_RESULT table: a message, the exception class name,
 * the throwing action, a stack trace and the exception in serialized form. Writes take one of two
 * paths, chosen by whether the constructor loaded an Oracle large-object adapter. Without it, a
 * single six-parameter insert is used; with it, a row of empty large objects is inserted and then
 * selected so the adapter can write into it. Reads accept text as either String or Clob and the
 * exception as either Blob or byte array, and deserialize the exception back.
 */
package prisato.store.sql;

import flux.Configuration;
import flux.DatabaseType;
import flux.ErrorResult;
import flux.OracleLargeObjectAdapter;
import flux.logging.Logger;

import prisato.ClassForName;
import prisato.NestedSQLException;
import prisato.store.sql.persist.SerializeStrategy;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ErrorResultTable extends Table {
    private static final String TABLE_NAME = "ERROR_RESULT";
    
    private Column message;
    private Column clazz;
    private Column stackTrace;
    private Column exceptionObject;
    private Column throwingAction;
    
    private OracleLargeObjectAdapter adapter;
    
    public void insert(Connection con, long pk, String message, String throwingAction, String clazz, String stackTrace, Throwable throwable) throws SQLException {
        // Without an adapter, all six values go in one insert. The exception is serialized to
        // bytes, and if serialization fails it is stored as a null BLOB rather than failing the
        // insert.
        if(adapter == null) {
            PreparedStatement ps = con.prepareStatement(new StringBuffer().append("INSERT INTO ").append(this.toString()).append(" (").append(this.pk).append(",")
                    .append(this.message).append(",").append(this.clazz).append(",").append(this.throwingAction).append(",")
                    .append(this.stackTrace).append(",").append(this.exceptionObject).append(") VALUES(?,?,?,?,?,?)").toString());
            ps.setLong(1, pk);
            ps.setString(2, message);
            ps.setString(3, clazz);
            ps.setString(4, throwingAction);
            ps.setString(5, stackTrace);
            byte[] bytes = convertToByteArray(throwable);
            if(bytes == null) {
                ps.setObject(6, null, Types.BLOB);
            } else {
                ps.setBytes(6, bytes);
            }
            ps.execute();
            ps.close();
        } else {
            oracleInsert(con, pk, message, clazz, throwingAction, stackTrace, throwable);
        }
    }

    private final void oracleInsert(Connection con, long pk, String message, String clazz, String throwingAction, String stackTrace, Throwable throwable) throws SQLException {
        // The large-object columns are first filled with EMPTY_CLOB and EMPTY_BLOB so the row
        // holds objects the adapter can write through; only the key, class and throwing action are
        // bound here.
        Statement s = new Statement(dbInfo, new StringBuffer().append("INSERT INTO ").append(this.toString()).append(" (").append(this.pk).append(",")
                .append(this.message).append(",").append(this.clazz).append(",").append(this.throwingAction).append(",")
                .append(this.stackTrace).append(",").append(this.exceptionObject)
                .append(") VALUES(?, EMPTY_CLOB(), ?, ?, EMPTY_CLOB(), EMPTY_BLOB())").toString());
        s.setLong(1, pk);
        s.setString(2, clazz);
        s.setString(3, throwingAction);
        s.execute(con);
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ").append(this.stackTrace).append(",").append(this.message).append(",").append(this.exceptionObject).append(" FROM ").append(this.toString()).append(" WHERE ").append(this.pk).append("= ?").toString());
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        // Each row with this key gets its stack trace, message and serialized exception streamed
        // in through the adapter's writers, and null values leave the empty objects in place. Any
        // failure while writing is wrapped in NestedSQLException. Every writer that was opened is
        // still closed, with close errors ignored.
        while(rs.next()) {
            Writer aos1 = null;
            Writer aos2 = null;
            OutputStream bos = null;
            try {
                aos1 = adapter.getClobWriter(rs, this.stackTrace.toString());
                if(stackTrace != null) {
                    aos1.write(stackTrace);
                }
                aos2 = adapter.getClobWriter(rs, this.message.toString());
                if(message != null) {
                    aos2.write(message);
                }
                bos = adapter.getBlobWriter(rs, this.exceptionObject.toString());
                if(throwable != null) {
                    bos.write(convertToByteArray(throwable));
                }
            } catch (Exception e) {
                throw new NestedSQLException(e);
            } finally {
                try {
                    if(aos1 != null) aos1.close();
                } catch (IOException e) {}
                try {
                    if(aos2 != null) aos2.close();
                } catch (IOException e) {}
                try {
                    if(bos != null) bos.close();
                } catch (IOException e) {}
            } // finally
        } // while
        ps.close();
    }
    
    /**
     * Returns null when no row has the key. Message and stack trace go through
     * convertClobToString, so both String and Clob columns work.
     */
    public ErrorResult find(Connection con, long pk) throws SQLException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT * FROM ").append(this.toString()).append(" WHERE ").append(this.pk).append("= ?").toString());
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        ErrorResult result = null;
        if(rs.next()) {
            result = new ErrorResult();
            result.message = DatabaseUtils.convertClobToString(rs.getObject(this.message.toString()));
            result.clazz = rs.getString(this.clazz.toString());
            result.throwingAction = rs.getString(this.throwingAction.toString());
            result.stackTrace = DatabaseUtils.convertClobToString(rs.getObject(this.stackTrace.toString()));
            result.exception = convertToThrowable(rs.getObject(this.exceptionObject.toString()));
        }
        ps.close();
        return result;
    }
    
    
    
    /**
     * A Blob is read to bytes and deserialized, and a byte array is deserialized directly. Any
     * other value is serialized and passed back in, where its bytes take the byte-array branch.
     * Any failure, including a failed cast to Throwable, gives null instead of an exception.
     */
    private final Throwable convertToThrowable(Object bytes) {
        try {
            if(bytes instanceof Blob) {
                return (Throwable)SerializeStrategy.deserialize(BasicTypeTable.ByteArrayTable.getBlobData(bytes));
            } else {
                if(bytes instanceof byte[]) {
                    return (Throwable)SerializeStrategy.deserialize((byte[])bytes);
                } else {
                    try {
                        return convertToThrowable(SerializeStrategy.serialize(bytes));
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    private final byte[] convertToByteArray(Throwable throwable) {
        try {
            // Returns null when serialization throws IOException, which the plain insert stores as
            // a null BLOB.
            return SerializeStrategy.serialize(throwable);
        } catch (IOException e) {
            return null;
        }        
    }

    public ErrorResultTable(DatabaseInfo dbInfo, String prefix, Logger log, Configuration config) {
        super(dbInfo, TABLE_NAME, prefix, log);
        
        // Table: ERROR_RESULT
        String columnName = null;
        // On Sybase ASA, when the column name mapping leaves MESSAGE unchanged, the column is
        // named MEZZAGE instead; any other mapping, or any other database, keeps the name MESSAGE.
        if(config.getDatabaseType() == DatabaseType.SYBASE_ASA && dbInfo.getMappedColumnName(TABLE_NAME, "MESSAGE").equals("MESSAGE")) {
            columnName = "MEZZAGE";
        } else {
            columnName = "MESSAGE";
        }
        message = makeColumn(dbInfo, columnName, Types.CLOB, null, log);
        // The class name and throwing action columns get the NOT_NULL rule, while the message,
        // stack trace and exception columns are given no validator.
        clazz = makeColumn(dbInfo, "CLAZZ", Types.VARCHAR, TableValidator.NOT_NULL, log);
        stackTrace = makeColumn(dbInfo, "STACK_TRACE", Types.CLOB, null, log);
        exceptionObject = makeColumn(dbInfo, "EXCEPTION_OBJECT", Types.BLOB, null, log);
        throwingAction = makeColumn(dbInfo, "THROWING_ACTION", Types.VARCHAR, TableValidator.NOT_NULL, log);
        
        if(config.getOracleLargeObjectAdapter() != null) {
            // The adapter class is loaded by name and instantiated once; any failure becomes an
            // IllegalStateException that carries only the original message.
            try {
                adapter = (OracleLargeObjectAdapter)ClassForName.forName(config.getOracleLargeObjectAdapter()).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
    }
}
