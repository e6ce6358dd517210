package prisato.rmi;

import flux.Configuration;
import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.logging.messages.SystemMessages;

import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/** RmiServer acts as a remote interface helper.  It binds the server
  * into the rmi registry and handles its unexport and shutdown.
  */
public abstract class RmiServerImpl extends UnicastRemoteObject
      implements RmiServer {
    protected final String rmiName;
    private final int registryPort;
    protected final int rmiPort;
    protected boolean isSecure;
 
    protected abstract Logger getLogger();
    
    /** Disposes the implementation and it's contents: stops RMI calls
      * and then shuts down the underlying objects.
      */
    public final void dispose() throws EngineException, RemoteException {
        // stop RMI calls
        unexport();
        // close underlying objects
        shutdown();
    }
    
    /**
      * Binds this server into the rmi registry under the configured server
      * name, creating the registry if it cannot be reached and the
      * configuration allows it.  Fails if an active server is already
      * bound under the same name.
      */
    protected void attemptToBind(Configuration config)
        throws RemoteException, EngineException {
        // check for bind on an already active registry
        boolean doCreateRegistry = false;
        boolean rebind = false;
        Logger log = getLogger();
        
        // The registry is looked up first so a name held by a live server is detected before
        // anything is bound.
        log.config(SystemMessages.lookingUpResistry(getRegistryPort()));
        
        // lookup
        String[] registryList = null;

        try {
            // get the related registry
            Registry registry = LocateRegistry.getRegistry(getRegistryPort());
            
            // get listing of all items
            registryList = registry.list();
        } catch(AccessException ae) {
            // grab any accesses to the registry w/ insecurity
            doCreateRegistry = true;
        } catch(RemoteException re) {
            // attempt to build the registry if it doesn't exist
            doCreateRegistry = true;
        }

        // list all existing elements bound to the registry
        if(registryList != null) {
            for(int i=0; i < registryList.length; i++) {
                // Names are compared ignoring case, so a server whose name differs only in case
                // also counts as a duplicate.
                if(registryList[i].equalsIgnoreCase(config.getServerName())) {
                    // we have a duplicate name.  find out if the
                    // currently associated server is still active.  if it
                    // is, then produce an error
                    try {
                        // attempt lookup of server name and verify that
                        // the engine is connected.
                        RmiServer tmp = (RmiServer)Naming.lookup(
                            "//localhost:" + getRegistryPort() + "/" + 
                            config.getServerName());

                        // will fire exception if given engine not existing
                        tmp.getRegistryPort();
                    } catch(Exception ex) {
                        // the engine is currently not active.  take
                        // over the name
                        rebind = true;
                    }
                    
                    // throw our exception if rebinding has not been enabled
                    if(!rebind) {
                        // an active engine is already bound under this name
                        EngineException se = new EngineException(
                            ErrorMessages.makeDuplicateEngineOnSamePort(
                                config.getServerName(), getRegistryPort()));
                        
                        // clear stack as it is an error for external clients
                        se.setStackTrace(new StackTraceElement[] {});

                        // Thrown before any registry is created or binding is made, so a failed
                        // duplicate check leaves the registry unchanged.
                        throw se;
                    }
                }
            }
        }
        
        // The registry is created only if it could not be listed and the configuration allows it.
        // Otherwise the rebind below will fail with a RemoteException, which is passed to the
        // caller.
        try {
            // attempt to create a registry if not already in existence
            if((doCreateRegistry) && (config.getCreateRegistry())) {
                log.config(SystemMessages.creatingRegistry(getRegistryPort()));
                
                // bind to registry and create
                LocateRegistry.createRegistry(getRegistryPort());
            }
        } catch(RemoteException e) {
            // shutdown any running threads in the system
            dispose();
            
            // dispose has already unbound and started the unexport before this exception reaches
            // the caller.
            throw new EngineException(ErrorMessages.makeEngineCouldNotBeCreatedError()
                + "\n" + e.getMessage());
        }
        
        // The bind is done with rebind, so a stale entry for a server that is no longer active is
        // overwritten.
        try {
            log.config(SystemMessages.bindingTo(rmiName));
            
            // attempt to import the object into the registry
            Naming.rebind("//localhost:" + getRegistryPort() + "/" + config.getServerName(), this);
        } catch(MalformedURLException e) {
            // release any running things from the system
            shutdown();
            log.log(Level.SEVERE, SystemMessages.rmiBindingFailed(getRegistryPort(), rmiName), e);
            
            throw new EngineException(e);
        }
    }

    /**
      * Primary internal shutdown method to allow subclasses to have
      * their own unique shutdown method.
      */
    protected abstract void shutdown() throws EngineException, RemoteException;
 
    /** Unbinds this server from the registry and spawns a thread that
      * performs the unexport, so that the currently active call may
      * return before the object is unexported.
      */
    public void unexport() {
        // attempt to "unbind" us.  if it works fine.
        try {
            // Servers built with only a port have no name and are never unbound.
            if(!StringUtil.isNullOrEmpty(rmiName)) {
                Naming.unbind("//localhost:" + getRegistryPort() + "/" + rmiName);
            }
        } catch(Exception e) {
            // absorb any binding problem
        }
        
        // The unexport runs on its own thread, about two seconds later, so the current call, which
        // may be dispose itself, can still return to the client.
        new RmiUnexporter(this);
    }

    /** Returns the port to use when connecting to the rmi registry. */
    public int getRegistryPort() throws RemoteException {
        return registryPort;
    }

    public RmiServerImpl(Configuration aConfig) throws RemoteException {
        super(aConfig.getRmiPort());
        rmiPort = aConfig.getRmiPort();
        rmiName = aConfig.getServerName();
        registryPort = aConfig.getRegistryPort();
        isSecure = aConfig.getSecurityEnabled();
    }

    public RmiServerImpl(int port) throws RemoteException {
        super(port);
        rmiName = null;
        // -1 marks a server that has no registry port.
        registryPort = -1;
        rmiPort = port;
    }

}
