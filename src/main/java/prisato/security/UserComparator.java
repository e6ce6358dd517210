package prisato.security;

import flux.security.User;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders users by user name, ignoring case.
 */
public class UserComparator implements Comparator, Serializable
{
	public int compare(Object o1, Object o2)
	{
		User user1 = (User) o1;
		User user2 = (User) o2;
		// Lower casing uses the default locale, unlike the principals' root locale.
		return user1.getUsername().toLowerCase().compareTo(user2.getUsername().toLowerCase());
	}
}
