package flux.security;

import prisato.security.permissions.MessageAdministratorPermissionImpl;

import java.security.Permission;

/**
 * Permission for users who wish to perform administrative tasks on specific messages.<br><br>
 *
 * For the action list in the constructor you may use "*" or an actual
 * list of actions. "*" means all the actions.<br><br>
 *
 * @see     SecurityAdministrator
 */


public class MessageAdministratorPermission extends Permission {

    /** Constants for actions */

      public static final String
                                    ALL              = "*",
                                    READ             = "read",
				    WRITE            = "write";
    // fields

        /** implementation that this permission delegates to */

        private MessageAdministratorPermissionImpl
                                               messageAdminPermission;

    // public methods

        /**
         * Returns integer identifying this.
         * @return integer identifying this
         * @see           java.lang.Object
         * @see        #equals(Object)
         */
        public int hashCode()
             { return messageAdminPermission.hashCode(); }
  
         /**
          * Equality comparison, delegated to the implementation.
          * @see        #hashCode()
          * @param obj object to compare this with
          * @return true if equal
          * @see           java.lang.Object
          */
         public boolean equals(Object obj)
              { return messageAdminPermission.equals(obj); }
  
         /**
           * Returns the actions as a String.
           * @return actions of this
           */
         public String getActions()
              { return messageAdminPermission.getActions(); }

         /**
           * Checks if argument is implied by this.
           * @param p permission to check
           * @return true if implied
           */
         public boolean implies(Permission p)
              { return messageAdminPermission.implies(p); }

    // constructors

	/**
	 * Creates MessageAdministratorPermission.
	 * The "name" of this permission is the publisher.
	 * @param publisher name of publisher
	 * @param actions type of action
	 */
         public MessageAdministratorPermission(String publisher,
                                               String actions) 
         {
           // The publisher becomes the permission name; the actions string is passed through to
           // the implementation, where "*" means all actions.
           super(publisher);
           // hashCode, equals, getActions and implies all delegate here, so this permission's
           // behaviour is whatever the implementation gives for this publisher and action list.
           messageAdminPermission =
                  new MessageAdministratorPermissionImpl(publisher,
                                                         actions);
         }
    
} /*end class*/
