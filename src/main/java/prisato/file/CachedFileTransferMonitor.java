/*
 * Keeps FileTransferInfoImpl objects keyed by Long in the data map of a single JBoss TreeCache
 * node at FLUX_CACHE_ROOT. The constructor derives the static root name from the engine version,
 * sets the commons logging implementation property, stores master, and then calls the subclass's
 * initCache. initCache therefore runs before any subclass field initializer or constructor body.
 * Each cache operation catches CacheException and logs its message as a warning through master, so
 * callers never see it; the getter returns null in that case.
 */
package prisato.file;

import flux.Factory;
import flux.Version;

import prisato.Master;
import prisato.ftp.FileTransferInfoImpl;

import java.util.HashMap;
import java.util.Map;

import org.jboss.cache.CacheException;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;

public abstract class CachedFileTransferMonitor
{
    protected Master master;
    
    /**
     * Static and assigned in each constructor call, so every instance shares the value set by the
     * most recent construction.
     */
    public static String FLUX_CACHE_ROOT_NAME;
    public static String FLUX_CACHE_ROOT;
    
    protected abstract void initCache() throws Exception;
    
    public abstract TreeCache getCache();

    /**
     * Adds the entry to the node's existing data map when the node exists, or to a new map
     * otherwise, and then writes the map back under the root path.
     */
    public void putFileTransferInfoIntoCache( Long readyPk, FileTransferInfoImpl transferInfo)
    {
        try
        {
            Node node = getCache().get(FLUX_CACHE_ROOT);
            Map data = null;
            
            if (node != null)
            {
                data = node.getData();
                if (data == null)
                {
                    data = new HashMap();
                }
                data.put( readyPk, transferInfo );
                getCache().put( FLUX_CACHE_ROOT, data);
            }
            else
            {
                data = new HashMap();
                data.put( readyPk, transferInfo );
                getCache().put( FLUX_CACHE_ROOT, data);
            }
        }
        catch (CacheException e)
        {
            master.getSystemLogger().warning(e.getMessage());
        }
    }

    public void clearFileTransferInfoFromCache( Long readyPk )
    {
        try
        {
            // Removes only this key from the root node's data; the other entries stay.
            getCache().remove(FLUX_CACHE_ROOT, readyPk );
        }
        catch (CacheException e)
        {
            master.getSystemLogger().warning(e.getMessage());
        }
    }

    /**
     * Returns the object stored under this key at the root node, or null when a CacheException was
     * caught.
     */
    public FileTransferInfoImpl getFileTransferInfoFromCache( Long readyPk )
    {
        try
        {
            return (FileTransferInfoImpl)getCache().get(FLUX_CACHE_ROOT, readyPk );
        }
        catch (CacheException e)
        {
            master.getSystemLogger().warning(e.getMessage());
            return null;
        }
    }
    
    public CachedFileTransferMonitor( Master master ) throws Exception
    {
        Version version = Factory.makeInstance().getVersion();
        // The two numbers are joined with no separator; for example, major 7 and minor 2 give
        // "72", so the root becomes /FLUX_72FILE_TRANSFER_MONITOR_CACHE_ROOT.
        String cacheVersion = "" + version.getMajorVersionNumber() + 
            version.getMinorVersionNumber(); 

        // The cache root name includes the major and minor version numbers
        FLUX_CACHE_ROOT_NAME = "FLUX_" + cacheVersion + 
            "FILE_TRANSFER_MONITOR_CACHE_ROOT";
        FLUX_CACHE_ROOT = new StringBuffer("/").
        append( FLUX_CACHE_ROOT_NAME ).toString();
        
        // Route commons logging to a no-op logger
        System.setProperty( 
        	"org.apache.commons.logging.Log", 
        	"org.apache.commons.logging.impl.NoOpLog" );
        
        this.master = master;
        initCache();
    }
    
}
