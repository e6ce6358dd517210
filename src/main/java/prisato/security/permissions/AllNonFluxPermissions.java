/*
 * A permission that implies exactly those permissions ArgVerifier does not classify as Flux
 * permissions.
 */
package prisato.security.permissions;

import prisato.util.ArgVerifier;

import java.security.Permission;

public class AllNonFluxPermissions extends Permission {
	public int hashCode() {
		// Every instance equals every other, so a constant hash keeps hashing consistent with
		// equals.
		return 0;
	}

	public boolean equals(Object obj) {
		return obj instanceof AllNonFluxPermissions;
	}

	public String getActions() {
		return null;
	}

	public boolean implies(Permission permission) {
		if (ArgVerifier.isFluxPermission(permission)) {
			return false;
		} 

		return true;
	}

	public AllNonFluxPermissions() {
		super("AllNonFluxPermissions");
		ArgVerifier.emptyMethod();
	}
}
