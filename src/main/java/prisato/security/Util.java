/*
 * Decides whether a user holds a given permission. It joins the user's direct permissions with the
 * permissions of each role, looked up in the user's group, and then tests membership.
 */
package prisato.security;

import flux.EngineException;
import flux.security.AdministratorPermission;
import flux.security.GroupAdministratorPermission;
import flux.security.User;

import prisato.Master;

import java.security.Permission;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Util {
	
	
	public static boolean hasAdminPermissions(Connection con, User user, Master master) throws EngineException, SQLException {
		return hasPermission(con, user, master, new AdministratorPermission());
	}
	
	/**
	 * The permission is built from the user's own group, so it only checks admin rights over that
	 * group.
	 */
	public static boolean hasGroupAdminPermissions(Connection con, User user, Master master) throws EngineException, SQLException {
		return hasPermission(con, user, master, new GroupAdministratorPermission(user.getGroup()));
	}

	private final static boolean hasPermission(Connection con, User user, Master master, Permission permission) throws EngineException, SQLException {
		// A HashSet union makes contains depend on each Permission's equals and hashCode. A user
		// with no permissions and no roles yields an empty set and false.
		Set newUserPermissions = new HashSet();
		if (user.getPermissions() != null)
			newUserPermissions.addAll(user.getPermissions());
		if (user.getRoles() != null) {
			for (Iterator iterator = user.getRoles().iterator(); iterator.hasNext();) {
				String roleName = (String)iterator.next();
				// Each role is looked up in the user's group, so a role with the same name in
				// another group adds nothing.
				newUserPermissions.addAll(master.getStore().getTableValidator().PERM_TABLE.getRolePermissions(con, master, roleName, user.getGroup()));
			}
		}
		return newUserPermissions.contains(permission);
	}
}
