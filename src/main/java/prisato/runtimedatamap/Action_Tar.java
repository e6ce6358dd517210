package prisato.runtimedatamap;

import flux.Action;
import flux.EngineException;
import flux.Factory;
import flux.FlowChart;
import flux.FlowContext;
import flux.StringMapEntry;
import flux.logging.Logger;
import flux.runtimedatamap.ActionPropertyTarget;

import prisato.ErrorMessages;
import prisato.StringMapEntryImpl;
import prisato.xml.five_zero_converter.translator.Translator;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The implementation of an Action target.  This consists of a name corresponding to a 
 * setter property for the action.  This name only matches the display name for the given property.
 * In the run-time process model, the target is then the named property and a data 
 * object (that is, a source specied elsewhere in the map) that will be fed into the specified property, 
 * eventually, via a corresponding <code>writeMethod</code>.
 * <b>Note:</b> This is a helper class for the Engine framework code and is not meant to be used 
 * by applications.
 */
public class Action_Tar extends AbstractRuntimeDataMapTargetImpl
    implements ActionPropertyTarget {
    
	/**
	 * This must stay distinct from the other TYPE_ID values, since DataMapHelper dispatches on it
	 * and hashCode mixes it in.
	 */
	final public static int TYPE_ID = 11;
	final public static String TYPE = "Action";

        /**
         * Writes the value into the action property whose display name equals this.name. A null
         * value, even one unwrapped from a variable, is silently skipped.
         */
        public void putData(Action action, FlowContext context, FlowChart flowChart, Object theObjectToBeAdded, Logger log, String sourceName) throws EngineException {
            if (theObjectToBeAdded instanceof FlowContextOrFlowChartVariable)
              theObjectToBeAdded = ((FlowContextOrFlowChartVariable) theObjectToBeAdded).getVariable();
            
            if (theObjectToBeAdded == null)
              return;
            
            // This throws EngineException when no display name matches.
            PropertyDescriptor ps = findPropertyDescriptor(action);
            Object[] colArray = new Object[]{};
            
            Method writeMethod = ps.getWriteMethod();
            Method readMethod = ps.getReadMethod();
            
            RuntimeDataMapTypeMapFactory rtf = new RuntimeDataMapTypeMapFactory();
            Map typemap = rtf.makeMap();
            
            Class objectType = theObjectToBeAdded.getClass();
            Object[] args = {};
            
            if (ps instanceof IndexedPropertyDescriptor) { // is an indexed property
                if (theObjectToBeAdded instanceof Collection) {                    
                    // convert the collection into an array                    
                    Collection col = (Collection) theObjectToBeAdded;
                    Class[] clazz = writeMethod.getParameterTypes();
                    Class aClass = clazz[0];                    
                    // The array is typed to the setter's parameter component type, so every
                    // collection element must be assignable to it or toArray throws
                    // ArrayStoreException.
                    Object[] array = (Object[]) Array.newInstance(aClass.getComponentType(), col.size());
                    args = new Object[]{col.toArray(array)};
                }                
                else if (theObjectToBeAdded instanceof Map) {
                    colArray = StringMapEntryImpl.toArray((Map) theObjectToBeAdded);
                    args = new Object[]{colArray};
                }
                else if (typemap.containsKey(objectType) || specialCase(action.getClass()) ) { // a single value replaces the current contents of the property

                    // need to read the current values of the property
                    Object targetArraytoBeAddedTo = null;
                    try {
                          // args is still empty here, so the read method is invoked as a
                          // no-argument getter.
                          targetArraytoBeAddedTo = readMethod.invoke(action, args);                      
                    }
                    catch (IllegalAccessException e) {
                        throw new EngineException(ErrorMessages.makeCouldNotReadFromSource(this.name), e);
                    }
                    catch (InvocationTargetException e) {
                        throw new EngineException(ErrorMessages.makeCouldNotReadFromSource(this.name), e);
                    }
                    
                    if (targetArraytoBeAddedTo == null && readMethod.getReturnType().isArray())
                        targetArraytoBeAddedTo = Array.newInstance(readMethod.getReturnType().getComponentType(), 0);
                    
                    if (targetArraytoBeAddedTo instanceof Collection) {
                        Collection coll = (Collection) targetArraytoBeAddedTo;
                        coll.clear(); // make sure there is only one value                        
                        coll.add(theObjectToBeAdded);                        
                    }
                    else if (targetArraytoBeAddedTo instanceof Map) {
                        Map map = (Map) targetArraytoBeAddedTo;
                        map.clear(); // make sure there is only one value
                        
                        map.put(sourceName, theObjectToBeAdded);
                    }
                    else if (targetArraytoBeAddedTo.getClass().isArray()) {
                        List retrievedList = Arrays.asList((Object[]) targetArraytoBeAddedTo );
                        List newList = new ArrayList(retrievedList);
                        newList.clear();
                        // The element is converted to the array component type: a URL is parsed
                        // from toString(), a StringMapEntry is keyed by the source name, and a
                        // String uses toString(); any other type is stored as is.
                        if (targetArraytoBeAddedTo.getClass().getComponentType().equals(urlClass != null ? urlClass : (urlClass = loadClass("java.net.URL")))) {
                            try {                            
                                newList.add(new URL(theObjectToBeAdded.toString())); // make a URL object from a string
                            } 
                            catch (MalformedURLException e) {
                                throw new EngineException(ErrorMessages.makeCouldNotMakeUrl(theObjectToBeAdded.toString()), e);
                            }
                        }
                        else if (targetArraytoBeAddedTo.getClass().getComponentType().equals(stringMapEntryClass != null ? stringMapEntryClass : (stringMapEntryClass = loadClass("flux.StringMapEntry")))) {
                            StringMapEntry sme = new StringMapEntry();
                            sme.setKey(sourceName);
                            sme.setValue(theObjectToBeAdded.toString());
                            newList.add(sme);
                        }
                        else if (targetArraytoBeAddedTo.getClass().getComponentType().equals(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))) {
                            newList.add(theObjectToBeAdded.toString());    
                        }
                        else { // the value added should be some kind of Object here
                            newList.add(theObjectToBeAdded);
                        }
                        // The result is a fresh one-element array of the original component type,
                        // e.g. String[] {"a.txt"}.
                        Object destinationArray = Array.newInstance(targetArraytoBeAddedTo.getClass().getComponentType(), newList.size());
                        targetArraytoBeAddedTo = newList.toArray((Object[]) destinationArray);
                    }
                    args = new Object[]{targetArraytoBeAddedTo};
                }
                else { // pass the object to the write method as it is
                    args = new Object[]{theObjectToBeAdded};
                }
                try {

                    callWriteMethod(writeMethod, action, args);

                }
                catch (IllegalAccessException e) {
                    throw new EngineException(ErrorMessages.makeCouldNotWriteToTarget(this.name), e);
                }
            }
            else { // it is a simple property
                Class returnType = readMethod.getReturnType();
                // The value is converted only when the property type has a translator; a String or
                // a mapped simple type is round-tripped through its string form.
                if (typemap.containsKey(returnType) ) {	
                  // just in case a conversion is needed
                  if (theObjectToBeAdded instanceof String) {                    
                      Translator translator = (Translator) typemap.get(returnType);
                      theObjectToBeAdded = translator.stringToObject(theObjectToBeAdded.toString());
                  }
                  else if (typemap.containsKey(objectType)) {
                      theObjectToBeAdded = theObjectToBeAdded.toString();
                      Translator translator = (Translator) typemap.get(returnType);
                      theObjectToBeAdded = translator.stringToObject(theObjectToBeAdded.toString());
                  }
                }
                args = new Object[]{theObjectToBeAdded};
                try {
                    callWriteMethod(writeMethod, action, args);
                }
                catch (IllegalAccessException e) {
                    throw new EngineException(ErrorMessages.makeCouldNotWriteToTarget(this.name), e);
                }
            }                        
        }
    
    /**
     * Find the PropertyDescriptor that matches the Display Name.
     * @param action The action.
     * @return The Property Descriptor that matches the Display Name.
     * @throws EngineException if the PropertyDescriptor does not exist.
     */
    private final PropertyDescriptor findPropertyDescriptor(Action action) throws EngineException {                        
            // The lookup matches by display name, the same way checkName in DataMapHelper does.
            BeanInfo bInfo = Factory.makeInstance().makeEngineHelper().getBeanInfo(action);
            PropertyDescriptor[] pd = bInfo.getPropertyDescriptors();
            for (int i = 0; i < pd.length; i++) {
                PropertyDescriptor ps = pd[i];
                if (ps.getDisplayName().equals(this.name)) {
                  return ps;                  
                }
            }
            // should be unreachable code since the PropertyDescriptor would have had to 
            // exist in the verification step before run-time.
            throw new EngineException(ErrorMessages.makeCouldNotFindProperyDescriptor(this.name, action.getName()));
    }
    
    /**
     * A missing setter makes this a silent no-op. An EngineException thrown by the setter is
     * rethrown unwrapped, and any other exception is wrapped with its message.
     */
    private final void callWriteMethod(Method writeMethod, Action action, Object[] args) throws IllegalAccessException, EngineException {
            if (writeMethod != null) {
                try {
                    writeMethod.invoke(action, args);                        
                }
                catch (InvocationTargetException e) {
                    Throwable nested = e.getTargetException();
                    if (nested instanceof EngineException)
                      throw (EngineException) nested;
                    else
                      throw new EngineException(nested.getMessage(), nested);
                }
            }                           
    }
    
    /**
     * Whether the given action class is a SimpleFileSource, whose indexed
     * properties are always filled through their current values.
     */
    private final boolean specialCase(Class type) {
        // The class is resolved by name on first use and cached in a static field.
        return (simpleFileSourceClass != null ? simpleFileSourceClass : ( simpleFileSourceClass = loadClass("flux.file.SimpleFileSource") )).isAssignableFrom(type);
    }

    /* (non-javadoc)
     * @see flux.runtimedatamap.AbstractRuntimeDataMap#getTypeId()
     */
    public int getTypeId() {
        return TYPE_ID;
    }
    
    /**
     * Only the name is compared, but only against another Action_Tar.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Action_Tar)
          return this.typeIndependantEquals(obj);
        else
          return false;
    }
    
    public String toString() {
        return TYPE;
    }
   
    
    /**
     * Create a new Action_tar object.
     */
    public Action_Tar() {
    }
    
    /**
     * Create a new Action_Tar.
     * @param name The name of the display name of the setter property.
     * @throws java.lang.IllegalArgumentException
     * when the name is null or an empty string.
     */
    public Action_Tar(String name) {
        super(name);
    }
    
    private static Class urlClass;
    private static Class stringMapEntryClass;
    private static Class stringClass;
    private static Class simpleFileSourceClass;
    /**
     * A missing class is treated as a fatal linkage error, not a checked failure.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
