package flux.security;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The type of variable ie. ACTION, FLOW CHART, used when creating 
 * VariablePermissionImpl objects.
 *
 * @see     VariablePermissionImpl
 */

public class VariableType
                implements Cloneable, Serializable {

      /**
        List of {(String) enumeration, VariableType} mappings. 
      */
       private static final Map instances = new HashMap();


    /**
      The variable action manipulation.
    */
      public static final VariableType ACTION =
                     new VariableType("ACTION");

    /**
      The variable flow chart manipulation.
    */
      public static final VariableType FLOW_CHART =
                     new VariableType("FLOW_CHART"); 

    /**
     * Holds the upper-case key under which this instance is registered; hashCode and toString
     * depend on it.
     */
    private String name;
    /**
     * The class object is loaded lazily and used as the lock that guards instances.
     */
    private static Class variableTypeClass;

  
     /**
       Returns clone of this enumeration.
       @return clone of this enumeration
       @see java.lang.Cloneable
       @see java.lang.Object       
      */
      public Object clone()
                    throws CloneNotSupportedException { return VariableType.this; }

     /**
       Returns a named instance of this enumeration.
       @param enumeration the enumeration name
       @return the VariableType
      */
      public static VariableType getInstance(String enumeration) {
        // Lookup is case-insensitive: "action" is upper-cased to "ACTION" and finds ACTION.
        VariableType result = null;
  
        // Rejects invalid enumeration strings before toUpperCase would be called on them.
        StringUtil.verifyString(enumeration, "enumeration");
  
        // Lazily loads the class and uses it as the monitor that guards the shared HashMap.
        synchronized (variableTypeClass != null ? variableTypeClass : (variableTypeClass = classForName("flux.security.VariableType"))) {
           result = (VariableType)
                    instances.get(enumeration.toUpperCase());
        }
  
        // An unknown name, such as "foo", raises IllegalArgumentException, so this method never
        // returns null.
        if (result == null)
           throw
                    new IllegalArgumentException(ErrorMessages.makeIllegalEnumerationError(enumeration,
                                                                                            (variableTypeClass != null ? variableTypeClass : (variableTypeClass = classForName("flux.security.VariableType"))).getName()
										 ));

             return result;

   
     }


    /**
      Returns integer identifying this.
      @return integer identifying this
      @see java.lang.Object
      @see #equals(Object)
      @see java.lang.String
     */
     public int hashCode() { return name.hashCode(); }


    /**
      Returns String representing this.
      @return String representing this
      @see java.lang.Object
      @see java.lang.String
     */
     public String toString() { return name.toLowerCase(); }


    /**
      Returns Class for name, cannot load class is a fatal error.
      @param className class name
      @return Class for name
      @see java.lang.Class      
     */
     static Class classForName(String className) {
      
       Class result = null;
      
       try {
    
          // This runs from the constructor during static initialisation, when the class is already
          // loaded.
          result = Class.forName(className);
      
       } catch (ClassNotFoundException exception) {
          // A missing class is treated as fatal and rethrown as an Error rather than as a checked
          // exception.
          throw
                    new NoClassDefFoundError(exception.getMessage());
       }
      
       return result;

     }


   // private constructors

    /**
      Constructor.
      @param name name of enumeration instance for VariableType
     */
      private VariableType(String name) {
        // Names are stored exactly as given, so they must already be upper case for getInstance to
        // find them.
        this.name = name;
        synchronized (variableTypeClass != null ? variableTypeClass : (variableTypeClass = classForName("flux.security.VariableType"))) {
           // Registers each constant as it is constructed; the instances map is declared first, so
           // it exists before ACTION and FLOW_CHART are built.
           instances.put(name, this);
        }
      } // end private constructor


} /*end class*/
