/*
 * Maps user accounts in the USER table: writes are queued as Statements in a DatabaseScript that
 * the caller executes, while lookups run PreparedStatements directly on the given Connection.
 * Reading a user assembles a full object from its row, the decrypted password, the group name from
 * GROUP_TABLE, role names joined through USER_ROLE_TABLE, permissions from PERM_TABLE and
 * supervisors from USER_SUPERVISOR_TABLE. Passwords pass through CryptUtil.encrypt on every write
 * and CryptUtil.decrypt on every read. The account named "admin" is handled specially: removal by
 * name never matches it, and removeAll keeps its row and resets its password.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.Factory;
import flux.logging.Logger;
import flux.security.User;

import prisato.Master;
import prisato.security.UserComparator;
import prisato.security.UserImpl;
import prisato.util.CryptUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class UserTable extends Table {

	public static final String tableName = "USER";

	public static final String usernameColumnName = "USERNAME";

	public static final String passwordColumnName = "PASSWORD";

	public static final String displayNameColumnName = "DISPLAY_NAME";

	public static final String groupFkColumnName = "GROUP_FK";

	public final Column username;

	public final Column password;

	public final Column displayName;

	public final Column groupFk;

	/**
	 * Unlike the other write methods, this builds its own script from removeAll and executes it at
	 * once, returning the value DatabaseScript.execute reports.
	 */
	public long clear(Connection con, Logger log) throws SQLException {
		DatabaseScript script = new DatabaseScript();
		removeAll(script, log);
		return script.execute(con);
	}

	/**
	 * The user's group must already exist in GROUP_TABLE, since its key is unboxed for parameter
	 * 5, and the user must be a UserImpl for the password cast.
	 */
	public void addUser(DatabaseScript script, Connection con, Master master, long pk, User user, Logger log) throws SQLException, EngineException {
		final Long groupPk = master.getStore().getTableValidator().GROUP_TABLE.getPk(con, user.getGroup());
		Statement s = new Statement(dbInfo, makeInsertIntoTableSql());
		s.setLong(1, pk);
		s.setString(2, user.getUsername());
		s.setString(3, CryptUtil.encrypt(((UserImpl) user).getPassword(), log));
		s.setString(4, user.getDisplayName());
		s.setLong(5, groupPk.longValue());
		script.add(s);
	}

	/**
	 * Returns null when no row has this key.
	 */
	public String getUserNameByPk(Connection con, long userPk) throws SQLException {
		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT ").append(username).append(" FROM ").append(this).append(" WHERE ").append(pk).append(" = ?").toString());
		ps.setLong(1, userPk);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			return rs.getString(1);
		}
		return null;
	}

	/**
	 * Returns 0 when no row has this key.
	 */
	public long getGroupPkByUserPk(Connection con, long userPk) throws SQLException {
		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT ").append(groupFk).append(" FROM ").append(this).append(" WHERE ").append(pk).append(" = ?").toString());
		ps.setLong(1, userPk);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			return rs.getLong(1);
		}
		return 0;
	}

	/**
	 * Returns null when no row has this username; otherwise the user is filled from the row and
	 * then from the role, permission and supervisor tables, and its pk is set from the row.
	 */
	public User getUser(Master master, Connection con, String userId, Logger log) throws SQLException, EngineException {
		UserImpl user = null;

		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT * FROM ").append(this).append(" WHERE ").append(username).append(" = ?").toString());
		ps.setString(1, userId);
		ResultSet rs = ps.executeQuery();

		if (rs.next()) {
			user = new UserImpl();
			user.setUsername(userId);
			user.pk = rs.getLong(pk.toString());
			user.setPassword(CryptUtil.decrypt(rs.getString(password.toString()), log));
			user.setDisplayName(rs.getString(displayName.toString()));

			long groupPk = rs.getLong(groupFk.toString());

			// A stored group key of 0 is reported as the "default" group without a GROUP_TABLE
			// lookup.
			if (groupPk == 0) {
				user.setGroup("default");
			} else {
				user.setGroup(master.getStore().getTableValidator().GROUP_TABLE.getName(con, groupPk));
			}

			user.setRoles(getRoles(master, con, user.pk));
			user.setPermissions(master.getStore().getTableValidator().PERM_TABLE.getPermissions(master, con, user.pk, Master.getTypeAsBoolean(0)));
			user.setSupervisors(master.getStore().getTableValidator().USER_SUPERVISOR_TABLE.getSupervisors(con, master, user.pk));
		}
		return user;
	}

	/**
	 * The group must exist, since its key is unboxed; each matching key then goes through the full
	 * getUser by key, so a group of n users costs one query plus n full user loads.
	 */
	public SortedSet getUsers(Master master, Connection con, String groupname, Logger logger) throws SQLException, EngineException {
		// get pk for group, then the users in it
		final Long groupPk = master.getStore().getTableValidator().GROUP_TABLE.getPk(con, groupname);

		SortedSet users = new TreeSet(new UserComparator());
		String sql = new StringBuffer("SELECT ").append(pk).append(" FROM ").append(this).append(" WHERE ").append(groupFk).append(" = ?").toString();

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setLong(1, groupPk.longValue());
		ResultSet rs = ps.executeQuery();
		if (rs != null) {
			while (rs.next()) {
				users.add(getUser(master, con, rs.getLong(1), logger));
			}

			return users;
		} else
			return users;
	}

	/**
	 * Delegates to the inherited column check, comparing against the username column.
	 */
	public boolean exists(Connection con, String username) throws SQLException {
		return exists(con, this.username, username);
	}

	/**
	 * Joins users to groups on the group key and counts rows with both the username and the group
	 * name; the result is true only for a count of exactly 1.
	 */
	public boolean existsInGroup(Connection con, Master master, String username, String groupname) throws SQLException {
		boolean retVal = false;
		final GroupTable groupTable = master.getStore().getTableValidator().GROUP_TABLE;
		String sql = new StringBuffer("SELECT COUNT(").append(pk.fqColumnName()).append(") FROM ").append(this).append(",").append(groupTable).append(" WHERE ").append(this.username
				.fqColumnName()).append(" = ? AND ").append(groupFk.fqColumnName()).append(" = ").append(groupTable.pk.fqColumnName()).append(" AND ").append(groupTable.name
						.fqColumnName()).append(" = ?").toString();
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, username);
		ps.setString(2, groupname);
		ResultSet rs = ps.executeQuery();

		if (rs.next()) {
			retVal = (rs.getLong(1) == 1);
		}
		return retVal;
	}

	/**
	 * Joins the user table with USER_ROLE_TABLE on the user key and collects the usernames
	 * assigned to the role; an unassigned role gives an empty set.
	 */
	public Set getUserNamesByRole(Master master, Connection con, long rolePk) throws SQLException {
		Set retVal = new HashSet();

		// get all the users that are assigned to this role
		final UserRoleTable userRoleTable = master.getStore().getTableValidator().USER_ROLE_TABLE;
		String sql = new StringBuffer("SELECT ").append(username.fqColumnName()).append(" FROM ").append(this).append(", ").append(userRoleTable).append(" WHERE ").append(pk.fqColumnName()).append(" = ").append(userRoleTable.userPk.fqColumnName()).append(" AND ").append(
				userRoleTable.rolePk.fqColumnName()).append(" = ?").toString();
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setLong(1, rolePk);

		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			retVal.add(rs.getString(1));
		}

		return retVal;
	}

	/**
	 * Same assembly as the by-name getUser, but the object is made through Factory's security
	 * helper and the username is read from the row.
	 */
	public User getUser(Master master, Connection con, long pk, Logger log) throws SQLException, EngineException {

		User user = null;

		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT * FROM ").append(this).append(" WHERE ").append(this.pk).append(" = ?").toString());

		ps.setLong(1, pk);
		ResultSet rs = ps.executeQuery();

		if (rs.next()) {

			user = Factory.makeInstance().makeEngineHelper().makeSecurityHelper().makeUser();

			user.setUsername(rs.getString(username.toString()));

			user.setPassword(CryptUtil.decrypt(rs.getString(password.toString()), log));

			user.setDisplayName(rs.getString(displayName.toString()));

			long group_fk = rs.getLong(groupFk.toString());

			if (group_fk == 0) {
				user.setGroup("default");
			} else {
				user.setGroup(master.getStore().getTableValidator().GROUP_TABLE.getName(con, group_fk));
			}

			user.setRoles(getRoles(master, con, pk));

			user.setPermissions(master.getStore().getTableValidator().PERM_TABLE.getPermissions(master, con, pk, Master.getTypeAsBoolean(0)));

			user.setSupervisors(master.getStore().getTableValidator().USER_SUPERVISOR_TABLE.getSupervisors(con, master, pk));
		}

		return user;
	}

	/**
	 * Returns null when no row matches; the username column is made unique in the constructor, so
	 * at most one row can match.
	 */
	public Long getUserPk(Connection con, String username) throws SQLException {

		Long retVal = null;

		final String sql = new StringBuffer("SELECT ").append(pk).append(" FROM ").append(this).append(" WHERE ").append(this.username).append(" = ?").toString();

		PreparedStatement ps = con.prepareStatement(sql);

		ps.setString(1, username);

		ResultSet rs = ps.executeQuery();

		if (rs.next()) {
			retVal = new Long(rs.getLong(pk.toString()));
		}

		return retVal;
	}

	/**
	 * Queues deletion of the user row alone; dependent rows are queued separately by the
	 * name-based remove.
	 */
	public void remove(DatabaseScript script, long userPk) {
		String sql = new StringBuffer("DELETE FROM ").append(this).append(" WHERE ").append(pk).append(" = ?").toString();
		Statement s = new Statement(dbInfo, sql);
		s.setLong(1, userPk);
		script.add(s);
	}

	/**
	 * Because the query also requires username != "admin", asking to remove "admin" finds no row
	 * and returns false with nothing deleted.
	 */
	public boolean remove(Connection con, String username, Master master) throws SQLException {
		boolean retVal = false;
		String sql = new StringBuffer("SELECT ").append(pk).append(" FROM ").append(this).append(" WHERE ").append(this.username).append(" != ? AND ").append(this.username).append(" = ?")
				.toString();
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, "admin"); // hard coded admin
		ps.setString(2, username);

		ResultSet rs = ps.executeQuery();

		if (rs.next()) {
			// The user row, role assignments, permissions and locks are queued in one script and
			// executed together only after the key is found.
			DatabaseScript script = new DatabaseScript();
			long userPk = rs.getLong(1);
			remove(script, userPk);
			master.getStore().getTableValidator().USER_ROLE_TABLE.remove(script, 0, userPk);
			master.getStore().getTableValidator().PERM_TABLE.remove(script, userPk, Master.getTypeAsBoolean(0));
			master.getStore().getTableValidator().LOCK_TABLE.unlock(script, userPk);
			script.execute(con);
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Deletes every account except "admin" and then restores the admin row to a known password and
	 * no display name, so an admin account survives a full clear.
	 */
	public void removeAll(DatabaseScript script, Logger log) throws SQLException {
		Statement s = new Statement(dbInfo, new StringBuffer("DELETE FROM ").append(this).append(" WHERE ").append(username).append(" != ?").toString());
		s.setString(1, "admin"); // hard coded admin
		script.setLastStatement(s);

		// reset the admin's password to the default, 'admin', and clear its
		// display name
		s = new Statement(dbInfo, new StringBuffer("UPDATE ").append(this).append(" SET ").append(password).append(" = ?, ").append(displayName).append(" = ? WHERE ").append(username).append(
				" = ?").toString());
		// The password is encrypted before binding, the same way addUser and updateUser store it,
		// so getUser can decrypt it.
		s.setString(1, CryptUtil.encrypt("admin", log));
		s.setString(2, null);
		s.setString(3, "admin"); // hard coded admin
		script.add(s);
	}

	/**
	 * Changes only the password and display name; username and group stay as they are, and the row
	 * is picked by user.pk, which must therefore already be set.
	 */
	public void updateUser(DatabaseScript script, UserImpl user, Logger log) {

		String sql = new StringBuffer("UPDATE ").append(this).append(" SET ").append(password).append(" = ?, ").append(displayName).append(" = ? WHERE ").append(pk).append(" = ?").toString();

		Statement s = new Statement(dbInfo, sql);

		s.setString(1, CryptUtil.encrypt(user.getPassword(), log));
		s.setString(2, user.getDisplayName());
		s.setLong(3, user.pk);

		script.add(s);
	}

	/**
	 * Joins on the user's group key and returns that group's name, or null when the user has no
	 * row.
	 */
	public String getGroupName(Master master, Connection con, String userName) throws SQLException {

		final GroupTable groupTable = master.getStore().getTableValidator().GROUP_TABLE;

		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT ").append(groupTable.name.fqColumnName()).append(" FROM ").append(this).append(",").append(groupTable).append(
				" WHERE ").append(groupTable.pk.fqColumnName()).append(" = ").append(groupFk.fqColumnName()).append(" AND ").append(username.fqColumnName()).append(" = ?").toString());

		ps.setString(1, userName);
		ResultSet rs = ps.executeQuery();

		if (rs.next()) {
			return rs.getString(1);
		}
		return null;
	}

	private final SortedSet getRoles(Master master, Connection con, long userPk) throws SQLException {

		// A TreeSet returns role names in natural string order and collapses duplicate names.
		TreeSet retval = new TreeSet();

		// role names are found by joining the role table with the user-role table

		final UserRoleTable userRoleTable = master.getStore().getTableValidator().USER_ROLE_TABLE;
		final RoleTable roleTable = master.getStore().getTableValidator().ROLE_TABLE;

		String sql = new StringBuffer("SELECT ").append(roleTable.name.fqColumnName()).append(" FROM ").append(roleTable).append(",").append(userRoleTable).append(" WHERE ").append(
				userRoleTable.userPk.fqColumnName()).append(" = ? AND ").append(userRoleTable.rolePk.fqColumnName()).append(" = ").append(roleTable.pk.fqColumnName()).toString();

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setLong(1, userPk);
		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			retval.add(rs.getString(1));
		}

		return retval;
	}

	/**
	 * displayName is the only column made without NOT_NULL, which lets removeAll set it to null;
	 * the unique username backs the single-row lookups by name.
	 */
	public UserTable(DatabaseInfo dbInfo, String prefix, Logger log) {
		super(dbInfo, tableName, prefix, log);
		this.username = makeColumn(dbInfo, usernameColumnName, Types.VARCHAR, TableValidator.NOT_NULL, log);
		this.password = makeColumn(dbInfo, passwordColumnName, Types.VARCHAR, TableValidator.NOT_NULL, log);
		this.displayName = makeColumn(dbInfo, displayNameColumnName, Types.VARCHAR, null, log);
		this.groupFk = makeColumn(dbInfo, groupFkColumnName, Types.BIGINT, TableValidator.NOT_NULL, log);

		makeUnique(dbInfo, username.toString());
	}
}
