package prisato.security;

import flux.EngineException;

import prisato.ErrorMessages;
import prisato.Master;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Class Implements the Registry for all the engine name to Master object mapping in save jvm
 * like engines
 */
public class EngineNameAndMasterRegistry
{
    /**
     * A map to store the engine name to Master mapping.
     */
    private static Map engineMasterMap = new HashMap();

    /**
     * A static function that registers a master object for a given name.
     * Return true if the master is registered successfully, and false otherwise.
     * The master could not be registered if the given name is already there on the list.
     *
     * @param engineName Name of the engine for which register the Master
     * @param master     Master Object to register
     * @return boolean value depending on success of registration.
     */
    public static synchronized boolean registerMaster(String engineName, Object master)
    {
        // Standardize to uppercase
        engineName = getUpperCase(engineName);
        // The first registration wins; a second master under the same name, in any letter case, is
        // refused and false is returned.
        if (!engineMasterMap.containsKey(engineName))
        {
            engineMasterMap.put(engineName, master);
            return true;
        }
        else
            return false;
    }

    /**
     * Unlike registerMaster, this overwrites any existing entry.
     */
    public static synchronized void updateMaster(String engineName, Master master)
    {
        engineName = getUpperCase(engineName);
        engineMasterMap.put(engineName, master);
    }

    public static synchronized void unregisterMaster(String engineName)
    {
        // Standardize to uppercase
        engineName = getUpperCase(engineName);
        engineMasterMap.remove(engineName);
    }

    public static synchronized Master getMaster(String engineName) throws EngineException
    {
        engineName = getUpperCase(engineName);
        Master retVal = (Master) engineMasterMap.get(engineName);
        // The fallback applies only when no name is given. A given name that is not registered
        // returns null.
        if (retVal == null && engineName == null)
        {
            // Provide a default Master when no engine name is given.
            // If the map has one engine don't do anything else.
            if (engineMasterMap.size() == 1)
            {
                // With exactly one engine registered, it is returned whether or not security is
                // enabled.
                retVal = (Master) engineMasterMap.values().iterator().next();
            }
            else
            {
                // Get the only master which is secured
                Master secureMaster = null;
                boolean foundSecure = false;
                for (Iterator iterator = engineMasterMap.values().iterator(); iterator.hasNext();)
                {
                    Master master = (Master) iterator.next();
                    if (master.getConfiguration().getSecurityEnabled())
                    {
                        // A second secured engine makes the choice ambiguous, so an exception is
                        // thrown rather than picking one. With zero or several engines and none
                        // secured, null is returned.
                        if (foundSecure)
                        {
                            // Multiple secured engines in the registry
                            throw new EngineException(ErrorMessages.makeMultipleSecureEnginesInSaveJVMWithSameName());
                        }

                        foundSecure = true;
                        secureMaster = master;
                    }
                }
                retVal = secureMaster;
            }
        }
        return retVal;
    }

    public static synchronized boolean hasName(String engineName)
    {
        engineName = getUpperCase(engineName);
        return engineMasterMap.keySet().contains(engineName);
    }

    private static final String getUpperCase(String s)
    {
        // A null name is kept as null, so a null key can be registered and looked up.
        return s == null ? s : s.toUpperCase();
    }
}
