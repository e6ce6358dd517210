package flux.security;

import prisato.security.permissions.NamespacePermissionImpl;

import java.security.Permission;

/**
 * Permission for users who read or write properties in namespaces.
 * The "name" of this permission is the namespace.<br><br>
 */

public class NamespacePermission extends Permission {

    /** Constants for actions */

      public static final String
                                    READ             = "read",
				    WRITE            = "write";
    // fields

        /** implementation that this permission delegates to */

        private NamespacePermissionImpl
                                    namespacePermission;

    // public methods

        /**
         * Returns integer identifying this.
         * @return integer identifying this
         * @see           java.lang.Object
         * @see        #equals(Object)
         */
        public int hashCode()
             { return namespacePermission.hashCode(); }
  
         /**
          * Equality comparison, delegated to the implementation.
          * @see        #hashCode()
          * @param obj object to compare this with
          * @return true if equal
          * @see           java.lang.Object
          */
         public boolean equals(Object obj)
              { return namespacePermission.equals(obj); }
  
         /**
           * Returns the actions as a String.
           * @return actions of this
           */
         public String getActions()
              { return namespacePermission.getActions(); }

         /**
           * Checks if argument is implied by this.
           * @param p permission to check
           * @return true if implied
           */
         public boolean implies(Permission p)
             { return namespacePermission.implies(p); }


    // constructors

        /** 
          *  Constructor.
	  *  @param namespace Namespace name
	  *  @param actions Namespace actions, i.e. READ, WRITE
          */ 
         public NamespacePermission(String namespace, String actions)
         {
           // The namespace becomes the permission name; the actions string, READ or WRITE, is
           // given only to the implementation.
           super(namespace);
           // All comparisons and implies checks go through this object, so it must hold the same
           // namespace that was passed to super.
           namespacePermission =
                new NamespacePermissionImpl(namespace, actions);
         }

    

} /*end NamespacePermission*/
