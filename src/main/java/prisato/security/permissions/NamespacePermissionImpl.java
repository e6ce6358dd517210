/*
 * A read/write permission over a namespace path that must start and end with a slash. It covers
 * sub-namespaces by prefix and, with write access, also covers variable permissions under the same
 * path.
 */
package prisato.security.permissions;

import flux.security.NamespacePermission;
import flux.security.VariablePermission;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.security.Permission;

public class NamespacePermissionImpl extends ReadWritePermission {

	private static final String PERMISSION_NAME = "NamespacePermission";

	public boolean implies(Permission permission) {
		if (permission instanceof NamespacePermission) {
			// The requested namespace permission is rewrapped as a ReadWritePermission so that the
			// parent's action check accepts it. For example, /sales/ with read, write implies
			// /Sales/east/ with read.
			return (namespaceImplies((NamespacePermission) permission) &&
				super.implies(new ReadWritePermission(PERMISSION_NAME, permission.getName(), 
				permission.getActions())));
		} else if (permission instanceof VariablePermission) {
			// For variables, only write access and a case-sensitive prefix on the variable
			// permission's name are checked.
			if (getActions().indexOf(ReadWritePermission.WRITE) != -1 &&
				permission.getName().startsWith(getName()))
			{
				return true;
			}
		}

		return false;
	}

	private final boolean namespaceImplies(NamespacePermission namespacePermission) {
		return namespacePermission.getName().toLowerCase().startsWith(getName().toLowerCase());
	}

	public int hashCode() {
		return getName().hashCode() + getActions().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof NamespacePermission) {
			NamespacePermission perm = (NamespacePermission) obj;

			return (getName().equalsIgnoreCase(perm.getName()) &&
				getActions().equalsIgnoreCase(perm.getActions()));
		}

		return false;
	}
	
	public NamespacePermissionImpl(String name, String actions) {
		super(PERMISSION_NAME, name, actions);
		StringUtil.verifyString(getName(), "namespace");
		// The required slashes make prefix tests stop at path boundaries, so /sales/ does not
		// cover /salesforce/.
		if (!getName().startsWith("/")) {
			throw new IllegalArgumentException(ErrorMessages.makeNamespaceMustStartWithSlash());
		}

		if (!getName().endsWith("/")) {
			throw new IllegalArgumentException(ErrorMessages.makeNamespaceMustEndWithSlash());
		}
	}

}
