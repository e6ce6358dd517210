/*
 * A base permission made of a name plus read and write actions. The constructor parses the action
 * list into two flags, and getActions, equals, hashCode and implies all work from the canonical
 * string rebuilt from those flags.
 */
package prisato.security.permissions;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.security.Permission;
import java.util.StringTokenizer;

class ReadWritePermission extends Permission {

	public static final String READ = "read";
	public static final String WRITE = "write";

	protected boolean read;
	protected boolean write;

	public int hashCode() {
		return getName().hashCode() + getActions().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof ReadWritePermission) {
			ReadWritePermission perm = (ReadWritePermission) obj;

			return (getName().equalsIgnoreCase(perm.getName()) &&
				getActions().equalsIgnoreCase(perm.getActions()));
		}

		return false;
	}

	public String getActions() {
		// The canonical order is always read before write, so the input write, read becomes read,
		// write.
		StringBuffer sb = new StringBuffer();

		if (read) {
			sb.append(READ);

			if (write) {
				sb.append(", ");
			}
		}

		if (write) {
			sb.append(WRITE);
		}

		return sb.toString();
	}

	public boolean implies(Permission permission) {
		if (permission instanceof ReadWritePermission) {
			ReadWritePermission perm = (ReadWritePermission) permission;

			// Implication is a substring test on canonical strings: read, write contains read,
			// write and read, write, while read does not contain write.
			return (getActions().indexOf(perm.getActions()) != -1);
		}

		return false;
	}

	public ReadWritePermission(String permName, String name, String actions) {
		super(name);

		StringUtil.verifyString(actions, "actions");
		StringTokenizer st = new StringTokenizer(actions, ",");
		while (st.hasMoreTokens()) {
			// Tokens are trimmed and matched case-insensitively; any other token throws
			// IllegalArgumentException naming permName, which is used only in this message.
			String action = st.nextToken().trim();

			if (READ.equalsIgnoreCase(action)) {
				this.read = true;
			} else if (WRITE.equalsIgnoreCase(action)) {
				this.write = true;
			} else {
				throw new IllegalArgumentException(
					ErrorMessages.makeNoSuchActionError(permName,
					action, new String[] { READ, WRITE}));
			}
		}
	}
}
