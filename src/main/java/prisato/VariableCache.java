package prisato;

import prisato.util.ObjectCloner;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class keeps track of variables by their upper-cased names,
 * together with the variables that were removed.
 */
public class VariableCache implements Cloneable, Serializable
{

    /**
     * Keys are always upper-cased names; deletedMap remembers removed entries so a merge can drop
     * them from the target cache.
     */
    private Map variableMap = new HashMap();
    private Map deletedMap = new HashMap();

    /**
     * Clears the variable set.
     */
    public void clear()
    {
        // Every live variable is recorded in deletedMap (an earlier deleted value is kept) before
        // removal, unlike clearConnection, which forgets deletions too.
        for (Iterator it = variableMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            VariableValue value = (VariableValue) entry.getValue();
            if (!deletedMap.containsKey(key))
            {
                deletedMap.put(key, value);
            }
            // Removes through the iterator so the map is not modified while iterating.
            it.remove();
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        final VariableCache cache = (VariableCache) super.clone();
        // Both maps are deep-copied so the clone and this cache share no mutable state.
        cache.variableMap = (Map) ObjectCloner.cloneDeeplyWithTransient(variableMap);
        cache.deletedMap = (Map) ObjectCloner.cloneDeeplyWithTransient(deletedMap);
        return cache;
    }


    /**
     * Empties both maps, losing the record of deleted variables.
     */
    public void clearConnection()
    {
        variableMap.clear();
        deletedMap.clear();
    }


    /**
     * Retrieves true if a variable with the given name is set.
     *
     * @param varName The variable name to retrieve.
     * @return True if the variable name was set.
     */
    public boolean contains(String varName)
    {
        if (varName == null)
        {
            return false;
        }

        boolean retVal = false;
        // Lookups upper-case the name, so "foo" and "FOO" name the same variable.
        String key = varName.toUpperCase();
        if (variableMap.containsKey(key))
        {
            retVal = true;
        }
        return retVal;
    }


    /**
     * Retrieves the value for the given variable name.
     *
     * @param variableName The variable name to retrieve.
     * @return The value of the given variable; <code>null</code> if no variable found.
     */
    public Object getVariable(String variableName)
    {
        if (variableName == null)
        {
            return null;
        }
        variableName = variableName.toUpperCase();

        if (variableMap.containsKey(variableName))
        {
            return ((VariableValue) variableMap.get(variableName)).getVariable();
        }
        return null;
    }


    /**
     * Retrieves whether or not the given variable is a temporary variable.
     *
     * @param variableName The variable name to check.
     * @return True if the variable is temporary.
     */
    public boolean isTransient(String variableName)
    {
        if (variableName == null)
        {
            return false;
        }
        variableName = variableName.toUpperCase();

        if (variableMap.containsKey(variableName))
        {
            VariableValue variable = (VariableValue) variableMap.get(variableName);
            return variable.isTransient();
        }
        return false;
    }

    /**
     * Retrieves all variables and their values.
     * You cannot use the returned <code>Map</code> to change Variable values.
     *
     * @return The Map (name, value) of variables and their values.
     */
    public Map getAllVariables()
    {
        // The returned map is a fresh copy, so changes to it do not reach the cache.
        final Map map = new CaseInsensitiveMap();

        // Keys are already upper case, which the case-insensitive map's lookups rely on.
        for (Iterator it = variableMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            VariableValue value = (VariableValue) entry.getValue();
            map.put(key, value.getVariable());
        }

        return map;
    }

    /**
     *
     * @return  Map (name, VariableValue) of every variable in the cache
     */
    public Map getAllVariableValues()
    {
        return getAllVariableValues(variableMap);
    }

    /**
     * Retrieves all deleted variables and their values.
     *
     * @return The Map (name, VariableValue) of variables and their values
     *  that were deleted.
     */
    public Map getAllDeletedVariableValues()
    {
        return getAllVariableValues(deletedMap);
    }


    private final Map getAllVariableValues(final Map map)
    {
        // A copy of the map, but the VariableValue objects inside are shared with the cache.
        final Map retVal = new CaseInsensitiveMap();

        for (Iterator it = map.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            VariableValue value = (VariableValue) entry.getValue();
            retVal.put(key, value);
        }

        return retVal;
    }


    public Set getNames()
    {
        return getAllVariables().keySet();
    }

    /**
     * Adds/Replaces all of the existing values in the given map to this one.
     *
     * @param map The Map (String name, Object value) to add/replace.
     * @throws IllegalArgumentException when variableName is <code>null</code> or empty.
     */
    public void putAllVariables(Map map)
    {

        // Each entry goes through putVariable, so a null or empty key throws partway and leaves
        // earlier entries stored.
        for (Iterator it = map.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            putVariable((String) entry.getKey(), entry.getValue());
        }
    }


    /**
     * Adds/Replaces the value to the map for the given variable.
     *
     * @param variableName The variable name to set.
     * @param variable     The value to set.
     * @throws IllegalArgumentException when variableName is <code>null</code> or empty.
     */
    public void putVariable(String variableName, Object variable)
    {
        put(variable, variableName, false);
    }


    /**
     * Adds/Replaces the value of the given transient variable.
     *
     * @param variableName The variable name to set.
     * @param variable     The value to set.
     * @throws IllegalArgumentException when variableName is <code>null</code> or empty.
     */
    public void putTransientVariable(String variableName, Object variable)
    {
        put(variable, variableName, true);
    }

    /**
     * <p/>
     * Removes the given variable name out of the list.
     *
     * @param name The name of the variable to remove.
     */
    public void removeVariable(String name)
    {
        if (name == null)
        {
            return;
        }

        String key = name.toUpperCase();

        VariableValue value = (VariableValue) variableMap.get(key);
        if (value != null)
        {
            // Keeps the first deleted value when a name is removed more than once.
            if (!deletedMap.containsKey(key))
            {
                deletedMap.put(key, value);
            }

            variableMap.remove(key);
        }

    }


    /**
     * <p/>
     * The total number of entries in the cache
     *
     * @return The total number of entries in the cache.
     */
    public int size()
    {
        return variableMap.size();
    }


    /**
     * Merges this CacheMap  with the given CacheMap.
     *
     * @param toBePutInCache The CacheMap to merge this CacheMap with.
     */
    public void merge(VariableCache toBePutInCache)
    {
        // Copies this cache's variables into the target unless the target deleted that name or
        // holds a newer value of its own.
        for (Iterator iterator = variableMap.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iterator.next();

            VariableValue value = (VariableValue) entry.getValue();
            VariableValue deletedValue = (VariableValue) toBePutInCache.deletedMap.get(entry.getKey());

            if (deletedValue != null)
            {
                continue;
            }

            VariableValue existingValue =
                (VariableValue) toBePutInCache.variableMap.get(entry.getKey());

            if (existingValue == null)
            {
                // The target had no such variable, so this one is added.
                toBePutInCache.variableMap.put(entry.getKey(), value);
                continue;

            }
            else if (!existingValue.isNew())
            {
                // A target value that is not new is overwritten; a new one wins over this cache's
                // value.
                toBePutInCache.variableMap.put(entry.getKey(), value);
            }
        }

        // Deletions have been applied, so the target's record of them is dropped.
        toBePutInCache.deletedMap.clear();

        // Clear all the isNew flags set to New and remove all the transient

        for (Iterator iterator = toBePutInCache.variableMap.entrySet()
                 .iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iterator.next();

            VariableValue value = (VariableValue) entry.getValue();

            // After merging every surviving value counts as stored, and transient ones are
            // discarded.
            value.isNew = false;

            if (value.isTransient())
            {
                iterator.remove();
            }
        }

    }


    /**
     * Adds a variable to the variable set.
     *
     * @param variable     The given variable to add.
     * @param variableName The given variable name.
     * @param trans        true if the variable is transient, false if not.
     * @throws IllegalArgumentException when variable name is null or empty.
     */
    private final void put(Object variable, String variableName, boolean trans)
    {
        if (variableName == null || variableName.equals(""))
        {
            throw new IllegalArgumentException(ErrorMessages
                .makeEmptyVariableNameForVariableManagerPut());
        }
        variableName = variableName.toUpperCase();

        // Replacing a variable first records the old value as deleted, then stores the new one
        // marked new.
        if (variableMap.containsKey(variableName))
        {
            removeVariable(variableName);
        }

        variableMap.put(variableName,
            new VariableValue(variable, true, trans));
    }


    public Map getDeletedMap()
    {
        return deletedMap;
    }


    public Map getVariableMap()
    {
        return variableMap;
    }


    public static class VariableValue implements Cloneable, Serializable
    {
        private Object variable;
        private boolean isNew;
        private final boolean isTransient;


        public Object clone() throws CloneNotSupportedException
        {
            VariableValue value = (VariableValue) super.clone();
            // Transient values are shared with the clone instead of deep-copied.
            if (!isTransient)
            {
                value.variable = ObjectCloner.cloneDeeply(variable);
            }
            return value;
        }


        public boolean removeFromDatabase()
        {
            // Only values that are neither new nor transient yield true.
            return isNew || isTransient ? false : true;
        }


        public Object getVariable()
        {
            return variable;
        }


        public void setVariable(Object variable)
        {
            this.variable = variable;
        }


        public boolean isTransient()
        {
            return isTransient;
        }


        public boolean isNew()
        {
            return isNew;
        }


        public void setNew(boolean aNew)
        {
            isNew = aNew;
        }


        public VariableValue(Object variable, boolean isNew, boolean isTransient)
        {
            this.variable = variable;
            this.isNew = isNew;
            this.isTransient = isTransient;
        }
    }

    /**
     * Lookups and removal upper-case String keys, but put and putAll store keys unchanged, so
     * callers must supply upper-case keys for lookups to find them.
     */
    public static class CaseInsensitiveMap implements Map
    {

        private HashMap map = new HashMap();

        public CaseInsensitiveMap()
        {
        }


        public int size()
        {
            return map.size();
        }


        public boolean isEmpty()
        {
            return map.isEmpty();
        }


        /**
         * Non-String keys are never reported as present.
         */
        public boolean containsKey(Object key)
        {
            if (key instanceof String)
            {
                String k = (String) key;
                return map.containsKey(k.toUpperCase());
            }
            else
            {
                return false;
            }
        }


        public boolean containsValue(Object value)
        {
            return map.containsValue(value);
        }


        public Object get(Object key)
        {
            if (key instanceof String)
            {
                String k = (String) key;
                return map.get(k.toUpperCase());
            }
            else
            {
                return null;
            }
        }


        /**
         * Returns the new value rather than the previous one, unlike Map's usual contract.
         */
        public Object put(Object key, Object value)
        {
            map.put(key, value);
            return value;
        }


        public Object remove(Object key)
        {
            if (key instanceof String)
            {
                String k = (String) key;
                return map.remove(k.toUpperCase());
            }
            return null;
        }


        public void putAll(Map t)
        {
            map.putAll(t);
        }


        public void clear()
        {
            map.clear();
        }


        public Set keySet()
        {
            return map.keySet();
        }


        public Collection values()
        {
            return map.values();
        }


        public Set entrySet()
        {
            return map.entrySet();
        }
    }

}
