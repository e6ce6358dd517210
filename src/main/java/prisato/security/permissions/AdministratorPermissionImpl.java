/*
 * A Java security permission with no actions and a hash taken from its name; it counts as equal to
 * any AdministratorPermission, whatever that permission's name.
 */
package prisato.security.permissions;

import flux.security.AdministratorPermission;

import prisato.util.ArgVerifier;

import java.security.Permission;

/**
 * Implies every Flux permission.
 */
public class AdministratorPermissionImpl extends Permission {

	public int hashCode() {
		return getName().hashCode();
	}

	/**
	 * Equal to any AdministratorPermission.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof AdministratorPermission) {
			return true;
		}
		return false;
	}

	public String getActions() {
		return null;
	}

	public boolean implies(Permission perm) {
		// Classification is left wholly to ArgVerifier; the name of this permission plays no part
		// in what it implies.
		if (ArgVerifier.isFluxPermission(perm)) {
			return true;
		}

		return false;
	}
	
	public AdministratorPermissionImpl(String name) {
		super(name);
	}

}
