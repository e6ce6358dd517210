/*
 * Dispatches a command to the runner registered for its exact runtime class. The lookup uses
 * getClass, so a subclass of a registered command class finds no runner unless it is added itself.
 */
package com.dratetro.workgroup.remoting.command;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public class CommandSwitch
{
	private Map m_runners = new HashMap(17);
	
	public void addRunner(Class cls, ICommandable cmdRunner)
	{
		if (cls == null || cmdRunner == null) {
			throw new NullPointerException();
		}

		// Registering a class again replaces its previous runner.
		m_runners.put(cls,cmdRunner);
	}
	
	public void deleteRunner(Class cls)
	{
		if (cls == null) {
			throw new NullPointerException();
		}
		
		m_runners.remove(cls);
	}
	
	public Object run(ICommand command) throws IllegalArgumentException,RemoteException,CommandException
	{
		if (command == null) {
			throw new NullPointerException();
		}
		
		ICommandable cmdRunner = (ICommandable)m_runners.get(command.getClass());
		
		if (cmdRunner == null) {
			// Thrown when no runner matches, before any runner is called.
			throw new IllegalArgumentException();
		}
		
		return cmdRunner.runCommand(command);
	}
	
	public boolean hasRunner(Class cls)
	{
		if (cls == null) {
			throw new NullPointerException();
		}

		return m_runners.containsKey(cls);
	}
}
