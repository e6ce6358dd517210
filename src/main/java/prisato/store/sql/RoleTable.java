/*
 * Maps the ROLE table, where each row holds a role name and a GROUP_FK pointing at a group pk, so
 * a role is identified by its name within its group. Lookups either resolve the group name to a pk
 * through GROUP_TABLE first, or join ROLE with the group table on that key. Most writes queue
 * Statements on a caller's DatabaseScript. The exception is remove by name, which builds and
 * executes its own script that also clears the role's user links, permissions and locks.
 * Permissions are loaded from PERM_TABLE with Master.getTypeAsBoolean(1) as the type flag.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.Role;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.security.RoleComparator;
import prisato.security.RoleImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 
 * Object representation of ROLE table
 *  
 */
public class RoleTable extends Table {
    public static final String TABLE_NAME = "ROLE";

    /**
     * Equals the literal passed to makeColumn for the name column in the constructor. The two are
     * not linked, so renaming the column means changing both places, and the same holds for
     * groupFkColumnName.
     */
    public static final String nameColumnName = "NAME";

    public static final String groupFkColumnName = "GROUP_FK";

    public final Column name;

    public final Column groupFk;

    /**
     * Binds, in insert order, the role pk, its name and its group pk. The connection is used only
     * to resolve the group pk. If GROUP_TABLE.getPk returns null for the group,
     * groupPk.longValue() throws NullPointerException before anything is queued.
     */
    public void addRole(DatabaseScript script, Connection con, Master master, long rolePk,
            String roleName, String groupName) throws EngineException, SQLException {
        Long groupPk = master.getStore().getTableValidator().GROUP_TABLE.getPk(con, groupName);
        Statement s = new Statement(dbInfo, makeInsertIntoTableSql());
        s.setLong(1, rolePk);
        s.setString(2, roleName);
        s.setLong(3, groupPk.longValue());
        script.add(s);
    }

    /**
     * Returns NAME for the role pk, or null when no row matches.
     */
    public String getRoleNameByPk(Connection con, long rolePk) throws SQLException,
            EngineException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                .append("SELECT ").append(name).append(" FROM ").append(this)
                .append(" WHERE ").append(pk).append(" = ?").toString());
        ps.setLong(1, rolePk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) { return rs.getString(1); }
        return null;
    }

    /**
     * Returns null either when the group is not found or when no role of that name exists in it.
     */
    public Role getRole(Master master, Connection con, String roleName, String groupName)
            throws SQLException, EngineException {
        RoleImpl role = null;
        Long groupPk = master.getStore().getTableValidator().GROUP_TABLE.getPk(con, groupName);
        if (groupPk != null) {
            String sql = new StringBuffer().append("SELECT * FROM ").append(
                    this).append(" WHERE ").append(name).append(" = ? AND ")
                    .append(groupFk).append(" = ?").toString();
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setString(1, roleName);
            ps.setLong(2, groupPk.longValue());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                role = new RoleImpl();
                // SELECT * is read by position here, relying on the table's column order placing
                // pk first and NAME second.
                role.pk = rs.getLong(1);
                role.name = rs.getString(2);
                role.group = groupName;
                role.setPermissions(master.getStore().getTableValidator().PERM_TABLE
                        .getPermissions(master, con, role.pk, Master
                                .getTypeAsBoolean(1)));
            }
        }

        return role;
    }

    /**
     * Uses the join-based getRolePk overload, which returns null for a missing role instead of
     * throwing.
     */
    public boolean exists(Connection con, Master master, String rolename, String groupname)
            throws SQLException {
        return getRolePk(con,master,rolename,groupname) != null;
    }
    
    /**
     * @return The rolePk for this (rolename,groupPk) combination
     */
    public long getRolePk(Connection con, String rolename, long groupPk)
            throws SQLException, EngineException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                .append("SELECT ").append(pk).append(" FROM ").append(this)
                .append(" WHERE ").append(name).append(" = ? AND ").append(
                        groupFk).append(" = ?").toString());
        ps.setString(1, rolename);
        ps.setLong(2, groupPk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) { return rs.getLong(1); }
        throw new EngineException(ErrorMessages.makeRoleDoesNotExist(rolename));
    }

    public Long getRolePk(Connection con, Master master, String rolename, String groupname)
            throws SQLException {
        Long retVal = null;
        GroupTable groupTable = master.getStore().getTableValidator().GROUP_TABLE;
        // One join query replaces the separate group lookup. Fully qualified names are needed
        // because both tables have pk and name columns, and an unqualified name would be
        // ambiguous.
        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                .append("SELECT ").append(pk.fqColumnName()).append(" FROM ")
                .append(this).append(",").append(groupTable).append(" WHERE ")
                .append(name.fqColumnName()).append(" = ? AND ").append(
                        groupFk.fqColumnName()).append(" = ").append(
                        groupTable.pk.fqColumnName()).append(" AND ").append(
                        groupTable.name.fqColumnName()).append(" = ?")
                .toString());
        ps.setString(1, rolename);
        ps.setString(2, groupname);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            retVal = new Long(rs.getLong(1));
        }
        return retVal;
    }

    /**
     * Returns every role of the group, ordered by RoleComparator, each with its permissions loaded
     * by one further PERM_TABLE query. As in addRole, a null group pk from GROUP_TABLE.getPk makes
     * longValue() throw.
     */
    public SortedSet getRolesByGroup(Connection con, String groupName, Master master)
            throws SQLException, EngineException {
        Long groupPk = master.getStore().getTableValidator().GROUP_TABLE
                .getPk(con, groupName);
        SortedSet retVal = new TreeSet(new RoleComparator());
        String sql = new StringBuffer().append("SELECT * ").append(" FROM ")
                .append(this).append(" WHERE ").append(groupFk).append(" = ?")
                .toString();
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setLong(1, groupPk.longValue());
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            RoleImpl role = new RoleImpl();
            // Here columns are read by name, not by position as in getRole.
            role.setName(rs.getString(this.name.toString()));
            role.pk = rs.getLong(this.pk.toString());
            role.setGroup(groupName);
            role.setPermissions(master.getStore().getTableValidator().PERM_TABLE
                    .getPermissions(master, con, role.pk, Master
                            .getTypeAsBoolean(1)));
            retVal.add(role);
        }
        return retVal;
    }

    /**
     * Finds the role by a join on the group name and queues an UPDATE of its name. If the role is
     * absent, nothing is queued and no error is raised. This method does not check whether newName
     * already exists in the group.
     */
    public void renameRole(DatabaseScript script, Connection con, Master master,
            String oldName, String newName, String groupName) throws SQLException {
        GroupTable groupTable = master.getStore().getTableValidator().GROUP_TABLE;
        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                .append("SELECT ").append(pk.fqColumnName()).append(" FROM ")
                .append(this).append(",").append(groupTable).append(" WHERE ")
                .append(name.fqColumnName()).append(" = ? AND ").append(
                        groupFk.fqColumnName()).append(" = ").append(
                        groupTable.pk.fqColumnName()).append(" AND ").append(
                        groupTable.name.fqColumnName()).append(" = ?")
                .toString());
        ps.setString(1, oldName);
        ps.setString(2, groupName);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            Statement s = new Statement(dbInfo, new StringBuffer().append(
                    "UPDATE ").append(this).append(" SET ").append(name)
                    .append(" = ? WHERE ").append(pk).append(" = ?")
                    .toString());
            s.setString(1, newName);
            s.setLong(2, rs.getLong(1));
            script.add(s);
        }
    }

    /**
     * Queues the deletion of the ROLE row alone. Related user-role, permission and lock rows are
     * left to the caller, unlike the name-based remove below.
     */
    public void remove(DatabaseScript script, long rolePk) {
        String sql = new StringBuffer().append("DELETE FROM ").append(this)
                .append(" WHERE ").append(pk).append(" = ?").toString();
        Statement s = new Statement(dbInfo, sql);
        s.setLong(1, rolePk);
        script.add(s);
    }

    /**
     * Returns false without changing anything when the role is not found in the group. Otherwise
     * it deletes the role and its dependent rows on con and returns true.
     */
    public boolean remove(Connection con, String rolename, String groupname, Master master)
            throws SQLException, EngineException {
        boolean retVal = false;
        Long groupPk = master.getStore().getTableValidator().GROUP_TABLE.getPk(con, groupname);
        String sql = new StringBuffer().append("SELECT ").append(pk).append(
                " FROM ").append(this).append(" WHERE ").append(groupFk)
                .append(" = ? AND ").append(name).append(" = ?").toString();
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setLong(1, groupPk.longValue());
        ps.setString(2, rolename);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // A fresh script is used so that the role row and its user-role, permission and lock
            // entries are all queued together before a single execute.
            DatabaseScript script=new DatabaseScript();
            long rolePk = rs.getLong(1);
            remove(script, rolePk);
            master.getStore().getTableValidator().USER_ROLE_TABLE.remove(script, 1,
                    rolePk);
            master.getStore().getTableValidator().PERM_TABLE.remove(script, rolePk,
                    Master.getTypeAsBoolean(1));
            master.getStore().getTableValidator().LOCK_TABLE.unlock(script,
                    rolePk);
            script.execute(con);
            retVal = true;
        }
        return retVal;
    }

    /**
     * Deletes every row with no WHERE clause. The statement is passed to the script through
     * setLastStatement rather than add.
     */
    public void removeAll(DatabaseScript script) {
        Statement s = new Statement(dbInfo, new StringBuffer("DELETE FROM ")
                .append(this).toString());
        script.setLastStatement(s);
    }

    /**
     * The pk column comes from the Table superclass. Only NAME and GROUP_FK are declared here,
     * both NOT_NULL.
     */
    public RoleTable(DatabaseInfo dbInfo, String prefix, Logger log) {
        super(dbInfo, TABLE_NAME, prefix, log);
        name = makeColumn(dbInfo, "NAME", Types.VARCHAR,
                TableValidator.NOT_NULL, log);
        groupFk = makeColumn(dbInfo, "GROUP_FK", Types.BIGINT,
                TableValidator.NOT_NULL, log);
    }
}
