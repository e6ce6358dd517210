/*
 * Starts a remote agent and then marks its registered info FREE. The administrator's own AgentInfo
 * is fetched first; then the agent is looked up and started over the registry. The status changes
 * only after a successful start. A failure throws an EngineException and leaves the status as it
 * was.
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
 * Starts an agent.
 * 
 */
public class Start extends NontransactionalCommand {
	public static final String METHOD_NAME = "flux.agent.AgentAdministrator.start";

	private AgentAdministratorImpl agentAdmin;

	private AgentInfo agentInfo;

	private static Class agentAdministratorClass;

	private static Class agentInfoClass;

	private static Class voidClass;

	/**
	 * The status is later set on the administrator's registered copy, which may be a different
	 * instance from the argument. The cast requires that copy to be an AgentInfoImpl.
	 */
	protected void execute(Logger log) throws EngineException {
		//make sure that we have the actual agent info
		AgentInfo registeredAgentInfo = agentAdmin.getAgentPrivately(agentInfo.getHost().getHostName(), agentInfo.getConfiguration().getRegistryPort(), agentInfo.getConfiguration().getRegistryBindName());
		// The remote start comes before the status change, so a failed start never marks the agent
		// FREE.
		try {
			AgentFactory.makeInstance().lookupAgent(agentInfo.getHost().getHostName(), agentInfo.getConfiguration().getRegistryPort(), agentInfo.getConfiguration().getRegistryBindName()).start();
		} catch (Exception e) {
			throw new EngineException(e);
		}
		((AgentInfoImpl) registeredAgentInfo).setStatus(AgentStatus.FREE);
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
	 * Void.
	 */
	public Start(Master master, AgentAdministratorImpl agentAdmin, AgentInfo agentInfo) {
		super(master, METHOD_NAME, new Class[] {
			agentAdministratorClass != null ? agentAdministratorClass : (agentAdministratorClass = loadClass("flux.agent.AgentAdministrator")),
					agentInfoClass != null ? agentInfoClass : (agentInfoClass = loadClass("flux.agent.AgentInfo")) }, new Object[] {
			agentAdmin,
					agentInfo }, voidClass != null ? voidClass : (voidClass = loadClass("java.lang.Void")), "starting an agent", true);
		this.agentAdmin = agentAdmin;
		this.agentInfo = agentInfo;
	}
}
