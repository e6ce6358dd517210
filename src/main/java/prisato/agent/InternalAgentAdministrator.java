package prisato.agent;

import flux.EngineException;
import flux.agent.AgentAdministrator;
import flux.agent.AgentInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Internal interface of the agent administrator.
 * 
 */
public interface InternalAgentAdministrator extends AgentAdministrator {
	/**
	 * This is the method that the Agents call (via RMI) when they are started.
	 * 
	 * @param agentInfo
	 *            agent characteristics
	 * @param agent
	 *            RMI agent instance, so that the master can communicate with
	 *            the agent
	 * @param agentLogger
	 *            which is passed back to the agent
	 */
	public void register(AgentInfo agentInfo, Remote agent, AgentLogger agentLogger) throws EngineException, RemoteException;

	/**
	 * Called from the agent to report its state
	 */
	public void report(AgentInfo agentInfo) throws EngineException, RemoteException;

	/**
	 * Also used by Dispose as a fallback when the agent cannot be reached to dispose itself.
	 */
	public void unregister(AgentInfo agentInfo) throws RemoteException;

	/**
	 * Called with the agent's current info whenever its status changes.
	 */
	public void notifyStatusChange(AgentInfo agentInfo) throws RemoteException;
}
