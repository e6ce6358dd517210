package flux;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
    Describes one engine of a {@link Cluster}: where it runs and
    how to reach it.
*/
public interface EngineInfo extends java.io.Serializable
{
    /**
        Sets the login info.
    */
    public void setLoginInfo(String username, String password);

    /**
        Makes a reference to the engine described, looked up
        through its RMI registry.
    */
    public Engine createEngineReference() throws NotBoundException, EngineException, RemoteException;

    /**
        Returns the host.
    */
    public String getHost();

    /**
        Returns the name.
    */
    public String getName();

    /**
        Sets the name.
    */
    public void setName(String name);

    /**
        Sets the host.
    */
    public void setHost(String host);

    /**
        Returns whether the engine runs in this JVM.
    */
    public boolean isLocal();

    /**
        Returns whether the engine can be reached.
    */
    public boolean isReachable() throws NotBoundException, RemoteException;

    /**
        Returns whether the engine checks the permissions of its callers.
    */
    public boolean isSecured() throws NotBoundException, RemoteException;

    /**
        Returns the registry bind name.
    */
    public String getRegistryBindName();

    /**
        Returns the registry port.
    */
    public int getRegistryPort();

    /**
        Returns the cluster id.
    */
    public String getClusterID();

    /**
        Returns the cluster name.
    */
    public String getClusterName();

    /**
        Returns the instance id.
    */
    public long getInstanceId();

}
