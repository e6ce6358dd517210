package prisato.security;

import java.util.HashSet;
import java.util.Set;

/**
 * Class Used to store the permission set and the usage count for the
 * Least Frequently Used (LFU) cache for storing permissions.
 */
public class CachedPermissionEntry
{
    /**
     * A cache entry for one user or role. usageCount drives least-frequently-used eviction in
     * PolicyHelper.
     */
    private Set permissionSet;
    private long usageCount;

    public Set getPermissionSet()
    {
        return permissionSet;
    }

    public void setPermissionSet(Set permissionSet)
    {
        this.permissionSet = permissionSet;
    }

    public long getUsageCount()
    {
        return usageCount;
    }

    public void setUsageCount(long usageCount)
    {
        this.usageCount = usageCount;
    }

    public CachedPermissionEntry()
    {
        permissionSet = new HashSet();
        usageCount = 0;
    }

    /**
     * The given set is stored as passed, so later changes to it are visible through this entry.
     */
    public CachedPermissionEntry(Set permissionSet, long usageCount)
    {
        this.permissionSet = permissionSet;
        this.usageCount = usageCount;
    }
}
