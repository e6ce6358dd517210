package flux.security;

/**
 * Interface to create security objects of the correct type.<p>
 *
 * @see     SecurityAdministrator
 */ 

public interface SecurityHelper {
           // factory methods

    Group makeGroup(String groupname);
    /**
     * Callers should create objects through this helper so that they get the implementation types
     * that the administrator accepts.
     */
    Group  makeGroup();
    Role   makeRole();
    User   makeUser();

} /*end interface*/
