package prisato.logging.messages;

import flux.DatabaseType;

import prisato.Master;
import prisato.Util;
import prisato.database.AbstractConnection;
import prisato.database.j2ee.J2eeConnection;
import prisato.database.j2se.J2seConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class SqlMessages {
    public static String executeSql(String sql) {
        return new StringBuffer("Sql: ").append(sql).toString();
    }

    public static String executeSql(String sql, String parameter) {
        return new StringBuffer().append("Sql: ").append(sql).append(", value = ").append(parameter).toString();
    }

    /**
     * Calls toString on the list directly, so a null list throws NullPointerException. A list
     * holding 1 and "a" prints as ", values: [1, a]".
     */
    public static String executeSql(String sql, List values) {
        return
            new StringBuffer().append("Sql: ").append(sql).append(", values: ").append(values.toString()).toString();
    }

    public static String rollback() {
        return "Rollback transaction.";
    }

    public static String connectionRequested(Thread thread) {
        return new StringBuffer().append("Thread ").append(thread.getName()).append(" requested a connection.")
            .toString();
    }

    /**
     * The given count is shown as the value it is raised to: 2 gives "... Increase usage count to
     * 2.".
     */
    public static String nestConnection(Thread currentThread, int usageCount) {
        return new StringBuffer().append("Thread ").append(currentThread.getName())
            .append(" already has a connection. Increase usage count to ").append(usageCount).append(".").toString();
    }

    public static String newConnection(Master master, Thread currentThread, AbstractConnection con)
        throws SQLException {
        String connectionType;

        // Classifies the connection by its concrete class: J2seConnection is reported as internal,
        // J2eeConnection as external, and anything else as unknown.
        if (con instanceof J2seConnection) {
            connectionType = "internal";
        } else if (con instanceof J2eeConnection) {
            connectionType = "external";
        } else {
            connectionType = "unknown";
        }

        final String baseMsg =
            new StringBuffer().append("Thread ").append(currentThread.getName()).append(" assigned a fresh ")
                .append(connectionType).append(" database connection").toString();

        // Only when the configured database is SQL Server, the session id from SELECT @@SPID is
        // read from the first row and appended. This issues a real query on the connection, and
        // any SQLException propagates to the caller.
        if (master.getConfiguration().getDatabaseType() == DatabaseType.SQL_SERVER) {
            PreparedStatement ps = con.prepareStatement("SELECT @@SPID", false);
            ResultSet rs = ps.executeQuery();
            rs.next();

            int spid = rs.getShort(1);

            ps.close();
            rs.close();

            return new StringBuffer().append(baseMsg).append(". SPID = ").append(spid).toString();
        }

        // For other database types the base message simply ends with a period, and the connection
        // is not touched further.
        return new StringBuffer().append(baseMsg).append(".").toString();
    }

    public static String engineManagedConnectionRequested(Thread currentThread) {
        return
            new StringBuffer().append("Thread ").append(currentThread.getName()).append(" requested an engine managed "
            + "connection.").toString();
    }

    public static String clearingPools() {
        return "Closing all connection in connection pool.";
    }

    public static String decrementUsageCount(Thread thread, int usageCount) {
        return new StringBuffer().append("Thread ").append(thread.getName())
            .append(" connection's usage count has been reduced to ").append(usageCount).append(".").toString();
    }

    public static String closingConnection(Thread thread) {
        return new StringBuffer().append("Closing connection for thread ").append(thread.getName()).append(".")
            .toString();
    }

    public static String returnConToDatasource() {
        return "Returning connection to data source.";
    }

    public static String returnConToPool() {
        return "Returning connection to internal jdbc pool.";
    }

    /**
     * Embeds the full stack trace text from Util.getStackTrace, not just the exception message.
     */
    public static String connectionInvalid(String currentThreadName, SQLException e) {
        return
            new StringBuffer().append("Thread ").append(currentThreadName).append(" is holding an invalid " +
            "connection. Releasing the connection and waiting for a ")
                .append("valid one. Exception: ").append(Util.getStackTrace(e)).toString();
    }

    public static String unableToRetrieveConnection(String currentThreadName, SQLException sqle) {
        // Prints the stack trace to standard error as a side effect, before the same trace is
        // embedded in the returned message.
        sqle.printStackTrace();

        return
            new StringBuffer().append("Thread ").append(currentThreadName).append(" could not retrieve a database " +
                "connection. Waiting for a valid connection from the")
                .append(" database. Check Flux's connectivity to your database. Caused by: ")
                .append(Util.getStackTrace(sqle)).toString();
    }

    /**
     * Uses only getMessage, so a null message is appended as "null".
     */
    public static String makeUnableToSetAutoCommitOnConnection(SQLException sqle) {
        return new StringBuffer("Flux's attempt to set auto-commit to false upon creation of a new connection was " +
            "unsuccessful. Reason: ").append(sqle.getMessage()).toString();
    }

    public static String makeSetIsolationInManagedConnection() {
        return "Method Connection.setTransactionIsolation() is not permitted in a global transaction.";
    }

    /**
     * Private so the class is never instantiated.
     */
    private SqlMessages() {
    }
}
