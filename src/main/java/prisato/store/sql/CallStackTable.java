package prisato.store.sql;

import flux.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Represents the table that maps caller ready actions to callee ready actions.
 */
public class CallStackTable extends Table {

    /** The name of the table itself. */
    public static final String tableName = "CALLSTACK";

    /** Name of the column that stores the pk for a caller in a caller/callee pair. */
	public static final String callerColumnName = "FK_READY_CALLER_PK";

    /** Name of the column that stores the pk for a callee in a caller/callee pair. */
    public static final String calleeColumnName = "FK_READY_CALLEE_PK";

    /** Name of the column holding the primary flag of a caller/callee pair. */
    public static final String isPrimaryColumnName = "IS_PRIMARY";

    /** The Column object corresponding to the caller column. */
    public final Column caller;

    /** The Column object corresponding to the callee column. */
    public final Column callee;

    /** The Column object corresponding to the is primary column. */
    public final Column isPrimary;

    /**
     * Inserts a caller/callee pair into this table.
     *
     * @param con a valid con
     * @param pk the primary key for this record
     * @param caller the pk of the caller
     * @param callee the pk of the callee
     * @param isPrimary the primary flag of the pair
     * @param log a valid logger
     *
     * @throws SQLException if problems arise executing the insert
     */
    public void insert(final Connection con, final long pk, final long caller,
                       final long callee, final boolean isPrimary, final Logger log) throws SQLException {
        PreparedStatement ps = con.prepareStatement(this.makeInsertIntoTableSql());
        // Bind order follows makeInsertIntoTableSql: pk, caller, callee, then the primary flag.
        ps.setLong(1, pk);
        ps.setLong(2, caller);
        ps.setLong(3, callee);
        ps.setBoolean(4, isPrimary);
        ps.executeUpdate();
    }

    /**
     * Removes the caller/callee pairs with the given callee from the table.
     *
     * @param con a valid con
     * @param callee the callee primary key to remove
     * @param log a valid logger
     *
     * @return number of records deleted by this operation
     * @throws SQLException if problems arise executing the delete
     */
    public int remove(final Connection con, final long callee, final Logger log) throws SQLException {
        final String sql =
            new StringBuffer().append("DELETE FROM ").append(this).append(" WHERE ")
            .append(this.callee).append(" = ?").toString();
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setLong(1, callee);
        return ps.executeUpdate();
    }

    /** 
     * Looks for and finds a record with the given callee primary key
     * and returns the caller's primary key from that record.
     *
     * @param con a valid con
     * @param callee the primary key of the callee
     * @param log a valid logger
     *
     * @return the primary key of the caller that is associated with the callee
     * or null if no such record exists
     * @throws SQLException if problems arise executing the select
     */
    public Long getCallerPk(final Connection con, final long callee, final Logger log) throws SQLException {
        Long retVal = null;
        final String sql =
            new StringBuffer().append("SELECT ").append(this.caller)
            .append(" FROM ").append(this).append(" WHERE ")
            .append(this.callee).append(" = ?").toString();
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setLong(1, callee);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            retVal = new Long(rs.getLong(1));
        }
        return retVal;
    }

    /**
     * Looks for and finds a record with the given caller primary key
     * and returns the callee's primary key from that record.
     *
     * @param con a valid con
     * @param caller the primary key of the caller
     * @param log a valid logger
     *
     * @return the primary key of the callee that is associated with the caller or null if no such record exists
     * @throws SQLException if problems arise executing the select
     */
    public Long getCalleePk(final Connection con, final long caller, final Logger log) throws SQLException {
        Long retVal = null;
        final String sql =
            new StringBuffer().append("SELECT ").append(this.callee)
            .append(" FROM ").append(this).append(" WHERE ")
            .append(this.caller).append(" = ?").toString();
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setLong(1, caller);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            retVal = new Long(rs.getLong(1));
        }
        return retVal;
    }

    /**
     * Determines whether the given pk is associated with an entry where it is the caller.
     *
     * @param con a valid con
     * @param pk the pk in question
     * @param log a valid logger
     *
     * @return true if the pk is in fact associated with a caller - false otherwise
     * @throws SQLException if problems arise executing the select
     */
    public boolean isInStackAsCaller(final Connection con, final long pk, final Logger log) throws SQLException {
        boolean retVal = false;
        PreparedStatement ps = con.prepareStatement(
            new StringBuffer().append("SELECT COUNT(*) FROM ")
                .append(this).append(" WHERE ").append(this.caller).append(" = ?").toString());
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        // Any count above zero counts, so one caller may have many callees.
        if (rs.next() && rs.getLong(1) > 0) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Determines whether the given pk is associated with exactly one entry where it is the callee.
     *
     * @param con a valid con
     * @param pk the pk in question
     * @param log a valid logger
     *
     * @return true if the pk is in fact associated with a callee - false otherwise
     * @throws SQLException if problems arise executing the select
     */
    public boolean isInStackAsCallee(final Connection con, final long pk, final Logger log) throws SQLException {
        boolean retVal = false;
        PreparedStatement ps = con.prepareStatement(
            new StringBuffer().append("SELECT COUNT(*) FROM ")
                .append(this).append(" WHERE ").append(this.callee).append(" = ?").toString());
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        // Exactly one row is required; a callee listed twice reports false, as does an absent one.
        if (rs.next() && rs.getLong(1) == 1) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Returns the primary flag of the entry with the given callee.
     *
     * @param con a valid con
     * @param callee the callee in question
     * @param log a valid logger
     *
     * @return the primary flag of the entry, or false if no such entry exists
     * @throws SQLException if problems arise executing the select
     */
    public boolean isPrimary(final Connection con, final long callee, final Logger log) throws SQLException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ").append(this.isPrimary)
            .append(" FROM ").append(this).append(" WHERE ").append(this.callee)
            .append(" = ?").toString());
        ps.setLong(1, callee);
        ResultSet rs = ps.executeQuery();
        // Only the first matching row is read; with several rows for the callee the result depends
        // on row order.
        if (rs.next()) {
            return rs.getBoolean(1);
        } else {
            return false;
        }
    }

    /**
     * Given a caller, removes all of its primary entries except the one
     * with the given callee.
     *
     * @param con a valid con
     * @param caller the common caller in the caller/callee entries
     * @param callee the callee whose entry is kept
     * @param log a valid logger
     *
     * @throws SQLException if any problems arise
     */
    public void removePrimaryEntry(final Connection con, final long caller, final long callee, final Logger log) throws SQLException {
        // The kept entry is matched by callee only, so any primary rows of this caller with other
        // callees go, and non-primary rows stay.
        PreparedStatement ps = con.prepareStatement(new StringBuffer()
            .append("DELETE FROM ").append(this).append(" WHERE ").append(this.caller)
            .append(" = ? AND ").append(this.callee).append(" != ? AND ")
            .append(this.isPrimary).append(" = ?").toString());
        ps.setLong(1, caller);
        ps.setLong(2, callee);
        ps.setBoolean(3, true);
        ps.executeUpdate();
    }

    /**
     * Sets the record's is primary flag for the given caller and callee.
     *
     * @param con a valid con
     * @param caller the caller pk
     * @param callee the callee pk
     * @param log a valid logger
     *
     * @throws SQLException if any problems arise
     */
    public void updatePrimary(final Connection con, final long caller, final long callee, final Logger log) throws SQLException {
        // Only ever sets the flag to true; nothing here clears it, so pair this with
        // removePrimaryEntry to keep a single primary.
        PreparedStatement ps = con.prepareStatement(new StringBuffer()
            .append("UPDATE ").append(this).append(" SET ").append(this.isPrimary)
            .append(" = ? WHERE ").append(this.caller)
            .append(" = ? AND ").append(this.callee).append(" = ?").toString()
        );
        ps.setBoolean(1, true);
        ps.setLong(2, caller);
        ps.setLong(3, callee);
        ps.executeUpdate();
    }

    /**
     * Constructor. Passes on the prefix to the table and initializes the columns.
     * 
     * @param dbInfo a valid DatabaseInfo
     * @param prefix the prefix used by this table
     * @param log a valid logger
     */
    public CallStackTable(DatabaseInfo dbInfo, final String prefix, final Logger log) {
        super(dbInfo, "CALLSTACK", prefix, log);
        // -5 is Types.BIGINT, the same type as the callee column.
        this.caller = makeColumn(dbInfo, callerColumnName, -5, TableValidator.NOT_NULL, log);
        this.callee = makeColumn(dbInfo, calleeColumnName, Types.BIGINT, TableValidator.NOT_NULL, log);
        // -7 is Types.BIT, the same type the other tables use for flags.
        this.isPrimary = makeColumn(dbInfo, isPrimaryColumnName, -7, TableValidator.NOT_NULL, log);
    }
}
