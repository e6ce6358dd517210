package prisato;

import flux.VariableManager;

import prisato.variables.Variables;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class keeps track of variables, backed by a VariableCache,
 * and knows the names of the variables reserved for internal use.
 */
public class VariableManagerImpl implements VariableManager, Cloneable
{
    /**
     * Suffix appended to every internal key so user variable names are unlikely to clash.
     */
    private static final String FOR_INTERNAL_FLUX_USE_ONLY = "_for_internal_flux_use_only";
    public static final String RESUME_EXPEDITED_KEY = "is_expedited_key" + FOR_INTERNAL_FLUX_USE_ONLY;
    public static final String HAS_RUN_PRESCRIPT = "has_run_prescript" + FOR_INTERNAL_FLUX_USE_ONLY;
    public static final String HAS_START_OF_RUN_OCCURRED = "has_start_of_run_occurred" + FOR_INTERNAL_FLUX_USE_ONLY;
    public static final String ENGINE_CONTACT_INFO = "engine_contact_info" + FOR_INTERNAL_FLUX_USE_ONLY;
  
    
    protected VariableCache cache;


    private Set internalVariableNames;

    public Object clone() throws CloneNotSupportedException
    {
        final VariableManagerImpl result = (VariableManagerImpl)super.clone();
        // The cache is cloned so the copy can change variables independently.
        result.cache = (VariableCache)cache.clone();
        return result;
    }

    public VariableCache getVariableCache()
    {
        return cache;
    }


    public void setVariableCache(VariableCache variableCache)
    {
        cache = variableCache;
    }


    /**
     * <p/>
     * Clears the variable set.
     */
    public void clear()
    {
        cache.clear();
    }


    /**
     * Retrieves true if a variable with the given name is set.
     *
     * @param varName The variable name to retrieve.
     * @return True if the variable name was set.
     */
    public boolean contains(String varName)
    {
        return cache.contains(varName);
    }


    /////////////////////////////////////////
    //
    // Map methods
    //
    ///////////////////////////////////////

    /**
     * Retrieves the value for the given variable name.
     *
     * @param name The variable name to retrieve.
     * @return The value of the given variable; <code>null</code> if no variable found.
     */
    public Object get(String name)
    {
        return cache.getVariable(name);
    }


    public Set getNames()
    {
        return cache.getNames();
    }


    /**
     * Adds/Replaces the value to the map for the given variable.
     *
     * @param name     The variable name to set.
     * @param variable The value to set.
     * @throws IllegalArgumentException when name is <code>null</code> or empty.
     */
    public void put(String name, Object variable)
    {
        cache.putVariable(name, variable);
    }


    /**
     * Adds the given variables to the system.
     *
     * @param name     The variable name.
     * @param variable The variable value.
     */
    public void put(String name, boolean variable)
    {
        // Each primitive overload boxes its value and stores it through put(String, Object).
        put(name, new Boolean(variable));
    }


    /**
     * Adds the given variables to the system.
     *
     * @param name     The variable name.
     * @param variable The variable value.
     */
    public void put(String name, byte variable)
    {
        put(name, new Byte(variable));
    }


    /**
     * Adds the given variables to the system.
     *
     * @param name     The variable name.
     * @param variable The variable value.
     */
    public void put(String name, char variable)
    {
        put(name, new Character(variable));
    }


    /**
     * Adds the given variables to the system.
     *
     * @param name     The variable name.
     * @param variable The variable value.
     */
    public void put(String name, double variable)
    {
        put(name, new Double(variable));
    }


    /**
     * Adds the given variables to the system.
     *
     * @param name     The variable name.
     * @param variable The variable value.
     */
    public void put(String name, float variable)
    {
        put(name, new Float(variable));
    }


    /**
     * Adds the given variables to the system.
     *
     * @param name     The variable name.
     * @param variable The variable value.
     */
    public void put(String name, int variable)
    {
        put(name, new Integer(variable));
    }


    /**
     * Adds the given variables to the system.
     *
     * @param name     The variable name.
     * @param variable The variable value.
     */
    public void put(String name, short variable)
    {
        put(name, new Short(variable));
    }


    /**
     * Adds the given variables to the system.
     *
     * @param name     The variable name.
     * @param variable The variable value.
     */
    public void put(String name, long variable)
    {
        put(name, new Long(variable));
    }


    /**
     * <p/>
     * Adds/Replaces all of the existing values in the given map to this one.
     *
     * @param variables The Map (String name, Object value) to add/replace.
     */
    public void putAll(Map variables)
    {
        // A null map is rejected; entries are stored one by one, so a bad key can leave a partial
        // update.
        if (variables == null)
        {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("variables"));
        }

        for (Iterator it = variables.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            put((String)entry.getKey(), entry.getValue());
        }
    }


    /**
     * <p/>
     * Removes the variable that has the given name.
     *
     * @param name the name of the variable to remove.
     */
    public void remove(String name)
    {
        cache.removeVariable(name);
    }


    /**
     * <p/>
     * The total number of variables in the system.
     *
     * @return The total number of variables in the system.
     */
    public int size()
    {
        return cache.size();
    }


    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final VariableManagerImpl that = (VariableManagerImpl)o;

        // Equality is delegated to the cache, which does not override equals here, so two managers
        // are equal only if they share one cache instance.
        if (!cache.equals(that.cache))
        {
            return false;
        }

        return true;
    }


    public int hashCode()
    {
        return cache.hashCode();
    }


    /**
     * Returns names whose values differ between the two managers, including names set in one and
     * missing in the other.
     */
    public Set diff(VariableManager thatVm)
    {
        final Set result = new HashSet();

        final Set thisNames = getNames();
        final Set thatNames = thatVm.getNames();

        for (Iterator thisNamesIt = thisNames.iterator(); thisNamesIt.hasNext();)
        {
            String thisName = (String)thisNamesIt.next();
            Object originalValue = get(thisName);
            Object modifiedValue = thatVm.get(thisName);
            // A name whose value is null on this side is skipped here and only caught by the
            // second loop.
            if ((originalValue != null) && (!originalValue.equals(modifiedValue) || (modifiedValue == null)))
            {
                result.add(thisName);
            }
        }

        for (Iterator thatNamesIt = thatNames.iterator(); thatNamesIt.hasNext();)
        {
            String thatName = (String)thatNamesIt.next();
            Object originalValue = get(thatName);
            Object modifiedValue = thatVm.get(thatName);
            // Covers names that are new or changed in the other manager.
            if ((modifiedValue != null) && (!modifiedValue.equals(originalValue) || (originalValue == null)))
            {
                result.add(thatName);
            }
        }
        return result;
    }


    public Set getInternalVariableNames()
    {
        return internalVariableNames;
    }

    public VariableManagerImpl()
    {
        this(new VariableCache());
    }

    public VariableManagerImpl(VariableCache cache)
    {
        this.cache = cache;
        // Built per instance; the fixed names are listed first, then every declared field of
        // Variables.
        internalVariableNames = new HashSet();

        internalVariableNames.add(RESUME_EXPEDITED_KEY);
        internalVariableNames.add(HAS_RUN_PRESCRIPT);
        internalVariableNames.add(HAS_START_OF_RUN_OCCURRED);
        internalVariableNames.add(ENGINE_CONTACT_INFO);
        internalVariableNames.add("__TIMEOUT_BI");
        internalVariableNames.add("__JOIN_EXP");
        internalVariableNames.add("__START_OF_RUN");
        internalVariableNames.add("__END_OF_RUN");
        internalVariableNames.add("DY_JAVA_ACTION");
        internalVariableNames.add("TIMER_TRIGGER");

        //add the variable names declared as fields of Variables
        Variables variables = new Variables();
        final Field[] fields = Variables.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            try
            {
                // Reads each declared field through an instance, so every field there must hold a
                // String or this cast throws ClassCastException.
                String variableName = (String)field.get(variables);
                internalVariableNames.add(variableName);
            }
            catch (IllegalAccessException iae)
            {
                // An inaccessible field is skipped after printing the trace, so construction still
                // finishes.
                iae.printStackTrace();
            }
        }
    }
}
