package prisato.net;

import flux.Configuration;
import flux.EngineException;
import flux.logging.Level;

import prisato.Master;

/**
 * Class instantiates a NetworkPublisher when a flux engine is started.
 */
public class NetworkFactory
{
    /**
     * Builds a NetworkPublisher.
     */
      public static NetworkPublisher makeNetworkPublisher(
          Master master,
          Configuration config,
          String name)
        throws EngineException
    {
        // Networking needs both cluster networking and clustering enabled; if either is off, an
        // EmptyPublisher is used.
        NetworkPublisher publisher;
        // check the config to see what publisher we should build
        // switch on netowrking and clustering
        if (config.getClusterNetworking() && config.getClusterEnabled())
        {
            master.getSystemLogger().config(
                "Networking is enabled in the configuration.");
            
            // attempt to start networking
            publisher = null;
            try
            {
                // A failed start is logged as a warning and the engine continues without
                // networking rather than failing.
                publisher = new NetworkController(master, config, name);
                master.getSystemLogger().config("Networking started.");
            }
            catch (EngineException e)
            {
                master.getSystemLogger().log(Level.WARNING, e);
                master.getSystemLogger().config("Failed to start networking.");
                // empty publisher if error with a log message
                publisher = new EmptyPublisher();
            }
        }
        else
        {
            // empty publisher if not
            master.getSystemLogger().config(
                "Networking is disabled in the configuration.");
            publisher = new EmptyPublisher();
        }
    
        // Never null, because every path assigns a publisher.
        return publisher;
    }
      
    /** no construction - only static members */
    private NetworkFactory()
    {
    }
}
