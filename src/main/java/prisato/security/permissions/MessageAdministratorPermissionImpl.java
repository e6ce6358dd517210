/*
 * A permission for message administration built on AllPermission; equals compares names and
 * actions case-insensitively.
 */
package prisato.security.permissions;

import flux.security.MessageAdministratorPermission;

import java.security.Permission;

public class MessageAdministratorPermissionImpl extends AllPermission {

	private static final String PERMISSION_NAME = 
		"MessageAdministratorPermission";

	public boolean implies(Permission permission) {
		if (permission instanceof MessageAdministratorPermission) {
			// AllPermission.implies accepts only AllPermission arguments, so the request is
			// rewrapped with the same name and actions. A * name then matches any message
			// administrator permission whose actions are covered.
			return super.implies(new AllPermission(PERMISSION_NAME,
				permission.getName(), permission.getActions()));
		} 

		return false;
	}

	public int hashCode() {
		return getName().hashCode() + getActions().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof MessageAdministratorPermission) {
			MessageAdministratorPermission perm =
				(MessageAdministratorPermission) obj;

			return (getName().equalsIgnoreCase(perm.getName()) &&
				getActions().equalsIgnoreCase(perm.getActions()));
		}

		return false;
	}
	
	public MessageAdministratorPermissionImpl(String name, String actions) {
		super(PERMISSION_NAME, name, actions);
	}

}
