package flux.security;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * User for FLUX security<br><br>
 *
 * @see         Role
 * @see         Group
 * @see         SecurityHelper
 * @see         SecurityAdministrator
 */

public interface User extends Serializable {

    /**
     * Gets display name
     * @return displayName
     */
     String    getDisplayName();

    /**
     * Gets group
     * @return group
     */
     String    getGroup();

    /**
     * Gets password
     * @return password
     */
     String    getPassword();

    /**
     * Gets permissions
     * @return permissions
     * @see java.security.Permission
     */
     SortedSet getPermissions();

    /**
     * Gets roles
     * @return roles
     * @see flux.security.Role
     */
     SortedSet  getRoles();

    /**
     * Gets supervisor
     * @return supervisor
     */
     String     getSupervisor();

    /**
     * Gets supervisors
     * @return supervisors
     */
     SortedMap  getSupervisors();

    /**
     * Gets username
     * @return username
     */
     String    getUsername();

    /**
     * Sets display name
     * @param displayName users full display name
     */
     void      setDisplayName(String displayName);

    /**
     * Sets group name
     * @param theGroup group name
     */
     void      setGroup(String theGroup);

    /**
     * Sets password
     * @param thePassword password
     */
     void      setPassword(String thePassword);

    /**
     * Sets permissions
     * @param theUserPermissions permissions
     * @see java.security.Permission
     */
     void      setPermissions(Set theUserPermissions);

     /**
      * Sets roles
      * @param theUserRoles roles
      */
     void      setRoles(Set theUserRoles);

    /**
     * Sets supervisor name
     * @param theSupervisor supervisor name
     * @see flux.security.User
     */
     void      setSupervisor(String theSupervisor);

    /**
     * Sets supervisors
     * @param theSupervisors supervisors map
     * @see flux.security.User
     */
     void      setSupervisors(Map theSupervisors);


    /**
     * Sets username
     * @param username User login name
     */
     void      setUsername(String username);


} // end interface
