/*
 * A Java permission named after a group, with no actions, that covers everything under that
 * group's slash-wrapped namespace.
 */
package prisato.security.permissions;

import flux.security.GroupAdministratorPermission;
import flux.security.NamespacePermission;

import java.security.Permission;

/**
 * Implies an equal group administrator permission and any namespace permission
 * within the group's namespace.
 */
public class GroupAdministratorPermissionImpl extends Permission {

	public int hashCode() {
		return getName().hashCode();
	}

	/**
	 * Compares names case-insensitively.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof GroupAdministratorPermission)) {
			return false;
		}

		GroupAdministratorPermission x = (GroupAdministratorPermission) obj;

		// Two null names count as equal; a null on only one side does not.
		if ((x.getName() != null) && (getName() != null)) {
			return getName().equalsIgnoreCase(x.getName());
		} else if ((x.getName() == null) && (getName() == null)) {
			return true;
		}

		return false;
	}

	public String getActions() {
		return null;
	}

	public boolean implies(Permission perm) {
		if (equals(perm)) {
			return true;
		}

		if (perm instanceof NamespacePermission) {
			String groupName = getName();
			String namespace = perm.getName();
			if (groupName == null || namespace == null) {
				return false;
			}
			// Matching is a case-insensitive prefix test on /group/, so group Sales implies
			// /sales/reports/ but not /salesforce/, because the trailing slash is part of the
			// prefix.
			return namespace.toLowerCase().startsWith(
				toGroupNamespace(groupName).toLowerCase());
		}

		return false;
	}

	/**
	 * Wraps the group name in leading and trailing slashes.
	 */
	private static String toGroupNamespace(String groupName) {
		// Slashes are added only when missing, so /sales and sales both become /sales/.
		if (!groupName.startsWith("/")) {
			groupName = "/" + groupName;
		}
		if (!groupName.endsWith("/")) {
			groupName = groupName + "/";
		}
		return groupName;
	}
	
	public GroupAdministratorPermissionImpl(String name) {
		super(name);
	}
}
