/*
 * Wraps an administrator so that most operations run inside an engine login under a fixed subject.
 * get, start, interrupt, stop, dispose, getAll and report each call remoteLogin first, run the
 * delegate in a try block, then log out in finally. register, unregister and notifyStatusChange
 * skip the login and forward directly.
 */
package prisato.agent;

import flux.EngineException;
import flux.agent.AgentAdministrator;
import flux.agent.AgentInfo;

import prisato.EngineImpl;
import prisato.security.WrappedSubject;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.SortedSet;

public class AgentAdministratorSecured implements InternalAgentAdministrator {
	private InternalAgentAdministrator delegatee;
	private EngineImpl engine;
	private WrappedSubject wrappedSubject;

	/**
	 * Forwarded without a login, unlike the operations below.
	 */
	public void register(AgentInfo config,
			Remote reportTo, AgentLogger logger) throws EngineException, RemoteException {
		
		delegatee.register(config,reportTo,logger);
		
	}

	public AgentInfo get(String host, int port, String bindName)
			throws EngineException, RemoteException {
		
		// The login comes before the try block, so if remoteLogin throws, logout is not called and
		// the delegate is never reached.
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.get(host,port,bindName);
		} finally {
			// finally ensures logout also runs when the delegate throws, so a failed call does not
			// leave the subject logged in.
			engine.logout();
		}
	}

	public void start(AgentInfo info) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.start(info);
		} finally {
			engine.logout();
		}
	}

	public void interrupt(AgentInfo info) throws EngineException,RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.interrupt(info);
		} finally {
			engine.logout();
		}
	}

	public void stop(AgentInfo info) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.stop(info);
		} finally {
			engine.logout();
		}
	}

	public void dispose(AgentInfo info) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.dispose(info);
		} finally {
			engine.logout();
		}
	}

	public SortedSet getAll() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getAll();
		} finally {
			engine.logout();
		}
	}

	public void report(AgentInfo result) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.report(result);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Like register, forwarded with no login around it.
	 */
	public void unregister(AgentInfo config) throws RemoteException {
		delegatee.unregister(config);
		
	}

	public void notifyStatusChange(AgentInfo agentInfo) throws RemoteException {
		delegatee.notifyStatusChange(agentInfo);
		
	}
	
	public AgentAdministratorSecured(EngineImpl engineImpl, WrappedSubject wrappedSubject, AgentAdministrator delegatee) {
		// The cast throws ClassCastException unless the delegatee implements
		// InternalAgentAdministrator.
		this.delegatee = (InternalAgentAdministrator)delegatee;
		this.engine = engineImpl;
		this.wrappedSubject = wrappedSubject;
	}

}
