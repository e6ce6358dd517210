package prisato.security;

import flux.security.Role;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compare two roles. Comparing everything except group
 */
public class RoleComparator implements Comparator, Serializable
{
	/**
	 * Orders roles by name alone, ignoring case, so two roles in different groups with the same
	 * name compare as equal.
	 */
	public int compare(Object o1,Object o2)

	{
		Role role1 = (Role)o1;
		Role role2 = (Role)o2;
		// compare everything except group
		return role1.getName().toLowerCase().compareTo(role2.getName().toLowerCase());
	}
}
