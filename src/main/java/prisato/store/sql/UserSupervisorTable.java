/*
 * Stores and reads supervisor links: each row ties a subordinate user to a supervisor, optionally
 * within one role, and the supervisor is either a user or a role. addSupervisor resolves the
 * supervisor name first as a user and then as a role in the given group, validates the match, and
 * queues an insert in a DatabaseScript rather than running it. getSupervisors and
 * getSubordinateUserPks read links on a live Connection and reach the user and role tables through
 * Master's table validator. The boolean TYPE column records which table FK_USER_OR_ROLE_PK points
 * into, and readers use it to pick the table.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.security.RoleImpl;
import prisato.security.SupervisorComparator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class UserSupervisorTable extends Table {

	public static final String TABLE_NAME = "USR_SUPR_REL";

	public static final String userFkColumnName = "FK_USER_PK";

	public static final String roleFkColumnName = "FK_ROLE_PK";

	public static final String superFkColumnName = "FK_USER_OR_ROLE_PK";

	public static final String typeColumnName = "TYPE"; // role or user

	/**
	 * Values written to and compared against the TYPE column, so the role or user meaning of a row
	 * rests on these two constants.
	 */
	public static final boolean ROLE = true;

	public static final boolean USER = false;

	public final Column userFk;

	public final Column roleFk;

	public final Column superFk; // could be the pk of a user or a role

	public final Column type; // if user, false; if role, true

	/**
	 * Queues one link row and executes nothing; the five parameter positions must line up with the
	 * columns of the statement makeInsertIntoTableSql builds.
	 */
	public void addSupervisor(DatabaseScript script, Connection con, Master master, long pk, String name, String groupname, long userFk, Long roleFk) throws SQLException, EngineException {

		Statement s = new Statement(dbInfo, makeInsertIntoTableSql());
		s.setLong(1, pk);
		s.setLong(2, userFk);

		if (roleFk == null) {
			// A null roleFk is stored as SQL NULL typed BIGINT, giving a link that is not tied to
			// any role; getSubordinateUserPks matches such rows with IS NULL.
			s.setObject(3, null, Types.BIGINT);
		} else {
			s.setLong(3, roleFk.longValue());
		}

		// This lookup throws EngineException for an unknown name, a user in the wrong group or an
		// over-full supervisor role, and in each case nothing has yet been added to the script.
		final SuperPk superPk = getSupervisorPkFromUserTableOrRoleTable(con, master, name, groupname, roleFk);

		s.setLong(4, superPk.getSuperPk());
		s.setBoolean(5, superPk.getType());
		script.add(s);
	}

	/**
	 * Builds a map from role name to supervisor name for one subordinate user, ordered by
	 * SupervisorComparator; two rows with the same role name leave only the last one read, because
	 * put replaces the earlier value.
	 */
	public SortedMap getSupervisors(Connection con, Master master, long userPk) throws SQLException, EngineException {
		SortedMap supervisors = new TreeMap(new SupervisorComparator());

		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT ").append(superFk).append(", ").append(roleFk).append(", ").append(type).append(" FROM ").append(this).append(
				" WHERE ").append(userFk).append(" = ? ").toString());

		ps.setLong(1, userPk);
		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			SuperPk superPk = new SuperPk(rs.getLong(1), rs.getBoolean(3));
			// getLong returns 0 for SQL NULL, so a link without a role yields roleFk 0 and a null
			// role name as the map key.
			long roleFk = rs.getLong(2);
			String rolename = (roleFk == 0 ? null : master.getStore().getTableValidator().ROLE_TABLE.getRoleNameByPk(con, roleFk));
			supervisors.put(rolename, getSupervisorName(con, master, superPk));
		}

		return supervisors;
	}

	/**
	 * The type flag chooses the table the key is looked up in; ROLE and USER cover both boolean
	 * values, so exactly one lookup runs.
	 */
	private final String getSupervisorName(Connection con, Master master, SuperPk superPk) throws SQLException, EngineException {
		String name = null;
		if (superPk.type == ROLE) {
			name = master.getStore().getTableValidator().ROLE_TABLE.getRoleNameByPk(con, superPk.superPk);
		} else if (superPk.type == USER) {
			name = master.getStore().getTableValidator().USER_TABLE.getUserNameByPk(con, superPk.superPk);
		}
		return name;
	}

	/**
	 * Returns the keys of users whose link names the given supervisor key and type, together with
	 * either the given role or no role at all; duplicate keys collapse in the HashSet.
	 */
	public Set getSubordinateUserPks(Connection con, long superFk, boolean type, Long roleFk) throws SQLException {

		StringBuffer sql = new StringBuffer(new StringBuffer("SELECT ").append(userFk).append(" FROM ").
				append(this).append(" WHERE ").append(this.superFk).append(" = ? AND ").append(this.type).append(
						" = ? AND ").append(this.roleFk).toString());

		// SQL "= NULL" never matches a row, so the null case needs IS NULL; the statement then has
		// two parameters instead of three, e.g. superFk 7, type ROLE, roleFk null binds only 7 and
		// true.
		if (roleFk != null) {
			sql.append(" = ?");

		} else {
			sql.append(" IS NULL ");
		}

		PreparedStatement ps = con.prepareStatement(sql.toString());
		ps.setLong(1, superFk);
		ps.setBoolean(2, type);

		if (roleFk != null) {
			ps.setLong(3, roleFk.longValue());
		}

		ResultSet rs = ps.executeQuery();

		Set retVal = new HashSet();

		while (rs.next()) {
			retVal.add(new Long(rs.getLong(1)));
		}

		return retVal;
	}

	/**
	 * Queues deletion of the rows where the user is the subordinate; rows where the user's key
	 * sits in the supervisor column are not matched by this statement.
	 */
	public void removeForUserPk(DatabaseScript script, long userPk) {
		String sql = new StringBuffer("DELETE FROM ").append(this).append(" WHERE ").append(userFk).append(" = ?").toString();
		Statement s = new Statement(dbInfo, sql);
		s.setLong(1, userPk);
		script.add(s);
	}

	private final SuperPk getSupervisorPkFromUserTableOrRoleTable(Connection con, Master master, String name, String groupname, Long roleFk) throws SQLException, EngineException {
		// the name is looked up as a user first; if no such user exists,
		// it is looked up as a role in the given group

		Long superPk = getUserPk(con, name, master);

		if (superPk == null) {
			superPk = getRolePk(con, master, name, groupname);

			if (superPk == null) {
				throw new EngineException(ErrorMessages.makeUserOrRoleDoesNotExist(name));
			} else {
				// With max 1, a role with zero or one assigned users passes and a role with two
				// raises the invalid supervisor error.
				checkValidSupervisorRole(con, master, superPk.longValue(), name, groupname, 1);
				return new SuperPk(superPk, ROLE);
			}
		}

		// A name found as a user must also belong to groupname, otherwise the insert is refused
		// with an EngineException.
		checkGroupName(master, con, name, groupname);

		return new SuperPk(superPk, USER);
	}

	/**
	 * Counts the users assigned to the role in USER_ROLE_TABLE and fails only when the count is
	 * strictly greater than max, so exactly max users is still allowed.
	 */
	public void checkValidSupervisorRole(Connection con, Master master, long rolePk, String rolename, String groupname, int max) throws SQLException, EngineException {
		UserRoleTable user_role = master.getStore().getTableValidator().USER_ROLE_TABLE;

		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT COUNT(*) FROM ").append(user_role).append(" WHERE ").append(user_role.rolePk).append(" = ?").toString());
		ps.setLong(1, rolePk);
		ResultSet rs = ps.executeQuery();
		// a supervisor role may have at most max users assigned to it
		if (rs.next() && (rs.getInt(1) > max)) {
			throw new EngineException(ErrorMessages.makeInvalidSupervisor(rolename, groupname));
		}
	}

	public void checkValidToAddToThisRole(Connection con, Master master, String username, RoleImpl role, int max) throws SQLException, EngineException {
		// max param states that maximum number of users that can be in a role
		// at any 1 time

		// find out if role supr_pk is in supr_rel
		// if yes, find out how many users are assigned to this role
		// if >= max, throw exception

		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT COUNT(*) FROM ").append(this).append(" WHERE ").append(superFk).append(" = ?").toString());
		ps.setLong(1, role.pk);
		ResultSet rs = ps.executeQuery();

		if (rs.next() && (rs.getInt(1) > 0)) // the role is a supr
		{
			UserRoleTable user_role = master.getStore().getTableValidator().USER_ROLE_TABLE;
			PreparedStatement ps2 = con.prepareStatement(new StringBuffer("SELECT COUNT(*) FROM ").append(user_role).append(" WHERE ").append(user_role.rolePk).append(" = ?").toString());
			ps2.setLong(1, role.pk);
			ResultSet rs2 = ps2.executeQuery();
			// The test here is >= because the count is taken before the new user is added: with
			// max 1 and one user already assigned, adding a second throws.
			if (rs2.next()) {
				rs2.getInt(1); // = the number of users assigned to the role
				// (ie users that might be sub's
				if (rs2.getInt(1) >= max) {
					throw new EngineException(ErrorMessages.makeCannotAddToSupervisorRole(username, role.getName(), role.getGroup()));
				}
			}
		}
	}

	/**
	 * The group comparison ignores case, so a stored group "Sales" matches a requested "sales".
	 */
	private final void checkGroupName(Master master, Connection con, String name, String groupname) throws SQLException, EngineException {
		if (master.getStore().getTableValidator().USER_TABLE.getGroupName(master, con, name).equalsIgnoreCase(groupname) == false) {
			throw new EngineException(ErrorMessages.makeUserDoesNotExistInExpectedGroup(name, groupname));
		}
	}

	private final Long getUserPk(Connection con, String username, Master master) throws SQLException {
		return master.getStore().getTableValidator().USER_TABLE.getUserPk(con, username);
	}

	private final Long getRolePk(Connection con, Master master, String rolename, String groupname) throws SQLException {
		return master.getStore().getTableValidator().ROLE_TABLE.getRolePk(con, master, rolename, groupname);
	}

	/**
	 * roleFk is the only column made without NOT_NULL, which is what lets addSupervisor store
	 * role-less links; TYPE is a BIT holding ROLE or USER.
	 */
	public UserSupervisorTable(DatabaseInfo dbInfo, String prefix, Logger log) {
		super(dbInfo, TABLE_NAME, prefix, log);
		userFk = makeColumn(dbInfo, userFkColumnName, Types.BIGINT, TableValidator.NOT_NULL, log);
		roleFk = makeColumn(dbInfo, roleFkColumnName, Types.BIGINT, null, log);
		superFk = makeColumn(dbInfo, superFkColumnName, Types.BIGINT, TableValidator.NOT_NULL, log);
		type = makeColumn(dbInfo, typeColumnName, Types.BIT, TableValidator.NOT_NULL, log);
	}

	/**
	 * Pairs a supervisor key with the flag saying whether it is a role key (true) or a user key
	 * (false).
	 */
	private class SuperPk {
		private long superPk;
		private boolean type;

		public long getSuperPk() {
			return superPk;
		}

		public boolean getType() {
			return type;
		}

		public SuperPk(long superPk, boolean type) {
			this.superPk = superPk;
			this.type = type;
		}
	}
}
