/*
 * Engine command that puts the administrator's agent collection from getAgentsPrivately into the
 * inherited result field. Its declared signature takes only the administrator and returns
 * SortedSet.
 */
package prisato.agent.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.agent.AgentAdministratorImpl;
import prisato.enginecommands.NontransactionalCommand;

/**
 * Returns agents info
 * 
 */
public class GetAgents extends NontransactionalCommand {
	public static final String METHOD_NAME = "flux.agent.AgentAdministrator.getAgents";

	private AgentAdministratorImpl agentAdmin;

	private static Class agentAdministratorClass;

	private static Class sortedSetClass;

	protected void execute(Logger log) throws EngineException {
		// The value goes to the base command's result field, not to a return value.
		result = agentAdmin.getAgentsPrivately();
	}

	//Loads a class by name, failing like an unresolved class literal
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public GetAgents(Master master, AgentAdministratorImpl agentAdmin) {
		// The single-element arrays match the one administrator parameter. The return class is
		// loaded by name and cached in sortedSetClass.
		super(master, METHOD_NAME, new Class[] {
			agentAdministratorClass != null ? agentAdministratorClass : (agentAdministratorClass = loadClass("flux.agent.AgentAdministrator")) }, new Object[] {
			agentAdmin }, sortedSetClass != null ? sortedSetClass : (sortedSetClass = loadClass("java.util.SortedSet")), "getting list of agents", true);
		this.agentAdmin = agentAdmin;
	}
}
