/*
 * A mutable user record. Group, roles, permissions and supervisors are fields that other code can
 * also set directly. The supervisors map is created lazily and keeps the default supervisor under
 * a null key. Roles and permissions are copied into sorted sets on set.
 */
package prisato.security;

import flux.security.User;

import prisato.util.ArgVerifier;
import prisato.util.CaseInsensitiveStringComparator;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class UserImpl implements User {

	public String getPassword() {
		return password;
	}
	public void setPassword(String newPassword) {
		ArgVerifier.verifyArgument("Password", newPassword);
		password = newPassword;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * A missing group is stored as "default" on first read, so the field itself changes as a side
	 * effect.
	 */
	public String getGroup() {
		if (group == null)
			group = "default";
		return group;
	}
	
	public SortedSet getRoles() {
		return roles;
	}
	
	/**
	 * The default supervisor is the entry under the null key that setSupervisor writes.
	 */
	public String getSupervisor() {
		if (supervisors == null)
			return null;
		return (String)supervisors.get(null);
	}
	
	/**
	 * TreeMap hands every key, including null, to SupervisorComparator, so the null default key
	 * depends on that comparator accepting null.
	 */
	public SortedMap getSupervisors() {
		if (supervisors == null)
			supervisors = new TreeMap(new SupervisorComparator());
		return supervisors;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setDisplayName(String displayname) {
		displayName = displayname;
	}
	
	public void setGroup(String groupname) {
		group = groupname;
	}
	
	
	/**
	 * A null argument leaves the current roles unchanged. Otherwise the roles are replaced by a
	 * copy that compares case-insensitively, so "Admin" and "admin" collapse into one entry.
	 */
	public void setRoles(Set theroles) {
		if (theroles == null)
			return;
		roles = new TreeSet(new CaseInsensitiveStringComparator());
		roles.addAll(theroles);
	}
	
	public void setSupervisor(String supervisor) {
		ArgVerifier.verifyArgument("Supervisor", supervisor);
		if (supervisors == null)
			supervisors = new TreeMap(new SupervisorComparator());
		supervisors.put(null, supervisor);
	}
	
	/**
	 * putAll merges the new mappings into existing entries instead of replacing the map. A null
	 * argument is ignored only while no map exists yet.
	 */
	public void setSupervisors(Map mappings) {
		ArgVerifier.verifyStringStringMap(mappings, true);
		if (supervisors == null) {
			if (mappings == null)
				return;
			supervisors = new TreeMap(new SupervisorComparator());
		}
		supervisors.putAll(mappings);
	}
	
	public void setUsername(String newUsername) {
		ArgVerifier.verifyArgument("Username", newUsername);
		username = newUsername;
	}
	
	public SortedSet getPermissions() {
		return permissions;
	}
	
	/**
	 * Unlike setRoles, a null argument here clears the permissions.
	 */
	public void setPermissions(Set permissions) {
		if (permissions != null) {
			ArgVerifier.verifyPermissions(permissions);
			this.permissions = new TreeSet(new PermissionComparator());
			this.permissions.addAll(permissions);
		}
		else
			this.permissions = null;
	}
	
	public UserImpl() {
	
	}
	
	public long pk;
	public String username;
	public String password;
	public String displayName;
	public String group;
	public SortedSet roles;
	public SortedSet permissions;
	public SortedMap supervisors;
	
}
