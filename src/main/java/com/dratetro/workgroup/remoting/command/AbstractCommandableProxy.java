/*
 * Serializable client-side wrapper that turns begin calls into asynchronous runCommand invocations
 * on a remote commandable through a CommandExecutor. Only the remote reference is serialized, and
 * the executor is rebuilt when the object is read back.
 */
package com.dratetro.workgroup.remoting.command;

import com.dratetro.workgroup.framework.concurrent.IAsyncCall;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public abstract class AbstractCommandableProxy implements IAsyncCommandable, Serializable
{
	private static final long serialVersionUID = 0L;

    private final ICommandable m_remoteCommandable;

    private transient CommandExecutor m_executor;

    /**
     * Constructs a remote commandable proxy.
     */
    public AbstractCommandableProxy(ICommandable remoteCommandable)
    {
        m_remoteCommandable = remoteCommandable;

        // Each proxy owns its own executor, so executor keys are shared only among calls made
        // through this instance.
        m_executor = new CommandExecutor(m_remoteCommandable);
    }

    /**
     * @see com.dratetro.workgroup.remoting.command.IAsyncCommandable#begin(com.dratetro.workgroup.remoting.command.ICommand)
     */
    public IAsyncCall begin(ICommand command)
    {
        return m_executor.begin(command);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // The executor is transient, rebuild it after deserialization
        m_executor = new CommandExecutor(m_remoteCommandable);
    }
}
