package flux;

import java.net.URL;

/**
    This interface represents the inherent basic
    functionality of an RMI connection.
*/

public interface Rmi
{
    /**
        Returns the name at which the engine contacted
        on the remote host resides.
    */
    public String getBindName();

    /**
        Retrieves the RMI host name or IP address
        of the engine's server.
    */
    public String getHost();

    /**
        Retrieves the RMI host as a URL.
        @return the URL.
    */
    public URL getHostAsUrl() throws EngineException;

    /**
        Gets the port number that the RMI server connects through.
    */
    public int getPort();
    
    /**
        Sets the bind name.
        @param bindName The bind name.
    */
    public void setBindName(java.lang.String bindName);

    /**
        Defines the host name or IP address to be used by the RMI system.
        @param host the host name or IP address.
    */
    public void setHost(java.lang.String host);

    /**
        Defines the host to be used by the RMI system.
        @param url the host as a URL.
    */    
    public void setHost(URL url) throws EngineException;

    /**
        Sets the RMI communications port.
        @see #getPort
    */
    public void setPort(int port) throws EngineException;
}
