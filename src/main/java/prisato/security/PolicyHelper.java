/*
 * Decides whether a protection domain's principals hold a permission. It uses an in-memory map
 * from user names and RoleImpl keys to CachedPermissionEntry objects, and falls back to the
 * permissions table when the cache gives no answer. loadPolicy replaces the whole map with what
 * the table returns. implies first unions the cached sets of every UserPrincipal and
 * RolePrincipal; roles are keyed by role name plus the domain's GroupPrincipal name. If none of
 * those permissions implies the requested one, it reads each principal's permissions from the
 * database, stores them in the cache and checks again. Each cache hit raises a usage count, and
 * updateCache uses these counts to evict the least used entry when the map is full.
 */
package prisato.security;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;

import java.security.Permission;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class implements the DatabasePolicy Helper, it will query the DataBase in order to get the permissions
 * of the user. It will then cache all those permissions.
 */
public class PolicyHelper
{
    /**
     * Cache capacity. updateCache evicts an entry once the map holds this many, and loadPolicy
     * passes the same value to the table query.
     */
    private static final long cacheCount = 1000;
    private Master master;

    /**
     * Keys are user name strings or RoleImpl objects, so role lookups rely on RoleImpl's equals
     * and hashCode. loadPolicy swaps in a new map instead of clearing this one.
     */
    private Map cachedPermissions = new HashMap(); // Map of Object (User or Role) to CachedPermissionEntry

    /**
     * Run by TransactionHandler with a database connection. doDatabaseWork stores the table's full
     * permission map, and loadPolicy reads it after the handler returns.
     */
    public static class PolicyLoader extends UseAndCloseConnectionInternal
    {
        private Map cachedPermissions;

        public Map getCachedPermissions()
        {
            return cachedPermissions;
        }

        public void doDatabaseWork(Master master, Connection connection, Logger logger) throws Exception
        {
            cachedPermissions = master.getStore().getTableValidator().PERM_TABLE.getAllPermissions(connection, master, cacheCount);
        }

    }

    /**
     * Returns without change when there is no Master or it is stopping, so the current cache
     * stays. A database failure is thrown as EngineException before the assignment below, which
     * also leaves the old map in place.
     */
    public void loadPolicy() throws EngineException
    {
        if (master == null || master.isStopping())
            return; // Invalid Master or the master is stopping

        TransactionHandler transactionHandler = new TransactionHandler(master, master.getSystemLogger());
        PolicyLoader policyLoader = new PolicyLoader();
        transactionHandler.executeAndThrowEngineException(policyLoader);

        cachedPermissions = policyLoader.getCachedPermissions();
    }

    public boolean implies(ProtectionDomain domain, Permission permission)
    {
        // Check for the cached permissions

        // First check for the user principals
        Set permList = new HashSet();

        // The name of the first GroupPrincipal, or null if there is none, becomes the group for
        // every role key built below.
        String groupName = getGroupPrincipal(domain.getPrincipals());
        Principal[] principals = domain.getPrincipals();

        for (int i = 0; i < principals.length; i++)
        {
            Principal principal = principals[i];

            if (principal instanceof UserPrincipal)
            {
                Set userPermList = getPermissionsFromCache(principal.getName());
                if (userPermList != null)
                {
                    permList.addAll(userPermList);
                }
            }
            else if (principal instanceof RolePrincipal)
            {
                // A new RoleImpl built from the role name and the group serves as the lookup key,
                // matching how checkPermissionsFromDbAndUpdateCache builds the key it stores
                // under.
                RoleImpl role = new RoleImpl();
                role.setName(principal.getName());
                role.setGroup(groupName);
                Set rolePermList = getPermissionsFromCache(role);
                if (rolePermList != null)
                {
                    permList.addAll(rolePermList);
                }
            }
        }

        // The database is read only on a cache miss or when the cached sets do not imply the
        // permission, so a permission granted since the last load is still found.
        if (implies(permList, permission))
            return true;

        return checkPermissionsFromDbAndUpdateCache(principals, permission);
    }

    public void removeCacheEntry(Object obj)
    {
        cachedPermissions.remove(obj);
    }

    /**
     * Queries each user and role principal separately, each in its own transaction. Read errors
     * are only logged, so a failed lookup adds no permissions while the check can still pass on
     * another principal's set. Each non-null result overwrites that principal's cache entry and
     * resets its usage count to zero.
     */
    private final boolean checkPermissionsFromDbAndUpdateCache(Principal[] principals, Permission requiredPermission)
    {
        String groupName = getGroupPrincipal(principals);
        Set availablePermissions = new HashSet();

        // We get the users permissions
        for (int i = 0; i < principals.length; i++)
        {
            Principal principal = principals[i];

            if (principal instanceof UserPrincipal)
            {
                String username = principal.getName();
                TransactionHandler transactionHandler = new TransactionHandler(master, master.getSystemLogger());
                UserPermissionRetriever userPermissionRetriever = new UserPermissionRetriever(username);
                // Ignore exception reading from permissions db
                transactionHandler.executeAndLogExceptions(userPermissionRetriever);

                if (userPermissionRetriever.getPermissions() != null)
                {
                    availablePermissions.addAll(userPermissionRetriever.getPermissions());
                    updateCache(username, userPermissionRetriever.getPermissions());
                }
            }
            else if (principal instanceof RolePrincipal)
            {
                RoleImpl role = new RoleImpl();
                role.setName(principal.getName());
                role.setGroup(groupName);
                TransactionHandler transactionHandler = new TransactionHandler(master, master.getSystemLogger());
                RolePermissionRetriever rolePermissionRetriever = new RolePermissionRetriever(role);
                // Ignore exceptions thrown
                transactionHandler.executeAndLogExceptions(rolePermissionRetriever);

                if (rolePermissionRetriever.getPermissions() != null)
                {
                    availablePermissions.addAll(rolePermissionRetriever.getPermissions());
                    updateCache(role, rolePermissionRetriever.getPermissions());
                }
            }

        } // End For

        return implies(availablePermissions, requiredPermission);
    }

    /**
     * An existing key, or a map below capacity, is simply replaced or added. Otherwise the entry
     * with the lowest usage count is evicted first. Example: in a full map whose lowest counts are
     * 2, 2 and 5, the first key with count 2 met in iteration is removed, because the strict
     * less-than never replaces a tie.
     */
    private final void updateCache(Object obj, Set permissions)
    {
        if (cachedPermissions.containsKey(obj) || cachedPermissions.size() < cacheCount)
        {
            cachedPermissions.put(obj, new CachedPermissionEntry(permissions, 0));
        }
        else
        {
            // cachedPermissions.size() >= cacheCount, replace the least frequently accessed one
            // Get the keys and iterate over the cached entry array to find the one with least usage count
            Set keys = cachedPermissions.keySet();
            // -1 marks that no entry has been seen yet, so the first key becomes the starting
            // candidate.
            long leastUsageCount = -1;
            Object objectToRemove = null;
            for (Iterator iterator = keys.iterator(); iterator.hasNext();)
            {
                Object o = iterator.next();
                long usageCount = ((CachedPermissionEntry) cachedPermissions.get(o)).getUsageCount();

                if (leastUsageCount == -1)
                {
                    leastUsageCount = usageCount;
                    objectToRemove = o;
                }
                if (usageCount < leastUsageCount)
                {
                    leastUsageCount = usageCount;
                    objectToRemove = o;
                }
            }

            // Remove the entry objectToRemove
            cachedPermissions.remove(objectToRemove);
            // Add this entry
            cachedPermissions.put(obj, new CachedPermissionEntry(permissions, 0));

        }

    }

    /**
     * Each hit raises the entry's usage count by one, which is the figure updateCache uses to
     * choose what to evict. A miss returns null and changes no count.
     */
    private final Set getPermissionsFromCache(Object obj)
    {
        CachedPermissionEntry cacheEntry = (CachedPermissionEntry) cachedPermissions.get(obj);
        if (cacheEntry != null)
        {
            // Update the usage count
            cacheEntry.setUsageCount(cacheEntry.getUsageCount() + 1);
            return cacheEntry.getPermissionSet();
        }
        else
        {
            return null;
        }
    }

    /**
     * Checks whether any of the available permissions implies the required permission.
     *
     * @param availablePermissions The available permissions
     * @param requiredPermission   The required permission to compare the available permissions with
     * @return true if the required permission is implied by the available permissions, false otherwise
     */

    private final boolean implies(Set availablePermissions, Permission requiredPermission)
    {
        // An empty set returns false, so a principal with nothing cached sends the outer implies
        // on to the database.
        for (Iterator iterator = availablePermissions.iterator(); iterator.hasNext();)
        {
            Permission permission = (Permission) iterator.next();
            if (permission.implies(requiredPermission))
            {
                return true;
            }
        }
        return false;

    }

    /**
     * If several GroupPrincipals are present, only the first one counts. A null result means roles
     * are looked up with a null group.
     */
    private final String getGroupPrincipal(Principal[] principals)
    {
        for (int i = 0; i < principals.length; i++)
        {
            Principal principal = principals[i];
            if (principal instanceof GroupPrincipal)
            {
                return principal.getName();
            }
        }
        return null;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes to the map change the cache.
     */
    public Map getCachedPermissions()
    {
        return cachedPermissions;
    }

    public PolicyHelper(Master master)
    {
        this.master = master;
    }


    /**
     * Reads one user's permissions inside a transaction. permissions stays null if the query
     * throws, and checkPermissionsFromDbAndUpdateCache treats null as nothing found.
     */
    public static class UserPermissionRetriever extends UseAndCloseConnectionInternal
    {
        private Set permissions;
        private String username;

        public Set getPermissions()
        {
            return permissions;
        }

        public void doDatabaseWork(Master master, Connection connection, Logger logger) throws Exception
        {
            permissions = master.getStore().getTableValidator().PERM_TABLE.getUserPermissions(connection, master, username);
        }

        public UserPermissionRetriever(String username)
        {
            this.username = username;
        }
    }

    /**
     * Works like UserPermissionRetriever, but queries by the role name and group, which are read
     * from the RoleImpl when the query runs.
     */
    public static class RolePermissionRetriever extends UseAndCloseConnectionInternal
    {
        private Set permissions;
        private RoleImpl role;

        public Set getPermissions()
        {
            return permissions;
        }

        public void doDatabaseWork(Master master, Connection connection, Logger logger) throws Exception
        {
            permissions = master.getStore().getTableValidator().PERM_TABLE.getRolePermissions(connection, master, role.getName(), role.getGroup());
        }

        public RolePermissionRetriever(RoleImpl role)
        {
            this.role = role;
        }
    }

}
