/*
 * Asks a remote agent, found through its registry host, port and bind name, to dispose itself. If
 * the lookup or the dispose call throws, the agent is unregistered from the engine's agent
 * administrator instead. Only a failure there surfaces, as an EngineException.
 */
package prisato.agent.commands;

import flux.EngineException;
import flux.agent.AgentFactory;
import flux.agent.AgentInfo;
import flux.logging.Logger;

import prisato.EngineImpl;
import prisato.Master;
import prisato.agent.InternalAgentAdministrator;
import prisato.enginecommands.NontransactionalCommand;

/**
 * Disposes an agent
 * 
 */
public class Dispose extends NontransactionalCommand {
	public static final String METHOD_NAME = "flux.agent.AgentAdministrator.dispose";

	private AgentInfo agentInfo;

	private static Class agentInfoClass;

	private static Class voidClass;

	protected void execute(Logger log) throws EngineException {
		try {
			// Any exception here, including a failed lookup, leads to unregistration rather than
			// an error for the caller.
			AgentFactory.makeInstance().lookupAgent(agentInfo.getHost().getHostName(), agentInfo.getConfiguration().getRegistryPort(), agentInfo.getConfiguration().getRegistryBindName()).dispose();
		} catch (Exception e) {
			EngineImpl engine = master.getEngine();
			try {
				// The cast requires the engine's administrator to implement the internal
				// interface. A failed cast is wrapped like any other failure.
				InternalAgentAdministrator agentAdministrator = (InternalAgentAdministrator) engine.getAgentAdministrator();
				agentAdministrator.unregister(agentInfo);
			} catch (Exception ee) {
				throw new EngineException(ee);
			}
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
	 * Declares the signature (AgentInfo) returning Void, with the trailing true flag. Both Class
	 * objects are loaded on first use and kept in the static fields.
	 */
	public Dispose(Master master, AgentInfo agentInfo) {
		super(master, METHOD_NAME, new Class[] {
			agentInfoClass != null ? agentInfoClass : (agentInfoClass = loadClass("flux.agent.AgentInfo")) }, new Object[] {
			agentInfo }, voidClass != null ? voidClass : (voidClass = loadClass("java.lang.Void")), "disposing an agent", true);
		this.agentInfo = agentInfo;
	}
}
