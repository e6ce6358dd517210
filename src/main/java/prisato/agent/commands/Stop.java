/*
 * Stops a remote agent after first marking its registered info STOPPED. The administrator's own
 * AgentInfo is fetched and updated, and then the agent is looked up and told to stop. This is the
 * reverse of the order Start uses: if the remote call fails, the EngineException is thrown while
 * the status already reads STOPPED.
 */
package prisato.agent.commands;

import flux.EngineException;
import flux.agent.AgentFactory;
import flux.agent.AgentInfo;
import flux.agent.AgentStatus;
import flux.logging.Logger;

import prisato.Master;
import prisato.agent.AgentAdministratorImpl;
import prisato.agent.AgentInfoImpl;
import prisato.enginecommands.NontransactionalCommand;

/**
 * Stops an agent.
 * 
 */
public class Stop extends NontransactionalCommand {
	public static final String METHOD_NAME = "flux.agent.AgentAdministrator.stop";

	private AgentAdministratorImpl agentAdmin;

	private AgentInfo agentInfo;

	private static Class agentAdministratorClass;

	private static Class agentInfoClass;

	private static Class voidClass;

	/**
	 * The status is changed before contacting the agent, so it reads STOPPED even when the agent
	 * cannot be reached.
	 */
	protected void execute(Logger log) throws EngineException {
		//make sure that we have the actual agent info
		AgentInfo registeredAgentInfo = agentAdmin.getAgentPrivately(agentInfo.getHost().getHostName(), agentInfo.getConfiguration().getRegistryPort(), agentInfo.getConfiguration().getRegistryBindName());
		((AgentInfoImpl) registeredAgentInfo).setStatus(AgentStatus.STOPPED);

		// Any lookup or remote failure is wrapped in an EngineException. The earlier status change
		// is not undone.
		try {
		    AgentFactory.makeInstance().lookupAgent(agentInfo.getHost().getHostName(), agentInfo.getConfiguration().getRegistryPort(), agentInfo.getConfiguration().getRegistryBindName()).stop();
		} catch (Exception e) {
			throw new EngineException(e);
		}
	}

	//Loads a class by name, failing like an unresolved class literal
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * The signature declared to the base command is (AgentAdministrator, AgentInfo) returning
	 * Void. The Class objects are loaded by name on first use and cached in the static fields.
	 */
	public Stop(Master master, AgentAdministratorImpl agentAdmin, AgentInfo agentInfo) {
		super(master, METHOD_NAME, new Class[] {
			agentAdministratorClass != null ? agentAdministratorClass : (agentAdministratorClass = loadClass("flux.agent.AgentAdministrator")),
					agentInfoClass != null ? agentInfoClass : (agentInfoClass = loadClass("flux.agent.AgentInfo")) }, new Object[] {
			agentAdmin,
					agentInfo }, voidClass != null ? voidClass : (voidClass = loadClass("java.lang.Void")), "stopping an agent", true);
		this.agentAdmin = agentAdmin;
		this.agentInfo = agentInfo;
	}
}
