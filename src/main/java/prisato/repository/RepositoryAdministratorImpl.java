/*
 * Carries out repository operations by building a command object for each request from the
 * engine's master and running it with runWithSecurityChecks. Operations that report a count or
 * size read it back from the command's result as a Long, and get returns the command's
 * RepositoryIterator. Convenience overloads fill in a null element type set or null description
 * and pass on to the full versions.
 */
package prisato.repository;

import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcess;
import flux.repository.RepositoryAdministrator;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryElementType;
import flux.repository.RepositoryIterator;

import prisato.EngineImpl;
import prisato.Master;
import prisato.repository.commands.Copy;
import prisato.repository.commands.GetRepositoryIterator;
import prisato.repository.commands.Put;
import prisato.repository.commands.Remove;
import prisato.repository.commands.Rename;
import prisato.repository.commands.Size;

import java.rmi.RemoteException;
import java.util.Set;

public class RepositoryAdministratorImpl implements RepositoryAdministrator {

    /**
     * Taken from the engine once at construction and shared by every command this object creates.
     */
    private Master master;

    public RepositoryAdministratorImpl(EngineImpl engine) {
        this.master = engine.getMaster();
    }

    public long copy(String sourceElement
        , String destinationElement)
        throws IllegalArgumentException, EngineException, RemoteException {

        // The command is built and run within the same call, so no state is kept between requests.
        Copy copyCommand = new Copy(master, sourceElement, destinationElement);
        copyCommand.runWithSecurityChecks();
        // The command must leave a non-null Long as its result; anything else fails here with a
        // ClassCastException or NullPointerException.
        return ((Long) copyCommand.getCommandResult()).longValue();
    }

    public RepositoryIterator get(String namespace)
        throws EngineException, RemoteException {

        // Passes a null element type set to the full overload.
        return get(namespace, null);
    }

    public RepositoryIterator get(String namespace, Set elementType)
        throws EngineException, RemoteException {

        GetRepositoryIterator getRepositoryIteratorImpl
            = new GetRepositoryIterator(master, namespace, elementType);
        getRepositoryIteratorImpl.runWithSecurityChecks();
        // The caller receives the iterator open and owns closing it.
        return (RepositoryIterator) getRepositoryIteratorImpl.getCommandResult();
    }

    /**
     * Returns the first element matched by the namespace, or null when the iterator is null or
     * empty; at most one element is read.
     */
    public RepositoryElement getElement(String namespace)
        throws EngineException, RemoteException {

        RepositoryIterator repositories = get(namespace);
        if (repositories == null) {
            return null;
        }

        try {
            RepositoryElement repository = null;
            if (repositories.hasNext()) {
                repository = repositories.next();
            }
            return repository;
        } finally {
            try {
                repositories.close();
            } catch (Exception ex) {
            }
        }
    }

    public void put(FlowChart flowChart, boolean overwrite)
        throws EngineException, RemoteException {

        // A null description is passed to the full overload.
        put(flowChart, null, overwrite);
    }

    public void put(BusinessProcess businessProcess, boolean overwrite)
        throws EngineException, RemoteException {

        put(businessProcess, null, overwrite);
    }

    public void put(FlowChart flowChart, String description, boolean overwrite)
        throws EngineException, RemoteException {

        // The element is stored with the FLOW_CHART type tag; the business process overload below
        // uses BUSINESS_PROCESS, and RepositoryElementImpl reads that tag back to decide what get
        // returns.
        Put putCommand = new Put(master, flowChart, description
            , RepositoryElementType.FLOW_CHART, overwrite);
        putCommand.runWithSecurityChecks();
    }

    public void put(BusinessProcess businessProcess, String description, boolean overwrite)
        throws EngineException, RemoteException {

        Put putCommand = new Put(master, businessProcess, description
            , RepositoryElementType.BUSINESS_PROCESS, overwrite);
        putCommand.runWithSecurityChecks();
    }

    public long remove(String namespace)
        throws EngineException, RemoteException {

        Remove removeCommand = new Remove(master, namespace);
        removeCommand.runWithSecurityChecks();
        // Like copy, rename and size, the count comes back as the command's Long result.
        return ((Long) removeCommand.getCommandResult()).longValue();
    }

    public long rename(String sourceElement
        , String destinationElement)
        throws IllegalArgumentException, EngineException, RemoteException {

        Rename renameCommand = new Rename(master, sourceElement, destinationElement);
        renameCommand.runWithSecurityChecks();
        return ((Long) renameCommand.getCommandResult()).longValue();
    }

    public long size(String namespace)
        throws EngineException, RemoteException {

        Size sizeCommand = new Size(master, namespace);
        sizeCommand.runWithSecurityChecks();
        return ((Long) sizeCommand.getCommandResult()).longValue();
    }
}
