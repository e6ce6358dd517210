package flux;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Set;

/**
    A cluster is a group of engines that share one database and
    run its flowcharts together. It is looked up through
    {@link Factory}.
*/
public interface Cluster
{
    /**
        Returns the engines of the cluster, as {@link EngineInfo} objects.
    */
    public Set getEngines() throws EngineException;

    /**
        Returns the cluster's name.
    */
    public String getName() throws EngineException;

    /**
        Returns an engine of the cluster that can be reached.
    */
    public Engine getReachableEngine() throws EngineException;

    /**
        Returns whether the engines of the cluster check the
        permissions of their callers.
    */
    public boolean isSecured() throws EngineException, NotBoundException, RemoteException;

    /**
        Sets the user name and password used with secured engines.
    */
    public void setLoginInfo(String username, String password);

    /**
        Sets the cluster's name.
    */
    public void setName(String clusterName) throws EngineException;

    /**
        Starts all engines of the cluster.
    */
    public void start() throws EngineException;

    /**
        Stops all engines of the cluster.
    */
    public void stop() throws EngineException;
}
