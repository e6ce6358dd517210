package prisato.security;

import java.security.Principal;
import java.util.Locale;

/**
 * This class implements the Group Principal in the JAAS world.
 */
public class GroupPrincipal implements Principal
{
    private final String name;

    public String getName()
    {
        return name;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;    // Same object

        if (obj instanceof GroupPrincipal)
        {
            GroupPrincipal groupPrincipal = (GroupPrincipal) obj;
            // Names compare without regard to case, so "Admins" equals "admins".
            return name.equalsIgnoreCase(groupPrincipal.name);
        }
        return false;
    }

    public int hashCode()
    {
        // case insensitive, consistent with equals
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    public GroupPrincipal(String group)
    {
        // Surrounding whitespace is trimmed, so " admins " and "admins" are equal. A null group
        // throws NullPointerException.
        this.name = group.trim();
    }
}
