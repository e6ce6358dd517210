/*
 * Orders strings by their lower-cased forms, placing nulls first; being Serializable, it can be
 * stored with the collections that use it.
 */
package prisato.util;

import java.io.Serializable;
import java.util.Comparator;

public class CaseInsensitiveStringComparator implements Comparator, Serializable
{
	public int compare (Object o1, Object o2)
	{
		int retVal = 0;

		if (o1 == null && o2 == null)
		{
			retVal = 0;
		}
		else if (o1 == null)
		{
			retVal = -1;
		}
		else if (o2 == null)
		{
			retVal = 1;
		}
		else
		{
			// Lower-casing uses the default locale, and a non-String argument fails the cast.
			retVal = ( ((String)o1).toLowerCase() ).compareTo(((String)o2).toLowerCase());
		}

		return retVal;
	}
}
