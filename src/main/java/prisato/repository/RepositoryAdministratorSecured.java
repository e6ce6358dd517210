/*
 * Runs each repository operation under a stored subject by logging that subject in on the engine,
 * calling the wrapped administrator, and logging out in a finally block. Because logout sits in
 * finally, it runs whether the delegate returns or throws. remoteLogin is called before the try,
 * so if login itself fails no logout follows. get additionally wraps the returned iterator in a
 * RepositoryIteratorSecured given the same engine and subject.
 */
package prisato.repository;

import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcess;
import flux.repository.RepositoryAdministrator;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryIterator;

import prisato.EngineImpl;
import prisato.security.WrappedSubject;

import java.rmi.RemoteException;
import java.util.Set;

public class RepositoryAdministratorSecured implements RepositoryAdministrator {

    /**
     * The delegate that does the work; every call reaches it only between a login and a logout.
     */
    RepositoryAdministrator repositoryAdministrator;
    private EngineImpl engine;
    /**
     * The identity logged in for every call; fixed at construction.
     */
    private WrappedSubject wrappedSubject;

    public long copy(String sourceElement
        , String destinationElement)
        throws IllegalArgumentException, EngineException, RemoteException {

        engine.remoteLogin(wrappedSubject);
        try {
            return repositoryAdministrator.copy(sourceElement, destinationElement);
        } finally {
            engine.logout();
        }
    }

    public RepositoryIterator get(String namespace)
        throws EngineException, RemoteException {

        // Routes through the two-argument get, which does the login, so no login happens here.
        return get(namespace, null);
    }

    public RepositoryIterator get(String namespace, Set elementTypes)
        throws EngineException, RemoteException {

        engine.remoteLogin(wrappedSubject);
        try {
        // The delegate's iterator is created while logged in and then handed with the engine and
        // subject to RepositoryIteratorSecured; logout follows as soon as it is wrapped.
        return new RepositoryIteratorSecured(engine, wrappedSubject
            , repositoryAdministrator.get(namespace, elementTypes));            
        } finally {
            engine.logout();
        }
    }

    public RepositoryElement getElement(String namespace)
        throws EngineException, RemoteException {

        engine.remoteLogin(wrappedSubject);
        try {
            return repositoryAdministrator.getElement(namespace);
        } finally {
            engine.logout();
        }
    }

    public void put(FlowChart flowChart, boolean overwrite)
        throws EngineException, RemoteException {

        engine.remoteLogin(wrappedSubject);
        try {
            repositoryAdministrator.put(flowChart, overwrite);
        } finally {
            engine.logout();
        }
    }

    public void put(BusinessProcess businessProcess, boolean overwrite)
        throws EngineException, RemoteException {

        // Unlike the flow chart overload, this one does not log in itself; it relies on the
        // three-argument version, which does, with a null description.
        put(businessProcess, null, overwrite);
    }

    public void put(FlowChart flowChart, String description, boolean overwrite)
        throws EngineException, RemoteException {

        engine.remoteLogin(wrappedSubject);
        try {
            repositoryAdministrator.put(flowChart, description, overwrite);
        } finally {
            engine.logout();
        }
    }

    public void put(BusinessProcess businessProcess, String description, boolean overwrite)
        throws EngineException, RemoteException {

        engine.remoteLogin(wrappedSubject);
        try {
            repositoryAdministrator.put(businessProcess, description, overwrite);
        } finally {
            engine.logout();
        }
    }

    public long remove(String namespace)
        throws EngineException, RemoteException {

        engine.remoteLogin(wrappedSubject);
        try {
            return repositoryAdministrator.remove(namespace);
        } finally {
            engine.logout();
        }
    }

    public long rename(String sourceElement
        , String destinationElement)
        throws IllegalArgumentException, EngineException, RemoteException {

        engine.remoteLogin(wrappedSubject);
        try {
            return repositoryAdministrator.rename(sourceElement, destinationElement);
        } finally {
            engine.logout();
        }
    }

    public long size(String namespace)
        throws EngineException, RemoteException {

        engine.remoteLogin(wrappedSubject);
        try {
            return repositoryAdministrator.size(namespace);
        } finally {
            engine.logout();
        }
    }

    /**
     * Only stores the arguments; no login happens until a method is called.
     */
    public RepositoryAdministratorSecured(EngineImpl engine, WrappedSubject wrappedSubject
        , RepositoryAdministrator repositoryAdministrator)
        throws RemoteException {

        this.engine = engine;
        this.repositoryAdministrator = repositoryAdministrator;
        this.wrappedSubject = wrappedSubject;
    }


}
