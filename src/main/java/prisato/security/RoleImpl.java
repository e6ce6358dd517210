package prisato.security;

import flux.security.Role;

import prisato.util.ArgVerifier;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Role value object. Equality uses the name and the group, both ignoring case, and a null group
 * counts as "default".
 */
public class RoleImpl
	implements Role{
	
	public long pk;
	public String name;
	public String group;
	
	//always sorted
	public SortedSet permissions;

	public String getName(){
		return name;
	}
	
	public void setName(String roleName) {
		ArgVerifier.verifyArgument("Role name",roleName);
		
		this.name = roleName ;		
	}

	/**
	 * Returns the value of field 'group'. If no group has been set,
	 * the group "default" is assigned and returned.
	 * 
	 * @return the value of field 'group'.
	 */
	public String getGroup() {
		// The default is written into the field the first time it is read, so the group is never
		// null after a get.
		if (group == null)
			group = "default";
		return group;
	}
	
	/**
	 * Sets the value of field 'group'.
	 * 
	 * @param group the value of field 'group'.
	 */
	public void setGroup(String group)
	{
		this.group = group;
	}

	public SortedSet getPermissions() {
		return permissions;
	}


	
	/**
	 * A null set clears the permissions. Otherwise the permissions are checked and then copied
	 * into a new TreeSet ordered by PermissionComparator, which keeps the "always sorted" rule
	 * true.
	 */
	public void setPermissions(Set permissionsSet)
	{
		if (permissionsSet != null)
		{
			ArgVerifier.verifyPermissions(permissionsSet);
			
			permissions = new TreeSet (new prisato.security.PermissionComparator());
			permissions.addAll(permissionsSet);
		}else
		{
			permissions = null;
		}
	}

	/**
	 * Combine the name only
	 */
	public int hashCode()
	{
		// Hashes the name with case folded per character, the same way equals ignores case, so
		// equal roles get equal hashes. This also throws if the name is null.
		int h = 0;
		for (int i = 0; i < name.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
		return h;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof RoleImpl)
		{
			RoleImpl other = (RoleImpl)obj;
			// getGroup() is used rather than the field, so an unset group matches a group set to
			// "default".
			if (other.getName().equalsIgnoreCase(getName()) &&
				isGroupSame(getGroup(), other.getGroup()))
			{
				return true;
			}
		}
		return false;
	}

	private final boolean isGroupSame(String group1,String group2)
	{
		return group1.equalsIgnoreCase(group2);
	}

}
