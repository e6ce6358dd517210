package flux.security;

import prisato.security.permissions.VariablePermissionImpl;

import java.security.Permission;

/**
 * VariablePermission can be used by users who manipulate properties of
 * variables of the specified names from namespaces.<br><br>
 *
 * The name specified in the super portion of this permission is the namespace of the properties.
 * The <b>variableName</b> argument specifies the <i>name</i> of the variable.
 * <p>
 *
 * @see         SecurityAdministrator
 * @see         VariableType
 */


public class VariablePermission extends Permission {

      /**
         Implementation that this permission delegates to.
      */
       private VariablePermissionImpl variablePermission;


  
        /**
         * Equality comparison, delegated to the implementation.
         * @see        #hashCode()
          * @param obj object to compare this with
          * @return true if equal
          * @see           java.lang.Object
         */
        public boolean equals(Object obj)
        {
          // Equality and hashing both delegate to the same implementation, which keeps them
          // consistent with each other.
          return variablePermission.equals(obj);
        }
  
        /**
         * The name of the action containing the variable to
         * manipulate properties on.
         *
         * @return the name of the action
         */
        public String getActionName()
        {
          return variablePermission.getActionName();
        }

       /**
         * Returns the actions of this permission.
         * @return actions of this
         */
        public String getActions()
        {
          return variablePermission.getActions();
        }


       /**
         * Namespace into which the properties are to be written or read from.
         *
         * @return the namespace
         */
        public String getNamespace()
        {
          // The namespace is the implementation's name, the same value passed to super.
          return variablePermission.getName();
        }

       /**
         * The name of the variable.
         *
         * @return the name of the variable
         */
         public String getVariableName()
         {
           return variablePermission.getVariableName();
         }

       /**
         * The type of variable i.e. VariableType.ACTION, VariableType.FLOW_CHART.
         *
         * @return the type of variable
         */
         public VariableType getVariableType()
         {
           return variablePermission.getVariableType();
         }


       /**
         * Returns integer identifying this.
         * @return integer identifying this
         * @see           java.lang.Object
         * @see        #equals(Object)
         */
        public int hashCode()
        {
          return variablePermission.hashCode();
        }

       /**
         * Checks if argument is implied by this.
         * @param p permission to check
         * @return true if implied
         * @see           java.lang.Object
         */
        public boolean implies(Permission p)
        {
          return variablePermission.implies(p);
        }


      /**
       * Creates a permission for a variable in a namespace.
       *
       * @param namespace
			 	name of namespace 
       * @param variableName
       *    The name of variable
       */
       public VariablePermission(String namespace, String variableName)
       { 
          // Without an action name this is the two-argument form, so getActionName() reflects only
          // what the implementation stores.
          super(namespace);
          variablePermission = 
                new VariablePermissionImpl(namespace, variableName);
       }

       /**
       * Creates a permission for a variable of an action in a namespace.
       *
       * @param namespace
       *    name of namespace
       * @param actionName
       *    The name of the action
			 * @param variable 
       *    The name of the variable
		   * @exception IllegalArgumentException if the arguments are rejected
       */
       public VariablePermission(String namespace, 
                                 String actionName,
                                 String variable)
			   throws IllegalArgumentException
       {
				 // The implementation may reject these arguments with IllegalArgumentException, in
				 // which case no permission is created.
				 super(namespace);
         variablePermission = new VariablePermissionImpl(namespace, 
                                                   actionName, variable);
       }



} /*end class*/
