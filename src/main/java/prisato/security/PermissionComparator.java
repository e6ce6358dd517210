package prisato.security;

import java.io.Serializable;
import java.security.Permission;
import java.util.Comparator;

/**
 * Implements the Comparator class for the BasicPermissions.
 * The ordering is done on the basis of the class name of the permission,
 * then on basis of the name of the permission. And finally on the basis of
 * the actions string.
 */
public class PermissionComparator implements Comparator, Serializable
{
    /**
     * A comparison function to sort the Permission object on their class name and then on their names
     * and finally on their actions.
     *
     * @param permission1 An object of the class Permission
     * @param permission2 An object of the class Permission
     * @return +int or -int depending on the permission1 < permission2 or permission1 > permission2
     */
    public int compare(Object permission1, Object permission2)
    {
        Permission p1 = (Permission) permission1;
        Permission p2 = (Permission) permission2;

        // Compare class name
        int retVal = p1.getClass().getName().compareTo(p2.getClass().getName());
        if (retVal == 0)
        {
            // The class is same, now compare the names
            retVal = p1.getName().compareTo(p2.getName());
            if (retVal == 0)
            {
                // The class name and the permission name is same so compare the actions
                if (p1.getActions() == null)
                    return 0;
                else
                    return p1.getActions().compareTo(p2.getActions());
            }
        }
        return retVal;
    }
}
