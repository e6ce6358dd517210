package prisato;

import flux.EngineException;
import flux.Factory;
import flux.RemoteSecurity;
import flux.Securable;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Set;

/**
 * ClusterImpl that is instantiated via manual discovery, requires connection
 * information that defines a running engine in the cluster. The running engine
 * is the engine that the name and engine set will be obtained from 
 *
 */
public class ClusterImplDiscoveredUsingManualDiscovery extends
        AbstractClusterImplThatDoesNotHitDatabaseDirectly {

    private String name;
    private Set engineInfos;
    
    public Set getEngines() {
        return engineInfos;
    }

    public String getName() {
        return name;
    }

    /**
     * Takes the cluster name and engine set from one running engine once, at construction; later
     * changes are not seen.
     */
    public ClusterImplDiscoveredUsingManualDiscovery(String primaryHost,
            String primaryBindName, int primaryPort, String username,
            String password) throws NotBoundException, RemoteException,
            EngineException {
        Securable securable = ((FactoryImpl)Factory.makeInstance()).lookupRemote(
                primaryHost, primaryPort, primaryBindName);
        InternalEngine engine = null;
        // Logs in only when the remote engine is secured; otherwise the remote object is used
        // directly as the engine.
        if (securable.isSecured()) {           
            engine = (InternalEngine)((RemoteSecurity)securable).login(username,
                password);
        }
        else {
            engine = (InternalEngine)securable;
        }
        name = engine.getClusterName();
        engineInfos = engine.getAllEnginesInThecluster();
        // Login details are kept only when a user name was given.
        if (!StringUtil.isNullOrEmpty(username))
              setLoginInfo(username, password);
    }

}
