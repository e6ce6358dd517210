/*
 * RMI-exported front for an agent administrator: the superclass constructor exports the object on
 * the given port, and each remote call is passed unchanged to the wrapped administrator, including
 * its exceptions. No state of its own is consulted between calls.
 */
package prisato.agent;

import flux.EngineException;
import flux.agent.AgentAdministrator;
import flux.agent.AgentInfo;

import prisato.rmi.RmiUnexporter;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.SortedSet;

/**
 * Remote callers reach the wrapped administrator only through this object, so the export port
 * chosen at construction is the one clients must use.
 */
public class AgentAdministratorRmi extends UnicastRemoteObject implements InternalAgentAdministrator {
	private InternalAgentAdministrator admin;
	private int rmiPort;
	
	public void register(AgentInfo config,
			Remote reportTo, AgentLogger logger) throws EngineException, RemoteException {
		
		admin.register(config,reportTo,logger);
		
	}

	public AgentInfo get(String host, int port, String bindName)
			throws EngineException, RemoteException {
		return admin.get(host,port,bindName);
	}

	public void start(AgentInfo info) throws EngineException, RemoteException {
		admin.start(info);
		
	}

	public void interrupt(AgentInfo info) throws EngineException,
			RemoteException {
		admin.interrupt(info);
		
	}

	
	public void stop(AgentInfo info) throws EngineException, RemoteException {
		admin.stop(info);
		
	}

	public void dispose(AgentInfo info) throws EngineException,RemoteException {
		admin.dispose(info);
		
	}

	public SortedSet getAll() throws EngineException, RemoteException {
		return admin.getAll();
	}

	public void report(AgentInfo result) throws EngineException, RemoteException {
		admin.report(result);
		
	}

	public void unregister(AgentInfo config) throws RemoteException {
		admin.unregister(config);
		
	}

	public void notifyStatusChange(AgentInfo agentInfo) throws RemoteException {
		admin.notifyStatusChange(agentInfo);
	}
	
	/**
	 * Hands this object to RmiUnexporter; nothing here waits for that work to finish.
	 */
	public void unexport()  {
		// unexport this RMI object
		new RmiUnexporter(this);
	}

	/**
	 * The superclass constructor exports the object before the fields are set, so a remote call
	 * arriving at once could still see a null admin.
	 */
	public AgentAdministratorRmi(int port, AgentAdministrator admin) throws RemoteException {
		super(port);
		// The cast throws ClassCastException unless the given administrator also implements
		// InternalAgentAdministrator.
		this.admin = (InternalAgentAdministrator)admin;
		this.rmiPort = port;
	}

}
