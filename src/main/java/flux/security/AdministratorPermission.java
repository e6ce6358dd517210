package flux.security;

import prisato.security.permissions.AdministratorPermissionImpl;

import java.security.Permission;

/**
 * Permission for users who wish to perform administrative tasks.
 *
 * @see     SecurityAdministrator
 */


public class AdministratorPermission extends Permission {

    // fields

          private AdministratorPermissionImpl adminPermission =
                                 new AdministratorPermissionImpl("Administrator");

    // public methods

        /**
         * Returns integer identifying this.
         * @return integer identifying this
         * @see           java.lang.Object
         * @see        #equals(Object)
         */
        public int hashCode()
            { return adminPermission.hashCode(); }

         /**
          * Equality comparison, delegated to the implementation.
          * @see        #hashCode()
          * @param obj object to compare this with
          * @return true if equal
          * @see           java.lang.Object
          */
         public boolean equals(Object obj)
             { return adminPermission.equals(obj); }
  
         /**
          * Returns the actions of this permission.
          * @return actions of this
          */
         public String getActions()
             { return adminPermission.getActions(); }

         /**
          * Checks if argument is implied by this.
          * @param p permission to check
          * @return true if implied
          */
         public boolean implies(Permission p)
             { return adminPermission.implies(p); }

    // constructors

	/**
	 * Creates AdministratorPermission.
	 * The "name" of this permission is "Administrator".
	 */
        public AdministratorPermission() 
        {
           // all instances of this permission share the name "Administrator"
           super("Administrator");
        }


} /*end class*/
