/*
 * Interrupts a remote agent located through its registry host, port and bind name. execute wraps
 * any failure in an EngineException. The static interrupt method does the lookup and the call
 * without building a command, and lets NotBoundException and RemoteException propagate to its
 * caller.
 */
package prisato.agent.commands;

import flux.EngineException;
import flux.agent.AgentFactory;
import flux.agent.AgentInfo;
import flux.logging.Logger;

import prisato.Master;
import prisato.enginecommands.NontransactionalCommand;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Interrupts an agent
 * 
 */
public class Interrupt extends NontransactionalCommand {
	public static final String METHOD_NAME = "flux.agent.AgentAdministrator.interrupt";

	private AgentInfo agentInfo;

	private static Class agentInfoClass;

	private static Class voidClass;

	protected void execute(Logger log) throws EngineException {
		try {
			// Delegates to the static helper so that the lookup-and-interrupt logic exists in one
			// place.
			interrupt(agentInfo);
		} catch (Exception e) {
			throw new EngineException(e);
		}
	}

	//Looks up the agent in its registry and interrupts it
	public static void interrupt(AgentInfo agentInfo) throws NotBoundException, RemoteException {
		// The lookup happens on every call. Nothing is cached between interrupts.
		AgentFactory.makeInstance().lookupAgent(agentInfo.getHost().getHostName(), agentInfo.getConfiguration().getRegistryPort(), agentInfo.getConfiguration().getRegistryBindName()).interrupt();
	}

	//Loads a class by name, failing like an unresolved class literal
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public Interrupt(Master master, AgentInfo agentInfo) {
		// Declares (AgentInfo) returning Void with the trailing true flag. The Class objects are
		// loaded on first use and kept in the static fields.
		super(master, METHOD_NAME, new Class[] {
			agentInfoClass != null ? agentInfoClass : (agentInfoClass = loadClass("flux.agent.AgentInfo")) }, new Object[] {
			agentInfo }, voidClass != null ? voidClass : (voidClass = loadClass("java.lang.Void")), "interrupting an agent", true);
		this.agentInfo = agentInfo;
	}
}
