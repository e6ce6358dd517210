package com.dratetro.workgroup.remoting.command;

/**
 * Thrown when a command cannot be run by the commandable service, or cannot be sent to it.
 * 
 * @see ICommandable#runCommand(ICommand)
 */
public class CommandException extends Exception
{
	/**
	 * Fixed UID so that serialized forms stay compatible.
	 */
	private static final long serialVersionUID = 256L;

	/**
	 * Carries a message only. No cause is kept with it.
	 */
	public CommandException(String string)
	{
		super(string);
	}
}
