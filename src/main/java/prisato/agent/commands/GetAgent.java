/*
 * Engine command that fetches one registered agent's info by host, registry port and bind name
 * through getAgentPrivately. It stores that info in the base command's result field rather than
 * returning it. The constructor declares the call signature (AgentAdministrator, String, int,
 * String) returning AgentInfo.
 */
package prisato.agent.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.agent.AgentAdministratorImpl;
import prisato.enginecommands.NontransactionalCommand;

/**
 * Returns an agent info
 * 
 */
public class GetAgent extends NontransactionalCommand {
	public static final String METHOD_NAME = "flux.agent.AgentAdministrator.getAgent";

	private AgentAdministratorImpl agentAdmin;

	private String host;

	private int port;

	private String bindName;

	private static Class agentAdministratorClass;

	/**
	 * Shared by both String parameters, host and bindName.
	 */
	private static Class stringClass;

	private static Class agentInfoClass;

	protected void execute(Logger log) throws EngineException {
		// Assigns the inherited result field. execute itself returns nothing.
		result = agentAdmin.getAgentPrivately(host, port, bindName);
	}

	//Loads a class by name, failing like an unresolved class literal
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public GetAgent(Master master, AgentAdministratorImpl agentAdmin, String host, int port, String bindName) {
		// String appears twice in the signature: the first ternary loads it, and the second finds
		// stringClass already set. The port is boxed as an Integer to fit the Object array.
		super(master, METHOD_NAME, new Class[] {
			agentAdministratorClass != null ? agentAdministratorClass : (agentAdministratorClass = loadClass("flux.agent.AgentAdministrator")),
					stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
					int.class,
					stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")) }, new Object[] {
			agentAdmin,
					host,
					new Integer(port),
					bindName }, agentInfoClass != null ? agentInfoClass : (agentInfoClass = loadClass("flux.agent.AgentInfo")), "getting an agent", true);
		this.agentAdmin = agentAdmin;
		this.host = host;
		this.port = port;
		this.bindName = bindName;
	}
}
