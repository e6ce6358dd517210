package flux.security;

import prisato.security.permissions.PublisherAdministratorPermissionImpl;

import java.security.Permission;

/**
 * Permission for users who wish to perform administrative tasks on messages of specific publishers.<br><br>
 *
 * Actions for this permission are READ, WRITE and ALL.<p>
 *
 * The "name" of this permission is the publisher.<br><br>
 *
 * @see     SecurityAdministrator
 */

public class PublisherAdministratorPermission extends Permission {

    /** Constants for actions */

      public static final String
                                 READ             = "read",
                                 WRITE            = "write",
                                 ALL              = "*";


    // fields

        /** implementation that this permission delegates to */

        private PublisherAdministratorPermissionImpl
                                           publisherPermission;

    // public methods

        /**
         * Returns integer identifying this.
         * @return integer identifying this
         * @see           java.lang.Object
         * @see        #equals(Object)
         */
        public int hashCode()
             { return publisherPermission.hashCode(); }
  
         /**
          * Equality comparison, delegated to the implementation.
          * @see        #hashCode()
          * @param obj object to compare this with
          * @return true if equal
          * @see           java.lang.Object
          */
         public boolean equals(Object obj)
              { return publisherPermission.equals(obj); }
  
         /**
           * Returns the actions as a String.
           * @return actions of this
           */
         public String getActions()
              { return publisherPermission.getActions(); }

         /**
           * Checks if argument is implied by this.
           * @param p permission to check
           * @return true if implied
           */
         public boolean implies(Permission p)
            { return publisherPermission.implies(p); }

    // constructors
           /**  
            * Creates a permission with specified actions and publisher name.
            * @param publisher Messaging publisher name
            * @param actions Appropriate <b>PublisherAdministratorPermission</b> class actions,
            * i.e. READ, WRITE, ALL
            */
          public PublisherAdministratorPermission(String publisher,
                             String actions) 
          {
            // The publisher becomes the permission name, which is what getName() returns.
            super(publisher);
            // The actions are READ, WRITE or ALL ("*"); they are held only by the implementation,
            // which also decides equality and implication.
            publisherPermission =
                 new PublisherAdministratorPermissionImpl(publisher, actions);
          } 

} /*end class*/
