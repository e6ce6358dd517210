package flux.security;

import prisato.security.permissions.GroupAdministratorPermissionImpl;

import java.security.Permission;

/**
 * Permission for users who wish to perform administrative tasks on specific groups.
 *
 * @see     SecurityAdministrator
 */


public class GroupAdministratorPermission extends Permission {

    // fields

        /** implementation that this permission delegates to */

         private GroupAdministratorPermissionImpl
                                      groupAdminPermission;
   
        /**
         * Returns integer identifying this.
         * @return integer identifying this
         * @see           java.lang.Object
         * @see        #equals(Object)
         */
        public int hashCode()
            { return groupAdminPermission.hashCode(); }

         /**
          * Equality comparison, delegated to the implementation.
          * @see        #hashCode()
          * @param obj object to compare this with
          * @return true if equal
          * @see           java.lang.Object
          */
         public boolean equals(Object obj)
             { return groupAdminPermission.equals(obj); }
  
         /**
          * Returns the actions of this permission.
          * @return actions of this
          */
         public String getActions()
             { return groupAdminPermission.getActions(); }

         /**
          * Checks if argument is implied by this.
          * @param p permission to check
          * @return true if implied
          */
         public boolean implies(Permission p)
             { return groupAdminPermission.implies(p); }

    // constructors

	/**
	 * Creates GroupAdministratorPermission.
	 * The "name" of this permission is as specified.
	 * @param groupname name of target
	 */
         public GroupAdministratorPermission(String groupname)
         {
           // The superclass gets the group name, so getName() returns the group, while every other
           // method delegates to the implementation built from the same name.
           super(groupname);
           // This field is set only here, after super runs, so every delegating method relies on
           // construction having completed.
           groupAdminPermission =
                  new GroupAdministratorPermissionImpl(groupname);
         }
    

} /*end class*/
