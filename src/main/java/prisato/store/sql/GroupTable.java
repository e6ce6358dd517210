/*
 * Maps the GROUP table, with NAME and EXPIRATION columns plus the pk from Table, and builds its
 * SQL by appending the table and column objects to string buffers. Lookups and single-row writes
 * run directly on a Connection, while deletes and renames are queued as Statements in a
 * DatabaseScript. The cascading remove first checks that no flow charts sit under the group's
 * path. It then queues deletion of the group's users and roles, their permission rows and locks,
 * and the group row, and executes all of these in one script.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class GroupTable extends Table {

    public static final String TABLE_NAME = "GROUP";

    public static final String nameColumnName = "NAME";
    public static final String expirationColumnName = "EXPIRATION";

    public final Column name;
    public final Column expiration;


    /**
     * Queues the delete-all statement in a fresh script and returns what the script's execute
     * reports.
     */
    public long clear(Connection con) throws SQLException {
       DatabaseScript script = new DatabaseScript();
       removeAll(script);
       return script.execute(con);
    }

    public void removeAll(DatabaseScript script) throws SQLException {
       // Every group except the one named "default" is deleted, so that group survives a clear.
       Statement s = new Statement(dbInfo, new StringBuffer().append("DELETE FROM ").append(this).append(" WHERE ").append(name).append(" != ?").toString());
       s.setString(1, "default");
       script.setLastStatement(s);
    }

    public void setExpiration(Connection con, long pk, Date expiration) throws SQLException {
        // Sets or clears the expiration of the row with the given pk; a null date is written as
        // SQL NULL, otherwise its milliseconds become a Timestamp.
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ").append(this).append(" SET ").append(this.expiration).append("=? WHERE ").append(this.pk).append(" =?").toString());

        if (expiration == null) {
            ps.setTimestamp(1, null);
        }
        else {
            ps.setTimestamp(1, new Timestamp(expiration.getTime()));
        }

        ps.setLong(2, pk);
        ps.execute();
    }

    public void putGroup(Connection con, long pk, String groupName, Date expiration) throws SQLException {
        // Parameters 1 to 3 are bound as pk, name and expiration, so they must follow the column
        // order produced by makeInsertIntoTableSql.
        PreparedStatement ps = con.prepareStatement(makeInsertIntoTableSql());
        ps.setLong(1, pk);
        ps.setString(2, groupName);
        if (expiration == null) {
            ps.setTimestamp(3, null);
        }
        else {
            ps.setTimestamp(3, new Timestamp(expiration.getTime()));
        }
        ps.executeUpdate();
    }

    public Long getPk(Connection con, String name) throws SQLException, EngineException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ").append(pk).append(" FROM ").append(this).append(" WHERE ").append(this.name).append(" = ?").toString());
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        // Names are unique, so at most one row matches; no match throws an error instead of
        // returning null.
        if (rs.next()) {
            return new Long(rs.getLong(1));
        }
        else {
            throw new EngineException(ErrorMessages.makeFailedToFindGroupOrRoleError(true, name));
        }
    }

    public boolean exists(Connection con, String name) throws SQLException, EngineException {
        return exists(con, this.name, name);
    }

    public Date getExpiration(Connection con, long pk) throws SQLException, EngineException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ").append(expiration).append(" FROM ").append(this).append(" WHERE ").append(this.pk).append(" = ?").toString());
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // A NULL expiration column is returned as null, while a missing row raises an error
            // naming the pk and table.
            return rs.getTimestamp(1);
        }
        else {
            throw new EngineException(ErrorMessages.makeIllegalPkError(new Long(pk).toString(), this.toString()));
        }
    }

    public String getName(Connection con, long pk) throws SQLException, EngineException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ").append(name).append(" FROM ").append(this).append(" WHERE ").append(this.pk).append(" = ?").toString());
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs.getString(1);
        }
        else {
            throw new EngineException(ErrorMessages.makeIllegalPkError(new Long(pk).toString(), this.toString()));
        }
    }

    /**
     * Uses SQL LIKE, so groupPattern may contain wildcards; "ops%" matches both "ops" and
     * "ops-east", and no match gives an empty set.
     */
    public Set getPks(Connection con, String groupPattern) throws SQLException {
        Set retVal = new HashSet();
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ").append(pk).append(" FROM ").append(this).append(" WHERE ").append(name).append(" like ?").toString());
        ps.setString(1, groupPattern);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            retVal.add(new Long(rs.getLong(1)));
        }
        return retVal;
    }

    public void remove(DatabaseScript script, long pk) {
        // Only adds the delete to the script; nothing runs until the script is executed.
        Statement s = new Statement(dbInfo, new StringBuffer().append("DELETE FROM ").append(this).append(" WHERE ").append(this.pk).append(" = ?").toString());
        s.setLong(1, pk);
        script.add(s);
    }

    public void rename(DatabaseScript script, String oldName, String newName) {
        // Matches on the old name, so an old name that no row has changes nothing.
        Statement s = new Statement(dbInfo, new StringBuffer().append("UPDATE ").append(this).append(" SET ").append(name).append(" = ? WHERE ").append(name).append(" = ?").toString());
        s.setString(1, newName);
        s.setString(2, oldName);
        script.setLastStatement(s);
    }

    /**
     Removes the group including users and roles belonging to it.  Throws an
     exception if the group contains flow charts.

     @param con
     @param master
     @param groupname
     @throws flux.EngineException
     @throws java.sql.SQLException
     @return boolean - have we successfully deleted it?
    */
    public boolean remove(Connection con, Master master, String groupname) throws EngineException, SQLException {

        boolean retVal = false;

        // getPk throws EngineException when no group has this name.
        Long groupPk = getPk(con, groupname);

        if (groupPk != null) {
            // The store is asked for the count under "/" + groupname + "/", for example "/sales/".
            // Any nonzero count stops the removal before anything is queued.
            if (master.getStore().size(con, new StringBuffer().append("/").append(groupname).append("/").toString(), master.getSystemLogger()) != 0) {
                throw new EngineException(ErrorMessages.makeCannotRemoveGroupThatHasFlowcharts(groupname));
            }

            // All deletions gather here and run together at the end, after both queries have been
            // read.
            DatabaseScript script = new DatabaseScript();

            UserTable userTable = master.getStore().getTableValidator().USER_TABLE;
            RoleTable roleTable = master.getStore().getTableValidator().ROLE_TABLE;
            PermissionTable permTable = master.getStore().getTableValidator().PERM_TABLE;
            LockTable lockTable = master.getStore().getTableValidator().LOCK_TABLE;

            // users
            PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ").append(userTable.pk).append(" FROM ").append(userTable).append(" WHERE ").append(userTable.groupFk).append(" = ?").toString());
            ps.setLong(1, groupPk.longValue());

            ResultSet rs = ps.executeQuery();
            // For each user in the group, its row, its permission rows (typed by
            // getTypeAsBoolean(0)) and its locks are queued for removal.
            while (rs.next()) {
                long userPk = rs.getLong(1);
                userTable.remove(script, userPk);
                permTable.remove(script, userPk, Master.getTypeAsBoolean(0));
                lockTable.unlock(script, userPk);
            }

            // roles
            ps = con.prepareStatement(new StringBuffer().append("SELECT ").append(roleTable.pk).append(" FROM ").append(roleTable).append(" WHERE ").append(roleTable.groupFk).append(" = ?").toString());
            ps.setLong(1, groupPk.longValue());

            rs = ps.executeQuery();
            // Roles get the same three removals, with permissions typed by getTypeAsBoolean(1).
            while (rs.next()) {
                long rolePk = rs.getLong(1);
                roleTable.remove(script, rolePk);
                permTable.remove(script, rolePk, Master.getTypeAsBoolean(1));
                lockTable.unlock(script, rolePk);
            }

            // group:
            remove(script, groupPk.longValue());

            // Nothing is deleted before this call; the group row was queued last, after its users
            // and roles.
            script.execute(con);

            retVal = true;
        }

        return retVal;
    }

    /**
     * The name column is a NOT NULL VARCHAR with a unique constraint, which getPk relies on;
     * expiration is a nullable TIMESTAMP.
     */
    public GroupTable(DatabaseInfo dbInfo, String prefix, Logger log) {
        super(dbInfo, TABLE_NAME, prefix, log);

        name = makeColumn(dbInfo, nameColumnName, Types.VARCHAR, TableValidator.NOT_NULL, log);
        expiration = makeColumn(dbInfo, expirationColumnName, Types.TIMESTAMP, null, log);

        makeUnique(dbInfo, name.toString());
    }

}
