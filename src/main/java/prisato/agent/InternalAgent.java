package prisato.agent;

import flux.ProcessAction;
import flux.agent.Agent;
import flux.agent.AgentException;

import prisato.FlowContextImplForAgent;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Set;

/**
 * RMI interface of the Agent, which is used by the Engine for communicating
 * with the Agent.
 * 
 */
public interface InternalAgent extends Agent {
	/**
	 * Runs the action on the agent for the given ready table entry and engine, returning a Date.
	 */
	public Date execute(ProcessAction action, FlowContextImplForAgent flowContext, Long readyPk, String engineName) throws AgentException, RemoteException;

	/**
	 * Boxed key, so the value may be null.
	 */
	public Long getWorkPk() throws RemoteException;

	/**
	 * Raises signals
	 * 
	 * @param signals
	 *            collection of Signal instances
	 */
	public void raiseSignals(Set signals) throws RemoteException;
}
