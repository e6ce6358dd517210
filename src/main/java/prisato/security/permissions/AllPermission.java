/*
 * A package-private read/write permission that implies another AllPermission when its name matches
 * and its actions cover the other's actions.
 */
package prisato.security.permissions;

import java.security.Permission;

class AllPermission extends ReadWritePermission {
	public static final String ALL = "*";

	public boolean implies(Permission permission) {
		if (permission instanceof AllPermission) {
			if (nameImplies((AllPermission) permission) 
				&& super.implies(permission))
			{
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	private final boolean nameImplies(AllPermission allPermission) {
		// A name of * matches any name; otherwise names match case-insensitively, so * with read
		// implies Sales with read.
		if (getName().equals(ALL)) {
			return true;
		}

		return getName().equalsIgnoreCase(
			allPermission.getName());
	}
		
	public AllPermission(String permName, String name, String actions) {
		super(permName, name, actions);
	}
}
