package prisato.security;

import java.security.Principal;
import java.util.Locale;

/**
 * This class implements the User Principal in the JAAS world.
 */
public class UserPrincipal implements Principal
{
    private final String name;

    public String getName()
    {
        return name;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj instanceof UserPrincipal)
        {
            // Names compare without regard to case, as for GroupPrincipal.
            return name.equalsIgnoreCase(((UserPrincipal) obj).name);
        }
        return false;
    }

    public int hashCode()
    {
        // Lower case in the root locale, so names that are equal ignoring case hash alike whatever
        // the default locale.
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    public String toString()
    {
        return name;
    }

    public UserPrincipal(String name)
    {
        // Surrounding blanks are dropped, so " jo" and "jo" are the same user. A null name throws
        // NullPointerException.
        this.name = name.trim();
    }
}
