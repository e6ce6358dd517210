/*
 * Remote interface through which RMI clients submit a command and receive its result.
 */
package com.dratetro.workgroup.remoting.command;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ICommandable extends Remote
{
	Object runCommand(ICommand command) throws RemoteException,CommandException;
}
