package flux.security;

import java.io.Serializable;
import java.util.Set;
import java.util.SortedSet;

/**
 * Role for FLUX security<br><br>
 *
 * @see         Group
 * @see         SecurityHelper
 * @see         SecurityAdministrator
 */

public interface Role extends Serializable {
  
    /**
     * Gets name
     * @return name
     */
     String getName();

    /**
     * Gets group name
     * @return group name
     */
     String getGroup();

    /**
     * Gets permissions
     * @return permissions
     * @see java.security.Permission
     */
     SortedSet getPermissions();

    /**
     * Sets group name
     * @param theGroup group name
     */
     void setGroup(String theGroup);

    /**
     * Sets name
     * @param rolename name
     */
     void setName(String rolename);

    /**
     * Sets permissions
     * @param permissions permissions
     * @see java.security.Permission
     */
     void setPermissions(Set permissions);

}// end interface
