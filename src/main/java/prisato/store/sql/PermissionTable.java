package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.AdministratorPermission;
import flux.security.GroupAdministratorPermission;
import flux.security.MessageAdministratorPermission;
import flux.security.NamespacePermission;
import flux.security.PublisherAdministratorPermission;
import flux.security.VariablePermission;

import prisato.Master;
import prisato.security.CachedPermissionEntry;
import prisato.security.PermissionComparator;
import prisato.security.RoleImpl;

import java.security.Permission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Table holding all the user and role permissions.
 */
public class PermissionTable extends Table {
	public static final String TABLE_NAME = "PERMISSION";
	public static final String ownerPkColumnName = "FK_USER_OR_ROLE_PK";
	public static final String permTypeColumnName = "TYPE";
	public static final String classNameColumnName = "CLASSNAME";
	public static final String nameColumnName = "NAME";
	public static final String actionsColumnName = "ACTIONS";
	public static final String variableNameColumnName = "VARIABLE_NAME";
	public static final String variableTypeColumnName = "VARIABLE_TYPE";
	public static final String actionNameColumnName = "ACTION_NAME";

	public final Column ownerPk;
	public final Column permType;
	public final Column className;
	public final Column name;
	public final Column actions;
	public final Column variableName;
	public final Column variableType;
	public final Column actionName;

	/**
	 * Adds the permission to the statement script.
	 *
	 * @param master    the master object
	 * @param script    DatabaseScript to append to
	 * @param pk        primary key
	 * @param owner    primary key of the owner of this permission
	 * @param type    the type of permission (user or role)
	 * @param permission    the permission to add to the statement
	 * @throws EngineException for any error
	 */
	public void addPermission(Master master, DatabaseScript script, final long pk, final long owner, final boolean type, final Permission permission)
	    throws EngineException {

		final String sql = "INSERT INTO " + this + " (" + this.pk + ", " + ownerPk + ", " +
		                   permType + ", " + className + ", " + name + ", " + actions + ", " +
		                   variableName + ", " + variableType + ", " + actionName + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

		final Statement s = new Statement(dbInfo, sql);

		s.setLong(1, pk);
		s.setLong(2, owner);
		// The boolean selects user or role ownership; the same owner pk can appear under both
		// types.
		s.setBoolean(3, type);
		s.setString(4, permission.getClass().getName());
		s.setString(5, permission.getName());
		s.setString(6, permission.getActions());

		if (permission instanceof VariablePermission) {
			final VariablePermission variablePermission = (VariablePermission) permission;

			s.setString(7, variablePermission.getVariableName());
			// A VariablePermission whose variable type is null throws NullPointerException here.
			s.setString(8, variablePermission.getVariableType().toString());
			s.setString(9, variablePermission.getActionName());
		} else {
			// Non-variable permissions store nulls, which the nullable column definitions in the
			// constructor allow.
			s.setString(7, null);
			s.setString(8, null);
			s.setString(9, null);
		}

		script.add(s);
	}

	/**
	 * Searches for permissions relating to <b>owner</b> of type <b>type</b>.
	 *
	 * @param master    the master object
	 * @param con       the sql connection
	 * @param owner     primary key of the owner
	 * @param type      user (false) or role (true) pk
	 *
	 * @return <b>SortedSet</b> of Permissions, or null if there are none.
	 * @throws SQLException for any failure
	 */
	public SortedSet getPermissions(final Master master, final Connection con, final long owner, final boolean
	                                type) throws SQLException {
		SortedSet retVal = null;

		final String sql = "SELECT * FROM " + this + " WHERE " + permType + " = ? AND " + ownerPk + " = ?";
		final PreparedStatement ps = con.prepareStatement(sql);

		ps.setBoolean(1, type);
		ps.setLong(2, owner);

		final ResultSet rs = ps.executeQuery();

		// No rows yields null rather than an empty set, so callers must check for null; the other
		// getters here return an empty set instead.
		if (rs.next()) {
			// PermissionComparator decides duplicates, so two permissions it ranks equal keep only
			// the first.
			retVal = new TreeSet(new PermissionComparator());
			do {
				// Columns 4 to 9 are read by position, so they depend on the column order SELECT *
				// returns: classname, name, actions, then the three variable columns.
				retVal.add(createPermissionObject(rs.getString(4), rs.getString(5),
				                                  rs.getString(6), rs.getString(7), rs.getString(8),
				                                  rs.getString(9)));
			} while (rs.next());
		}

		return retVal;
	}

	/**
	 * Remove the permissions for <b>owner</b> of type <b>type</b>.
	 *
	 * @param script    DatabaseScript to append to
	 * @param owner     primary key of the owner
	 * @param type        user (false) or role (true) pk
	 */
	public void remove(final DatabaseScript script, final long owner, final boolean type) {
		final String sql = "DELETE FROM " + this + " WHERE " + permType + " = ? AND " + ownerPk + " = ?";
		final Statement s = new Statement(dbInfo, sql);

		s.setBoolean(1, type);
		s.setLong(2, owner);
		script.add(s);
	}

	/**
	 * Clears all entries from the table except those owned by the admin
	 * user. Nothing is removed if there is no admin user.
	 *
	 * @param con    the sql connection
	 * @param master the master object
	 * @throws SQLException for any failure
	 */
	public void clear(final Connection con, final Master master) throws SQLException {
		// When no admin user exists, nothing is deleted at all rather than everything.
		final Long adminPk = getAdminPk(con, master);
		if (adminPk != null) {
			// Only the admin user's own rows survive; role rows are removed even when the role pk
			// equals the admin pk.
			final String sql = "DELETE FROM " + this + " WHERE NOT (" + permType + " = ? AND " + ownerPk + " = ?)";
			final PreparedStatement ps = con.prepareStatement(sql);
			ps.setBoolean(1, Master.getTypeAsBoolean(0));
			ps.setLong(2, adminPk.longValue());
			ps.executeUpdate();
		}
	}

	/**
	 * Removes all the permissions associated with roles.
	 *
	 * @param script    DatabaseScript to append to
	 */
	public void removeAllRolePermissions(final DatabaseScript script) {
		final String sql = "DELETE FROM " + this + " WHERE " + permType + " = ?";
		final Statement s = new Statement(dbInfo, sql);

		// Type 1 maps to the role flag, matching the true value documented as role in
		// getPermissions.
		s.setBoolean(1, Master.getTypeAsBoolean(1));
		script.add(s);
	}

	/**
	 * Removes all the permissions associated with users by appending to
	 * the statement script.  This will not remove the permissions held
	 * by the user "admin".
	 *
	 * @param script    DatabaseScript to append to
	 * @param con    the sql connection
	 * @param master the master object
	 * @throws SQLException for any failure
	 */
	public void removeAllUserPermissions(final DatabaseScript script, final Connection con,
	                                     final Master master) throws SQLException {
		final Long adminPk = getAdminPk(con, master);
		if (adminPk != null) {
			// Only user-type rows are removed, and the admin user's own rows are kept.
			final String sql = "DELETE FROM " + this + " WHERE " + permType + " = ? AND " + ownerPk + " != ?";
			final Statement s = new Statement(dbInfo, sql);

			s.setBoolean(1, Master.getTypeAsBoolean(0));
			s.setLong(2, adminPk.longValue());
			script.add(s);
		}
	}

	/**
	 * Return a set of FLUX permissions that represent the list stored
	 * within the table for a user with name <b>username</b>.
	 *
	 * @param con        the sql connection
	 * @param master    the master object
	 * @param username    name of the user who the permission was created for
	 * @return Set of flux permissions or empty set if there are none
	 * @throws SQLException for any failure
	 */
	public Set getUserPermissions(final Connection con, final Master master, final String username) throws SQLException
	{
		final Set retVal = new HashSet();
		final UserTable userTable = master.getStore().getTableValidator().USER_TABLE;

		// The table join means a username with no user row yields an empty set, not an error.
		final String sql = "SELECT * FROM " + this + "," + userTable + " WHERE " +
		                   permType.fqColumnName() + " = ? AND " +
		                   ownerPk.fqColumnName() + " = " + userTable.pk.fqColumnName() +
		                   " AND " + userTable.username.fqColumnName() + " = ?";

		final PreparedStatement ps = con.prepareStatement(sql);
		ps.setBoolean(1, Master.getTypeAsBoolean(0));
		ps.setString(2, username);

		final ResultSet rs = ps.executeQuery();
		String className, name, actions;
		while (rs.next()) {
			className = rs.getString(4);
			name = rs.getString(5);
			actions = rs.getString(6);
			retVal.add(createPermissionObject(className, name, actions,
			                                  rs.getString(7), rs.getString(8), rs.getString(9)));
		}
		return retVal;
	}

	/**
	 * Returns the set of FLUX permissions assigned to roles of the
	 * group <b>groupname</b>.  Empty set otherwise.
	 *
	 * @param con        the sql connection
	 * @param master    the master object
	 * @param roleName    name of the role
	 * @param groupname    the name of the group associated with this role
	 * @return Set of flux permissions or empty set if there are none
	 * @throws EngineException for any error
	 * @throws SQLException for any failure
	 */
	public Set getRolePermissions(final Connection con, final Master master, final String roleName, final String
	                              groupname) throws SQLException, EngineException {
		// If the group name is unknown, groupPk may be null and unboxing it below throws
		// NullPointerException.
		final Long groupPk = master.getStore().getTableValidator().GROUP_TABLE.getPk(con, groupname);
		final Set retVal = new HashSet();
		final RoleTable roleTable = master.getStore().getTableValidator().ROLE_TABLE;

		final String sql = "SELECT * FROM " + this + "," + roleTable + " WHERE " +
		                   permType.fqColumnName() + " = ? AND " +
		                   ownerPk.fqColumnName() + " = " + roleTable.pk.fqColumnName() +
		                   " AND " + roleTable.groupFk.fqColumnName() + " = ?";

		final PreparedStatement ps = con.prepareStatement(sql);
		ps.setBoolean(1, Master.getTypeAsBoolean(1));
		ps.setLong(2, groupPk.longValue());

		final ResultSet rs = ps.executeQuery();
		String className, name, actions;
		while (rs.next()) {
			className = rs.getString(4);
			name = rs.getString(5);
			actions = rs.getString(6);
			retVal.add(createPermissionObject(className, name, actions,
			                                  rs.getString(7), rs.getString(8), rs.getString(9)));
		}
		return retVal;
	}

	/**
	 * Returns the map of username or roles and the permissions
	 * associated with each username or role.  At most <b>cacheCount</b>
	 * permissions are read; user permissions come first, then role
	 * permissions if the limit is not yet reached.
	 *
	 * @param con        the sql connection
	 * @param master    the master object
	 * @param cacheCount    number of permissions to cache
	 * @return Map of the format &lt;String&gt;name or &lt;RoleImpl&gt;role -&gt;
	 * &lt;CachedPermissionEntry&gt;permissionMap.
	 * @throws SQLException for any failure
	 */
	public Map getAllPermissions(final Connection con, final Master master, long cacheCount) throws SQLException {
		final Map retVal = new HashMap();
		final UserTable userTable = master.getStore().getTableValidator().USER_TABLE;

		final String sql = "SELECT * FROM " + this + "," + userTable + " WHERE " +
		                   permType.fqColumnName() + " = ? AND " +
		                   ownerPk.fqColumnName() + " = " + userTable.pk.fqColumnName();

		final PreparedStatement ps = con.prepareStatement(sql);
		ps.setBoolean(1, Master.getTypeAsBoolean(0));
		final ResultSet rs = ps.executeQuery();
		rs.getMetaData();

		String className, name, actions, variableName, variableType, actionName;
		String databaseName;
		// cacheCount is checked after rs.next(), so one extra row is fetched and skipped when the
		// limit is hit.
		while (rs.next() && cacheCount > 0) {
			cacheCount--;
			// Column 11 is a column of the joined user table, counted after this table's nine
			// columns; reordering either table's columns shifts it.
			databaseName = rs.getString(11);
			if (!retVal.containsKey(databaseName)) {
				retVal.put(databaseName, new CachedPermissionEntry());
			}
			className = rs.getString(4);
			name = rs.getString(5);
			actions = rs.getString(6);
			variableName = rs.getString(7);
			variableType = rs.getString(8);
			actionName = rs.getString(9);

			((CachedPermissionEntry) retVal.get(databaseName)).getPermissionSet().add(
			    createPermissionObject(className, name, actions,
			                           variableName, variableType, actionName));
		}

		// Only the budget left after user rows goes to roles; with cacheCount 10 and 7 user rows,
		// at most 3 role permissions are read.
		if (cacheCount > 0)
			appendAllRolePermissions(con, master, retVal, cacheCount);

		return retVal;
	}

	/**
	 * Changes all permissions with <b>oldName</b> to <b>newName</b>.
	 *
	 * @param script 		to add statements
	 * @param oldName		old group name
	 * @param newName		new group name
	 */
	public void renameGroupPermissions(final DatabaseScript script, final String oldName, final String newName)  {
		// Every row with a matching name is renamed, whatever its permission class or owner.
		final Statement s = new Statement(dbInfo, "UPDATE " + this + " SET " + name + " = ? WHERE " + name + " = ?");
		s.setString(1, newName);
		s.setString(2, oldName);
		script.add(s);
	}

	/**
	 * Appends to the current map all the permissions set for every
	 * role in the database.
	 *
	 * @param con    the sql connection
	 * @param master the master object
	 * @param retVal permission map
	 * @param cacheCount	only cache these many permissions
	 * @throws SQLException for any failure
	 */
	private final void appendAllRolePermissions(final Connection con, final Master master, final Map retVal, long cacheCount) throws SQLException {

		final RoleTable roleTable = master.getStore().getTableValidator().ROLE_TABLE;
		final GroupTable groupTable = master.getStore().getTableValidator().GROUP_TABLE;
		final String sql = "SELECT * FROM " + this + "," + roleTable + "," + groupTable + " WHERE " +
		                   permType.fqColumnName() + " = ? AND " +
		                   ownerPk.fqColumnName() + " = " + roleTable.pk.fqColumnName() +
		                   " AND " + roleTable.groupFk.fqColumnName() + " = " +
		                   groupTable.pk.fqColumnName();

		final PreparedStatement ps = con.prepareStatement(sql);
		ps.setBoolean(1, Master.getTypeAsBoolean(1));

		final ResultSet rs = ps.executeQuery();

		String className, name, actions;
		RoleImpl role;
		// cacheCount is a local copy, so the decrement here does not affect the caller's count.
		while (rs.next() && cacheCount > 0) {
			cacheCount--;

			// RoleImpl is used as a map key, so rows for the same role merge only if RoleImpl
			// defines equality on name and group.
			role = new RoleImpl();
			// Columns 11 and 14 are positions in the three-table join and depend on the role and
			// group column order.
			role.setName(rs.getString(11));
			role.setGroup(rs.getString(14));

			if (!retVal.containsKey(role)) {
				retVal.put(role, new CachedPermissionEntry());
			}

			className = rs.getString(4);
			name = rs.getString(5);
			actions = rs.getString(6);
			((CachedPermissionEntry) retVal.get(role)).getPermissionSet().add(
			    createPermissionObject(className, name, actions,
			                           rs.getString(7), rs.getString(8), rs.getString(9)));
		}
	}

	/**
	 * Returns the primary key of the administrator.
	 *
	 * @param con    the <b>Connection</b> object to perform the search
	 *        on
	 * @param master the master object
	 * @return the <b>Long</b> object representing the primary key of
	 *         the admin
	 * @throws SQLException for any problem
	 */
	private final Long getAdminPk(final Connection con, final Master master) throws SQLException {
		// The admin is found only by the literal username "admin".
		return master.getStore().getTableValidator().USER_TABLE.getUserPk(con, "admin");
	}

	/**
	 * Create a permission object from the input parameters.
	 *
	 * @param className full classname of the source class
	 * @param name name of the permission
	 * @param actions actions allowed on the resource
	 * @param variableName name of the stored variable
	 * @param variableType the type of the satellite resource
	 * @param actionName method name to check
	 * @return the permission, or null if the class name is not known
	 */
	private final Permission createPermissionObject(final String className, final String name,
	                                          final String actions,
	                                          final String variableName,
	                                          final String variableType,
	                                          final String actionName) {
		Permission retVal = null;

		// An unknown class name returns null, which then gets added to the result sets.
		if (className.equals("flux.security.AdministratorPermission")) {
			retVal = new AdministratorPermission();
		} else if (className.equals("flux.security.NamespacePermission")) {
			retVal = new NamespacePermission(name, actions);
		} else if (className.equals("flux.security.PublisherAdministratorPermission")) {
			retVal = new PublisherAdministratorPermission(name, actions);
		} else if (className.equals("flux.security.GroupAdministratorPermission")) {
			retVal = new GroupAdministratorPermission(name);
		} else if (className.equals("flux.security.MessageAdministratorPermission")) {
			retVal = new MessageAdministratorPermission(name, actions);
		} else if (className.equals("flux.security.VariablePermission")) {
			// A stored VariablePermission with a null variable type throws NullPointerException
			// here.
			if (variableType.equals("flow_chart")) {
				retVal = new VariablePermission(name, variableName);
			} else {
				retVal = new VariablePermission(name, actionName, variableName);
			}
		}

		return retVal;
	}

	/**
	 * Constructor.
	 *
	 * @param dbInfo    the <b>DatabaseInfo</b> object containing connection
	 *        and vender information to the database.
	 * @param prefix    Prefix string for the table name.
	 * @param log    the log object
	 */
	public PermissionTable(final DatabaseInfo dbInfo, final String prefix, final Logger log) {
		super(dbInfo, TABLE_NAME, prefix, log);

		this.ownerPk     = makeColumn(dbInfo, ownerPkColumnName, Types.BIGINT,
		                              TableValidator.NOT_NULL, log);
		this.permType    = makeColumn(dbInfo, permTypeColumnName, Types.BIT,
		                              TableValidator.NOT_NULL, log);
		this.className   = makeColumn(dbInfo, classNameColumnName, Types.VARCHAR,
		                              TableValidator.NOT_NULL, log);
		this.name        = makeColumn(dbInfo, nameColumnName, Types.VARCHAR,
		                              TableValidator.NOT_NULL, log);
		this.actions     = makeColumn(dbInfo, actionsColumnName, Types.VARCHAR,
		                              null, log);
		this.variableName = makeColumn(dbInfo, variableNameColumnName, Types.VARCHAR,
		                               null, log);
		this.variableType = makeColumn(dbInfo, variableTypeColumnName, Types.VARCHAR,
		                               null, log);
		this.actionName   = makeColumn(dbInfo, actionNameColumnName, Types.VARCHAR,
		                               null, log);
	}
}
