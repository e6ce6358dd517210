package prisato;

import flux.Configuration;

/**
 * Builds the engine's network cache of flow charts in a thread of its own, because joining the
 * cache's group can block. When done, it hands the cache to the master and wakes the master,
 * which waits for it for at most the system delay. A failure is kept and the master is woken all
 * the same.
 */
public class NetworkCacheInitializer extends Thread
{
    private final Master master;
    private volatile boolean exited = false;
    private volatile Exception exception;

    public void run()
    {
        try {
            Configuration config = master.getConfiguration();
            FluxNetworkCache cache = new FluxNetworkCacheImpl(config.getClusterAddress(),
                config.getClusterPort(), config.getClusterNetworkingTcpHosts(),
                config.getClusterNetworkingProperties());
            master.setFluxNetworkCache(cache);
        }
        catch (Exception e) {
            // Kept for the master to read through getException; nothing else reports it.
            exception = e;
        }
        finally {
            // Set before notifyAll so that a master woken here finds getExited true. Because the
            // field is volatile, the master sees the write.
            exited = true;
            synchronized (master) {
                master.notifyAll();
            }
        }
    }

    /**
     * True once the cache has been built or has failed.
     */
    public boolean getExited()
    {
        return exited;
    }

    /**
     * The failure that stopped the cache being built, or null.
     */
    public Exception getException()
    {
        return exception;
    }

    public NetworkCacheInitializer(Master master)
    {
        super("Network cache initializer");
        // A daemon, so a join that stays blocked does not keep the JVM from exiting.
        setDaemon(true);
        this.master = master;
    }
}
