/*
 * Exposes a RepositoryAdministrator over RMI by exporting itself on a given port and forwarding
 * each call to the wrapped administrator. Every method except get forwards its call unchanged. get
 * instead builds a RepositoryIteratorThreaded from the same port, the wrapped administrator, the
 * namespace and the types, rather than calling the wrapped get. unexport hands this object to an
 * RmiUnexporter.
 */
package prisato.repository;

import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcess;
import flux.repository.RepositoryAdministrator;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryIterator;

import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Set;

public class RepositoryAdministratorRmi extends UnicastRemoteObject implements RepositoryAdministrator {

    /**
     * The delegate every forwarding method calls; set only by the constructor.
     */
    RepositoryAdministrator repositoryAdministrator;
    /**
     * Kept so that iterators created by get are set up with the same port this object was exported
     * on.
     */
    int rmiPort;

    public long copy(String sourceElement
        , String destinationElement)
        throws IllegalArgumentException, EngineException, RemoteException {

        return repositoryAdministrator.copy(sourceElement, destinationElement);
    }

    public RepositoryIterator get(String namespace)
        throws EngineException, RemoteException {

        // Passes a null element type set to the two-argument get.
        return get(namespace, null);
    }

    public RepositoryIterator get(String namespace, Set elementTypes)
        throws EngineException, RemoteException {

        // The wrapped administrator's own get is not called here; the iterator is given the
        // delegate, namespace and types to work with, along with a null argument.
        return new RepositoryIteratorThreaded(rmiPort, null, repositoryAdministrator
            , namespace, elementTypes);

    }

    public RepositoryElement getElement(String namespace)
        throws EngineException, RemoteException {

        return repositoryAdministrator.getElement(namespace);
    }

    public void put(FlowChart flowChart, boolean overwrite)
        throws EngineException, RemoteException {

        repositoryAdministrator.put(flowChart, overwrite);
    }

    public void put(BusinessProcess businessProcess, boolean overwrite)
        throws EngineException, RemoteException {

        repositoryAdministrator.put(businessProcess, overwrite);
    }

    public void put(FlowChart flowChart, String description, boolean overwrite)
        throws EngineException, RemoteException {

        repositoryAdministrator.put(flowChart, description, overwrite);
    }

    public void put(BusinessProcess businessProcess, String description, boolean overwrite)
        throws EngineException, RemoteException {

        repositoryAdministrator.put(businessProcess, description, overwrite);
    }

    public long remove(String namespace)
        throws EngineException, RemoteException {

        return repositoryAdministrator.remove(namespace);
    }

    public long rename(String sourceElement
        , String destinationElement)
        throws IllegalArgumentException, EngineException, RemoteException {

        return repositoryAdministrator.rename(sourceElement, destinationElement);
    }

    public long size(String namespace)
        throws EngineException, RemoteException {

        return repositoryAdministrator.size(namespace);
    }

    public void unexport() {
        // The object is only constructed; creating the RmiUnexporter is the whole action, and
        // nothing is kept or returned.
        new RmiUnexporter(this);
    }

    public RepositoryAdministratorRmi(int port, RepositoryAdministrator repositoryAdministrator)
        throws RemoteException{
        
        // UnicastRemoteObject's constructor exports this object on the given port, so it can
        // receive remote calls before the fields below are assigned.
        super(port);
        this.rmiPort = port;
        this.repositoryAdministrator = repositoryAdministrator;
    }
}
