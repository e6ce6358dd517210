/*
 * Converts the variables held in a flow chart's own variable cache, and in each action's cache,
 * between their live form and a form built from Serializable values and CustomSerializable
 * wrappers. The convert methods change the given objects in place and return them, while the
 * cloneAnd variants first call clone and work on the copy. On the way out, makeSerializable walks
 * each variable recursively and wraps collections, arrays and public-field objects. On the way
 * back, each top-level CustomSerializable is normalized and flow charts stored as variables are
 * converted back. In both directions a cache's live and deleted variable maps are processed.
 */
package prisato.store.sql;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;

import prisato.ErrorMessages;
import prisato.VariableCache;
import prisato.VariableManagerImpl;
import prisato.store.sql.persist.PersistanceStrategyFactory;
import prisato.store.sql.persist.PublicFieldFinder;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**Converts the variables of a FlowChart and its actions to and from a serializable form.
 */
public class FlowChartSerializer {

    /**converts the variables of a flow chart and its actions in place
        @param fc - arg
        @return FlowChart
    */
    public static FlowChart convertFlowChartToSerializableForm(FlowChart fc) throws EngineException {
        // A null chart passes through as null; otherwise the same instance is changed and
        // returned.
        if (fc == null) return null;

       // The casts assume VariableManagerImpl; a ClassCastException or any other non-engine
       // failure reaches the generic catch and is wrapped in EngineException.
       try {
           // vm
           ((VariableManagerImpl) fc.getVariableManager()).setVariableCache(convertVariableCacheToSerializableForm(((VariableManagerImpl) fc.getVariableManager()).getVariableCache()));

           // actions
           Iterator actions = fc.getActions().iterator();
           // Each action carries its own variable manager, so its cache is converted separately
           // from the chart's.
           while (actions.hasNext()) {
               Action action = (Action) actions.next();
               ((VariableManagerImpl) action.getVariableManager()).setVariableCache(convertVariableCacheToSerializableForm(((VariableManagerImpl) action.getVariableManager()).getVariableCache()));
            }
            return fc;
       }
       catch (EngineException e) {
           // EngineException is rethrown as is so the catch below doesn't wrap it a second time.
           throw e;
       }
       catch (Exception e) {
           throw new EngineException(e);
       }
    }

    public static FlowChart cloneAndConvertFlowChartToSerializableForm(FlowChart fc) throws EngineException {
        try {
           // The in-place conversion runs on the object returned by fc.clone() rather than on fc;
           // CloneNotSupportedException becomes EngineException.
           return convertFlowChartToSerializableForm((FlowChart) fc.clone());
        }
        catch (CloneNotSupportedException e) {
            throw new EngineException(e);
       }
    }

    public static FlowChart cloneAndConvertSerializableFormToFlowChart(FlowChart fc) throws EngineException {
       if (fc == null) return null;
       try {
           FlowChart normal = (FlowChart) fc.clone();
           return convertSerializableFormToFlowChart(normal);
       }
       catch (Exception e) {
           throw new EngineException(e);
       }
    }

    public static FlowChart convertSerializableFormToFlowChart(FlowChart fc) throws EngineException {
       if (fc == null) return null;
       try {
           // vm
           ((VariableManagerImpl) fc.getVariableManager()).setVariableCache(convertSerializableFormToVariableCache(((VariableManagerImpl) fc.getVariableManager()).getVariableCache()));

           // actions
           Iterator actions = fc.getActions().iterator();
           while (actions.hasNext()) {
               Action action = (Action) actions.next();
               ((VariableManagerImpl) action.getVariableManager()).setVariableCache(convertSerializableFormToVariableCache(((VariableManagerImpl) action.getVariableManager()).getVariableCache()));
           }
           return fc;
       }
       catch (EngineException e) {
           throw e;
       }
       catch (Exception e) {
           throw new EngineException(e);
       }

    }


    /**clones a VariableCache and converts the clone to serializable form
        @param normal - arg
        @return VariableCache
    */
    public static VariableCache cloneAndConvertVCToSerializableForm(VariableCache normal) throws CloneNotSupportedException, EngineException, IllegalAccessException {
       return convertVariableCacheToSerializableForm((VariableCache) normal.clone());
    }

    public static VariableCache cloneAndConvertSerializableFormToVC(VariableCache serialized) throws CloneNotSupportedException, IllegalAccessException, InstantiationException, ClassNotFoundException, NoSuchFieldException, EngineException {
        return convertSerializableFormToVariableCache((VariableCache) serialized.clone());
    }

    public static VariableCache convertVariableCacheToSerializableForm(VariableCache normal) throws EngineException, IllegalAccessException {
       if (normal == null) return null;
       // vc is the same object as normal, so the caller's cache is the one converted.
       VariableCache vc = normal;
       // Both the live and the deleted variable maps are converted, each entry updated through its
       // VariableValue's setVariable.
       convertVariableMapToSerializableForm(vc.getAllVariableValues());
       convertVariableMapToSerializableForm(vc.getAllDeletedVariableValues());
       return vc;
    }

    private final static void convertVariableMapToSerializableForm(Map map) throws EngineException, IllegalAccessException {
       Iterator entries = map.entrySet().iterator();
       while (entries.hasNext()) {
           Map.Entry entry = (Map.Entry) entries.next();
           VariableCache.VariableValue value = (VariableCache.VariableValue) entry.getValue();
           // Only the variable inside each VariableValue is replaced; the map keys and the
           // VariableValue objects stay the same.
           value.setVariable(makeSerializable(value.getVariable()));
       }
    }

    private final static VariableCache convertSerializableFormToVariableCache(VariableCache serializable) throws IllegalAccessException, InstantiationException, ClassNotFoundException, NoSuchFieldException, EngineException {
       if (serializable == null) return null;
       VariableCache vc = serializable;
       convertSerializableMapToNormal(vc.getAllVariableValues());
       convertSerializableMapToNormal(vc.getAllDeletedVariableValues());
       return vc;
    }

    private final static void convertSerializableMapToNormal(Map map) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, EngineException {
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();

            VariableCache.VariableValue variableValue = (VariableCache.VariableValue) entry.getValue();
            // value keeps the stored variable, so both checks below test what was there before any
            // replacement.
            Object value = variableValue.getVariable();

            // Only a top-level wrapper is normalized here; its nested contents are handled by its
            // own normalize.
            if (value instanceof CustomSerializable) {
               variableValue.setVariable(((CustomSerializable) value).normalize());
            }

            // A flow chart stored as a variable was converted in place on the way out, so it is
            // converted back in place here.
            if (value instanceof FlowChart) {
               variableValue.setVariable(convertSerializableFormToFlowChart((FlowChart) value));
            }
        }
    }

    /**
     * Reports whether value, or anything nested in a Map's keys or values, a Set or a List, is a
     * CustomSerializable, stopping at the first hit. Arrays and other objects count as not
     * converted, so the list ["a", 1] gives false.
     */
    private final static boolean isConverted(Object value) {
        if (value instanceof Map) {
           Map map = (Map) value;
           Iterator iterator = map.entrySet().iterator();
           while (iterator.hasNext()) {
               Map.Entry entry = (Map.Entry) iterator.next();
               if (isConverted(entry.getKey()) || isConverted(entry.getValue())) return true;
           }
           return false;
        }

        if (value instanceof Set) {
           Set set = (Set) value;
           Iterator iterator = set.iterator();
           while (iterator.hasNext()) {
               Object o = iterator.next();
               if (isConverted(o)) return true;
           }
           return false;
        }

        if (value instanceof List) {
           List list = (List) value;
           Iterator it = list.iterator();
           while (it.hasNext()) {
               Object o = it.next();
               if (isConverted(o)) return true;
           }
           return false;
        }

        if (value instanceof CustomSerializable) return true;
        return false;   //Object or 'simple' type
    }

    /**
     * Class objects for the type checks in makeSerializable, loaded by name on first use and
     * reused afterwards.
     */
    private static Class flowChartClass;
    private static Class mapClass;
    private static Class setClass;
    private static Class listClass;

    /**Converts value into a serializable form, providing its a simple type, map, set, list, or supports serialization.
       @param value
       @return Object
    */
    private final static Object makeSerializable(Object value) throws EngineException, IllegalAccessException {
        // null stays null, so a null variable, element or field value needs no wrapper.
        if (value == null) return value;
        Class type = value.getClass();

        // FLOW CHART
        if ((flowChartClass != null ? flowChartClass : (flowChartClass = classForName("flux.FlowChart"))).isAssignableFrom(type)) {
            return convertFlowChartToSerializableForm((FlowChart) value);
        }

        // MAP
        if ((mapClass != null ? mapClass : (mapClass = classForName("java.util.Map"))).isAssignableFrom(type)) {
            Map map = (Map) value;
            Map copy = new HashMap();
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // must convert each key and value...
                Object key = entry.getKey();
                Object child = entry.getValue();

                // Keys as well as values are converted; the copy is a HashMap whatever the
                // original map type, and the wrapper keeps the original class name instead.
                copy.put(makeSerializable(key), makeSerializable(child));
            }

            // If nothing inside needed wrapping, the copy is dropped and the original map is
            // returned. For example, {"a"=1} comes back as the same map, while a map holding an
            // int[] gives a CustomSerializableMapObject, because the array became a
            // CustomSerializableArrayObject.
            if (isConverted(copy)) {
                return new CustomSerializableMapObject(value.getClass().getName(), copy);
            }
            else {
                return value;
            }
        }

        // SET
        if ((setClass != null ? setClass : (setClass = classForName("java.util.Set"))).isAssignableFrom(type)) {
            Set set = (Set) value;
            Set copy = new HashSet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Object child = it.next();
                copy.add(makeSerializable(child));
            }

            // Same rule as for maps: wrap only when some element was converted, otherwise return
            // the original set.
            if (isConverted(copy)) {
                return new CustomSerializableSetObject(value.getClass().getName(), copy);
            }
            else {
                return value;
            }
        }

        // LIST
        if ((listClass != null ? listClass : (listClass = classForName("java.util.List"))).isAssignableFrom(type)) {
            List list = (List) value;
            // The ArrayList copy keeps element order, and the wrapper carries the original list
            // class name.
            List copy = new ArrayList();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Object child = it.next();
                copy.add(makeSerializable(child));
            }

            if (isConverted(copy)) {
                return new CustomSerializableListObject(value.getClass().getName(), copy);
            }
            else {
                return value;
            }
        }

        // ARRAY
        if (type.isArray()) {
            Object[] array = new Object[Array.getLength(value)];
            for (int i = 0; i < array.length; i++) {
                array[i] = makeSerializable(Array.get(value, i));
            }
            return new CustomSerializableArrayObject(value.getClass().getComponentType(), array);
        }

        // simple types?
        if (value instanceof Serializable) {
            return value;
        }

        // check if persistence strategy
        if (PersistanceStrategyFactory.hasPublicFields(type)) {
           CustomSerializableObject customObject = new CustomSerializableObject(value.getClass().getName());
           HashSet customFields = new HashSet();  

           Set publicFields = PublicFieldFinder.getVariableFields(type);
           Iterator iterator = publicFields.iterator();
           while (iterator.hasNext()) {
              Field field = (Field) iterator.next();
              Object serializable = makeSerializable(field.get(value));
              if (serializable != null) customFields.add(new CustomSerializableField(field.getName(), serializable));
           }

           customObject.setFields(customFields);
           return customObject;
        }

        // An object that is neither Serializable nor has public fields can't be converted, so
        // conversion fails with an engine error naming its class.
        throw new EngineException(ErrorMessages.makeNoPublicFieldsError(value.getClass().getName()));
    }

    /**
     * A missing class is reported as NoClassDefFoundError, an Error, so callers need not declare
     * ClassNotFoundException.
     */
    static Class classForName(String className) {
        try {
           return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
           throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
