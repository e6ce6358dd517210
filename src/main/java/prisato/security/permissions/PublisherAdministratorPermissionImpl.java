/*
 * A publisher administration permission that reuses AllPermission's wildcard name matching and
 * read/write action matching.
 */
package prisato.security.permissions;

import flux.security.PublisherAdministratorPermission;

import java.security.Permission;

public class PublisherAdministratorPermissionImpl extends AllPermission {
	private static String PERMISSION_NAME = "PublisherAdministratorPermission";

	public boolean equals(Object obj) {
		if (obj instanceof PublisherAdministratorPermission) {
			PublisherAdministratorPermission perm =
				(PublisherAdministratorPermission) obj;

			return (getName().equalsIgnoreCase(perm.getName()) &&
				getActions().equalsIgnoreCase(perm.getActions()));
		}
		
		return false;
	}

	public int hashCode() {
		return getName().hashCode() + getActions().hashCode();
	}

	public boolean implies(Permission permission) {
		if (permission instanceof PublisherAdministratorPermission) {
			// The request is rewrapped as an AllPermission because the parent's implies rejects
			// any other type. For example, * with read, write implies a publisher permission on
			// any name with write.
			return super.implies(new AllPermission(PERMISSION_NAME,
				permission.getName(), 
				permission.getActions()));
		}

		return false;
	}

	public PublisherAdministratorPermissionImpl(String name, String actions) {
		super(PERMISSION_NAME, name, actions);
	}
}
