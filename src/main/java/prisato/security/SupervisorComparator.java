package prisato.security;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the keys of a user's supervisor map: role names, ignoring case, with the null key, which
 * holds the user's single supervisor, first.
 */
public class SupervisorComparator implements Comparator, Serializable
{
	public int compare(Object o1, Object o2)
	{
		if (o1 == null)
			return o2 == null ? 0 : -1;
		if (o2 == null)
			return 1;
		// Any key other than null must be a String. Lower casing uses the default locale.
		return ((String) o1).toLowerCase().compareTo(((String) o2).toLowerCase());
	}
}
