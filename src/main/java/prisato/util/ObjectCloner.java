/*
 * Makes deep copies of object graphs by picking one strategy per runtime type: pass-through for
 * nulls and common immutable values, a type's own clone() for several known engine types, Java
 * serialization for some types, element-by-element copying for lists, maps, sets and arrays, and
 * field-by-field copying through PublicFieldFinder. The deep cloner recurses into itself for each
 * element or field. An identity map from original to clone is handed down through the recursion so
 * that objects met again reuse their earlier clone. Shallow copies come from the reflective
 * clone() helper, and the error-text helpers build the CloneNotSupportedException messages.
 */
package prisato.util;

import flux.ErrorResult;
import flux.FlowChart;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.ErrorMessages;
import prisato.TimerTriggerImpl;
import prisato.VariableCache;
import prisato.store.sql.persist.PublicFieldFinder;
import prisato.store.sql.persist.SerializeStrategy;
import prisato.variables.businessprocessmanagement.Business_Process_Trigger;
import prisato.variables.messaging.Message_Trigger;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static; the public no-argument constructor gives instances nothing to hold.
 */
public class ObjectCloner {
  
  private static final String HAS_CLONE_NOT_PUBLIC =
    " has a clone() method, but it is not public.";
  
  private static final String HAS_CLONE_THREW_EXCEPTION =
    " has a clone() method, but it threw an exception during the clone operation.";
  
  private static final String NO_CLONE_METHOD =
    " does not have a public clone() method." +
    " Does a clone() method exist and is it declared public?";
  
  private static final String NOT_CLONEABLE =
    "\" does not implement java.lang.Cloneable.";
  
  /**
   * Shared zero-length arrays passed to getMethod and invoke so that the no-argument clone()
   * overload is looked up and called.
   */
  private final static Class[] EMPTY_CLASS_ARRAY = new Class[0];
  private final static Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  
  public ObjectCloner() {
  }
  
  /**
   * Shallow clone that reports every failure by throwing, with no variable name in the message.
   */
  public static Object cloneByReflection(Object object)
    throws CloneNotSupportedException {
    return cloneByReflection(object, null, true);
  }
  
  /**
   * Returns null for null input. A public clone() is found only if the class or a superclass
   * declares one publicly, because Object.clone() is protected. The lookup then goes through the
   * Cloneable check first. When throwIfNotCloneable is false, each failure returns the original
   * object, so callers detect failure by an identity comparison with their input.
   */
  public static Object cloneByReflection(
    Object object, String nameOfObjectToClone, boolean throwIfNotCloneable)
    throws CloneNotSupportedException {
    Object clonedObject = null;
    if (object != null) {
      if (!(object instanceof Cloneable)) {
        return makeCloneError(throwIfNotCloneable, object, nameOfObjectToClone,
                              NOT_CLONEABLE);
      }
      Method cloneMethod = null;
      try {
        // getMethod sees public methods only, so a class relying on the protected Object.clone()
        // ends in the NoSuchMethodException branch.
        cloneMethod = object.getClass().getMethod("clone", EMPTY_CLASS_ARRAY);
        clonedObject = cloneMethod.invoke(object, EMPTY_OBJECT_ARRAY);
      } catch (IllegalAccessException e) {
        return makeCloneError(throwIfNotCloneable, object, nameOfObjectToClone,
                              HAS_CLONE_NOT_PUBLIC);
      } catch (InvocationTargetException e) {
        // Any exception thrown inside clone() arrives wrapped in InvocationTargetException, and
        // only the fixed message is kept, not the cause.
        return makeCloneError(throwIfNotCloneable, object, nameOfObjectToClone,
                              HAS_CLONE_THREW_EXCEPTION);
      } catch (NoSuchMethodException e) {
        return makeCloneError(throwIfNotCloneable, object, nameOfObjectToClone,
                              NO_CLONE_METHOD);
      }
    }
    return clonedObject;
  }
  
  /**
   * Throws a CloneNotSupportedException if requested, otherwise returns the
   * original object unchanged.
   */
  private final static Object makeCloneError(boolean throwIfNotCloneable,
                                             Object object,
                                             String nameOfObjectToClone,
                                             String text)
    throws CloneNotSupportedException {
    if (throwIfNotCloneable) {
      throw new CloneNotSupportedException(
        makeErrorMessage(object, nameOfObjectToClone) + text
      );
    }
    return object;
  }
  
  /**
   * Example: with name "x" and a plain Object, the text ends "Variable whose key name is x and
   * class is class java.lang.Object", because Class.toString adds the "class " prefix. The caller
   * then appends the reason text.
   */
  private final static String makeErrorMessage(Object object,
                                               String nameOfObjectToClone) {
    StringBuffer s = new StringBuffer();
    s.append("You are receiving this error message because you are using the");
    s.append(" engine's in-memory database. However, if you persist your jobs");
    s.append(" to a real database, your persistent variables do not need to be");
    s.append(" cloneable.");
    if (nameOfObjectToClone != null) {
      s.append(" Variable whose key name is " + nameOfObjectToClone +
               " and ");
    } else {
      s.append(" An object whose ");
    }
    s.append("class is " + object.getClass());
    return s.toString();
  }
  
  /**
   * This field and the other Class fields below start null and are filled by loadClass the first
   * time each is tested, then reused on later calls.
   */
  private static Class flowChartClass;
  
  private static Class variableValueClass;
  
  private static Class runtimeConfigurationNodeClass;
  
  private static Class loggerTypeClass;
  
  private static Class databaseTypeClass;
  
  private static Class cacheTypeClass;
  
  private static Class alwaysSerializedClass;
  
  private static Class timerTriggerClass;
  
  private static Class messageTriggerClass;
  
  private static Class businessProcessTriggerClass;
  
  private static Class errorResultClass;
  
  private static Class serializableClass;
  
  /**
   * Passes throwIfNotCloneable as false. That only changes the map and set branches, where a
   * non-cloneable collection is rebuilt as a HashMap or HashSet instead of raising an error.
   */
  public static Object cloneDeeplyWithTransient(Object objectToClone)
    throws CloneNotSupportedException {
    return cloneDeeply(objectToClone, null, false, null);
  }
  
  public static Object cloneDeeplyWithTransient(Object objectToClone,
                                                String nameOfObjectToClone)
    throws CloneNotSupportedException {
    return cloneDeeply(objectToClone, nameOfObjectToClone, false, null);
  }
  
  /**
   * Deep clone that throws when a map or set cannot be cloned reflectively, starting a fresh
   * identity map.
   */
  public static Object cloneDeeply(Object objectToClone)
    throws CloneNotSupportedException {
    return cloneDeeply(objectToClone, null, true, null);
  }
  
  /**
   * Used by the field-copy and array branches. It always passes throwIfNotCloneable as true and no
   * name, whatever the outer call received.
   */
  private final static Object cloneDeeply(Object objectToClone,
                                          Map refernceList)
    throws CloneNotSupportedException {
    return cloneDeeply(objectToClone, null, true, refernceList);
  }
  
  /**
   * Lets a caller supply its own identity map so that several top-level clones share
   * already-cloned instances.
   */
  public static Object cloneDeeply(Object objectToClone,
                                   String nameOfObjectToClone,
                                   Map referenceList)
    throws CloneNotSupportedException {
    return cloneDeeply(objectToClone, nameOfObjectToClone, true, referenceList);
  }
  
  /**
   * Round-trips through SerializeStrategy. Any failure in either step becomes a
   * CloneNotSupportedException carrying only the original message.
   */
  private final static Object cloneBySerialization(Object objectToClone)
    throws CloneNotSupportedException {
    try {
      byte[] bytes = SerializeStrategy.serialize(objectToClone);
      return SerializeStrategy.deserialize(bytes);
    } catch (Exception e) {
      throw new CloneNotSupportedException(e.getMessage());
    }
  }
  
  /**
   * The branches are tested in order, and the first match wins. Engine types with their own
   * clone() come first, then collections, then public-field objects, arrays and Serializable. So a
   * class that is both a List and Serializable is copied as a list, never serialized.
   */
  public static Object cloneDeeply(Object objectToClone,
                                   String nameOfObjectToClone,
                                   boolean throwIfNotCloneable,
                                   Map referenceList)
    throws CloneNotSupportedException {
    if (objectToClone == null || isImmutable(objectToClone)) {
      return objectToClone;
    }
    // Reuse the clone already made for this exact instance, if any.
    if (referenceList != null) {
      // The lookup compares keys with ==, not equals, so two equal but distinct objects each get
      // their own clone. It scans every key, so the cost grows with the size of the map.
      for (Iterator iterator = referenceList.keySet().iterator();
           iterator.hasNext(); ) {
        Object key = iterator.next();
        if (key == objectToClone) {
          return referenceList.get(key);
        }
      }
    } else {
      // A fresh map is created here, so the identity cache only spans a field-copy graph and list
      // elements; map and set elements below are cloned with a null map and do not share it.
      referenceList = new HashMap();
    }
    Class type = objectToClone.getClass();
    // isAssignableFrom also matches subclasses and implementors, so any subtype of these types is
    // cloned by its own clone() method.
    if (((flowChartClass != null) ? flowChartClass :
         (flowChartClass = loadClass("flux.FlowChart"))
         ).isAssignableFrom(type)) {
      return ((FlowChart)objectToClone).clone();
    } else if (((variableValueClass != null) ? variableValueClass :
                (variableValueClass = loadClass(
                    "prisato.VariableCache$VariableValue")))
               .isAssignableFrom(type)) {
      return ((VariableCache.VariableValue)objectToClone).clone();
    } else if (((runtimeConfigurationNodeClass != null) ?
                runtimeConfigurationNodeClass :
                (runtimeConfigurationNodeClass = loadClass(
                    "flux.runtimeconfiguration.RuntimeConfigurationNode")))
               .isAssignableFrom(type)) {
      return ((RuntimeConfigurationNode)objectToClone).clone();
    } else if ((((loggerTypeClass != null) ? loggerTypeClass :
                 (loggerTypeClass = loadClass("flux.logging.LoggerType")))
                .isAssignableFrom(type)) ||
               (((databaseTypeClass != null) ? databaseTypeClass :
                 (databaseTypeClass = loadClass("flux.DatabaseType")))
                .isAssignableFrom(type)) ||
               (((cacheTypeClass != null) ? cacheTypeClass :
                 (cacheTypeClass = loadClass("flux.CacheType")))
                .isAssignableFrom(type))) {
      // Instances of these three types are returned as-is and shared between original and copy.
      return objectToClone;
    } else if (((alwaysSerializedClass != null) ? alwaysSerializedClass :
                (alwaysSerializedClass = loadClass("flux.AlwaysSerialized")))
               .isAssignableFrom(type)) {
      // AlwaysSerialized is checked before the collection branches, so a List or Map carrying that
      // type is serialized whole.
      return cloneBySerialization(objectToClone);
    } else if (((timerTriggerClass != null) ?
                timerTriggerClass :
                (timerTriggerClass = loadClass(
                    "prisato.TimerTriggerImpl$Timer_Trigger")))
               .isAssignableFrom(type)) {
      return ((TimerTriggerImpl.Timer_Trigger)objectToClone).clone();
    } else if (((messageTriggerClass != null) ?
                messageTriggerClass :
                (messageTriggerClass = loadClass(
                    "prisato.variables.messaging.Message_Trigger")))
               .isAssignableFrom(type)) {
      return ((Message_Trigger)objectToClone).clone();
    } else if (((businessProcessTriggerClass != null) ?
                businessProcessTriggerClass :
                (businessProcessTriggerClass = loadClass(
                    "prisato.variables.businessprocessmanagement.Business_Process_Trigger")))
               .isAssignableFrom(type)) {
      return ((Business_Process_Trigger)objectToClone).clone();
    } else if (((errorResultClass != null) ? errorResultClass :
                (errorResultClass = loadClass("flux.ErrorResult")))
               .isAssignableFrom(type)) {
      return ((ErrorResult)objectToClone).clone();
    } else if (objectToClone instanceof List) {
      // A shallow copy is taken first and its slots overwritten in place, keeping the original
      // list class. Errors are never thrown here; a non-cloneable list is copied into a new
      // ArrayList instead.
      List clonedObjectAsList = (List)cloneByReflection(
          objectToClone, null, false);
      // cloneByReflection returns the same instance when the list cannot be cloned. Copying into a
      // new ArrayList then keeps the original list's elements from being overwritten by the set
      // calls below.
      if (clonedObjectAsList == objectToClone) {
        clonedObjectAsList = new ArrayList(clonedObjectAsList);
      }
      for (int i = 0; i < clonedObjectAsList.size(); i++) {
        Object element = clonedObjectAsList.get(i);
        Object clonedElement = cloneDeeply(
            element, nameOfObjectToClone, throwIfNotCloneable, referenceList);
        clonedObjectAsList.set(i, clonedElement);
      }
      return clonedObjectAsList;
    } else if (objectToClone instanceof Map) {
      Map objectToCloneAsMap = (Map)objectToClone;
      // Unlike the list branch, this call honours throwIfNotCloneable, so a non-cloneable map
      // throws unless the flag is false.
      Map resultMap = (Map)cloneByReflection(
          objectToClone, nameOfObjectToClone, throwIfNotCloneable);
      if (resultMap == objectToClone) {
        resultMap = new HashMap();
      }
      // The reflective clone is shallow and still holds the original keys and values. Clearing it
      // lets the loop below refill it with deep copies, for example from two shared entries to two
      // entries of fresh copies.
      resultMap.clear();
      for (Iterator mapIterator = objectToCloneAsMap.entrySet().iterator();
           mapIterator.hasNext(); ) {
        Map.Entry element = (Map.Entry)mapIterator.next();
        Object mapKey = element.getKey();
        Object mapValue = element.getValue();
        // Keys and values are passed a null identity map, so each gets its own fresh map and does
        // not reuse clones from the surrounding graph.
        Object clonedKey = cloneDeeply(
            mapKey, nameOfObjectToClone, throwIfNotCloneable, null);
        Object clonedValue = cloneDeeply(
            mapValue, nameOfObjectToClone, throwIfNotCloneable, null);
        resultMap.put(clonedKey, clonedValue);
      }
      return resultMap;
    } else if (objectToClone instanceof Set) {
      Set objectToCloneAsSet = (Set)objectToClone;
      Set resultSet = (Set)cloneByReflection(
          objectToClone, nameOfObjectToClone, throwIfNotCloneable);
      if (resultSet == objectToClone) {
        resultSet = new HashSet();
      }
      resultSet.clear();
      for (Iterator setIterator = objectToCloneAsSet.iterator();
           setIterator.hasNext(); ) {
        Object element = setIterator.next();
        Object clonedElement = cloneDeeply(
            element, nameOfObjectToClone, throwIfNotCloneable, null);
        resultSet.add(clonedElement);
      }
      return resultSet;
    } else if (!PublicFieldFinder.getVariableFields(type).isEmpty()) {
      try {
        Set fields = PublicFieldFinder.getVariableFields(
            objectToClone.getClass());
        // newInstance needs an accessible no-argument constructor. Otherwise
        // InstantiationException or IllegalAccessException below turns into a
        // CloneNotSupportedException.
        Object clonedObject = objectToClone.getClass().newInstance();
        // The new object is registered before its fields are copied. A field that refers back to
        // the original, directly or through a cycle, then resolves to this clone instead of
        // recursing without end.
        referenceList.put(objectToClone, clonedObject);
        for (Iterator it = fields.iterator(); it.hasNext(); ) {
          Field field = (Field)it.next();
          Object clonedField = cloneDeeply(field.get(objectToClone),
                                           referenceList);
          field.set(clonedObject, clonedField);
        }
        return clonedObject;
      } catch (IllegalAccessException e) {
        throw new CloneNotSupportedException(e.getMessage());
      } catch (InstantiationException e) {
        throw new CloneNotSupportedException(ErrorMessages.
                                             makeInstantiationError(objectToClone.
            getClass().getName()));
      }
    } else if (type.isArray()) {
      // Elements are read through java.lang.reflect.Array, so primitive arrays are boxed on the
      // way in and unboxed by Array.set on the way out. Example: int[] {1, 2} becomes Integers 1
      // and 2, which pass through unchanged, and are written into a new int[2].
      int size = Array.getLength(objectToClone);
      List list = new LinkedList();
      for (int i = 0; i < size; i++) {
        list.add(Array.get(objectToClone, i));
      }
      // The element list is cloned with a fresh identity map rather than the caller's, so array
      // elements do not reuse clones from the surrounding graph.
      List clonedList = (List)cloneDeeply(list, null);
      // The copy keeps the original component type, so String[] stays String[] and int[] stays
      // int[].
      Object array = Array.newInstance(type.getComponentType(), list.size());
      for (int i = 0; i < size; i++) {
        Object o = clonedList.get(i);
        Array.set(array, i, o);
      }
      return array;
    } else if (((serializableClass != null) ?
                serializableClass :
                (serializableClass = loadClass("java.io.Serializable"))).
               isAssignableFrom(type)) {
      // Serialization is the last resort, reached only by types that matched none of the branches
      // above.
      return cloneBySerialization(objectToClone);
    } else {
      // Reached for objects that are not collections or arrays, have no public variable fields,
      // and are not Serializable.
      throw new CloneNotSupportedException(ErrorMessages.
                                           makeNoPublicFieldsCloneableError(
                                               type.getName()));
    }
  }
  
  private static Class stringClass;
  
  private static Class integerClass;
  
  private static Class shortClass;
  
  private static Class longClass;
  
  private static Class byteClass;
  
  private static Class characterClass;
  
  private static Class floatClass;
  
  private static Class doubleClass;
  
  private static Class booleanClass;
  
  private static Class bigIntegerClass;
  
  private static Class bigDecimalClass;
  
  /**
   * Uses exact class equality, so a subclass of BigInteger or BigDecimal is not treated as
   * immutable and falls through to the other branches.
   */
  private final static boolean isImmutable(Object object) {
    Class type = object.getClass();
    if (type.equals((stringClass != null) ? stringClass :
                    (stringClass = loadClass("java.lang.String"))) ||
        type.equals((integerClass != null) ? integerClass :
                    (integerClass = loadClass("java.lang.Integer")))
        || type.equals((shortClass != null) ? shortClass :
                       (shortClass = loadClass("java.lang.Short")))
        || type.equals((longClass != null) ? longClass :
                       (longClass = loadClass("java.lang.Long")))
        || type.equals((byteClass != null) ? byteClass :
                       (byteClass = loadClass("java.lang.Byte")))
        || type.equals((characterClass != null) ? characterClass :
                       (characterClass = loadClass("java.lang.Character")))
        || type.equals((floatClass != null) ? floatClass :
                       (floatClass = loadClass("java.lang.Float")))
        || type.equals((doubleClass != null) ? doubleClass :
                       (doubleClass = loadClass("java.lang.Double")))
        || type.equals((booleanClass != null) ? booleanClass :
                       (booleanClass = loadClass("java.lang.Boolean")))
        || type.equals((bigIntegerClass != null) ? bigIntegerClass :
                       (bigIntegerClass = loadClass("java.math.BigInteger")))
        || type.equals((bigDecimalClass != null) ? bigDecimalClass :
                       (bigDecimalClass = loadClass("java.math.BigDecimal")))) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Package-visible loader used to fill the lazily cached Class fields. A missing class surfaces
   * as an unchecked NoClassDefFoundError carrying the lookup's message, not as a checked
   * exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}
