/*
 * Acts as the JAAS policy. A permission passes at once if the AllNonFluxPermissions instance
 * implies it; otherwise PolicyHelper decides from the cached and stored permissions of the
 * domain's principals. The constructor builds the helper, starts a PolicyCacheUpdaterThread, gives
 * that thread to the Master, and then loads the policy. refresh reloads the policy the same way,
 * but wraps any EngineException in a RuntimeException because Policy.refresh declares no checked
 * exceptions.
 */
package prisato.security;

import flux.EngineException;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.security.permissions.AllNonFluxPermissions;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * This class implements the JAAS Policy in Flux.
 */
public class FluxPolicy extends Policy
{
    private PolicyHelper policyHelper;
    private AllNonFluxPermissions allNonFluxPermissions;
    private PolicyCacheUpdaterThread policyCacheUpdaterThread;

    private final void init() throws EngineException
    {
        policyHelper.loadPolicy();
    }


    /**
     * Implementation of refresh to reload the policy from the database
     */
    public void refresh()
    {
        try
        {
            init();
        }
        catch (EngineException e)
        {
            throw new RuntimeException(ErrorMessages.makeErrorReloadingPolicy(), e);
        }
    }

    /**
     * Every code source gets a new collection that holds only the non-Flux permissions. Flux
     * permissions are decided per principal in implies.
     */
    public PermissionCollection getPermissions(CodeSource codesource)
    {
        Permissions retVal = new Permissions();
        retVal.add(allNonFluxPermissions);
        return retVal;
    }

    public boolean implies(ProtectionDomain domain, Permission permission)
    {
        if (allNonFluxPermissions.implies(permission))
            // Check from the non flux permissions
            return true;
        else
            return policyHelper.implies(domain, permission);
    }

    public void removeCacheEntry(Object obj)
    {
        policyHelper.removeCacheEntry(obj);
    }

    public PolicyHelper getPolicyHelper()
    {
        return policyHelper;
    }

    public FluxPolicy(Master master) throws EngineException
    {
        policyHelper = new PolicyHelper(master);
        allNonFluxPermissions = new AllNonFluxPermissions();
        policyCacheUpdaterThread = new PolicyCacheUpdaterThread();
        policyCacheUpdaterThread.start();
        master.setPolicyCacheUpdaterThread(policyCacheUpdaterThread);
        init();
    }
}
