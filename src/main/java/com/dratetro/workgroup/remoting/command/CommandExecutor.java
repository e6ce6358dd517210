/*
 * Runs commands asynchronously against one commandable. Each command is wrapped in a callable that
 * calls runCommand and is handed to an executor chosen by the command's executor key. Missing
 * options and missing call options fall back to shared defaults. Executors are created lazily, one
 * per distinct key, and are never removed from the map, so commands with equal keys always reach
 * the same AsyncSerialExecutor instance.
 */
package com.dratetro.workgroup.remoting.command;

import com.dratetro.workgroup.framework.concurrent.AsyncCallOptions;
import com.dratetro.workgroup.framework.concurrent.AsyncSerialExecutor;
import com.dratetro.workgroup.framework.concurrent.IAsyncCall;
import com.dratetro.workgroup.framework.concurrent.IAsyncExecutor;
import com.dratetro.workgroup.framework.concurrent.ICallable;

import java.util.HashMap;

public class CommandExecutor
{
    /**
     * Adapts a command to ICallable; anything runCommand throws, including RemoteException,
     * propagates out of call to the async executor.
     */
    private class CommandCallable implements ICallable
    {
        private ICommand m_command;

        CommandCallable(ICommand cmd)
        {
            m_command = cmd;
        }

        public Object call() throws Throwable
        {
            return m_commandable.runCommand(m_command);
        }
    }

    private static final ICommandOptions DEFAULT_AUTOMATION_COMMAND_OPTIONS = CommandOptions
            .makeDefault();

    private static final AsyncCallOptions DEFAULT_ASYNC_CALL_OPTIONS = AsyncCallOptions
            .makeDefault();

    /**
     * The HashMap is unsynchronized and accepts a null key. All access goes through getExecutor,
     * which holds the lock on this executor.
     */
    private final HashMap m_mapExecutors = new HashMap();

    private final ICommandable m_commandable;

    public CommandExecutor(ICommandable commandable)
    {
        m_commandable = commandable;
    }

    public IAsyncCall begin(ICommand command)
    {
        ICommandOptions cmdOptions = getCommandOptions(command);

        // With default options the executor key is null, which HashMap accepts, so every command
        // without a key shares one executor.
        IAsyncExecutor executor = getExecutor(cmdOptions);

        // Compute default AsyncCallOptions when null
        AsyncCallOptions callOptions = getAsyncCallOptions(cmdOptions);

        return executor.begin(new CommandCallable(command), callOptions);
    }

    private ICommandOptions getCommandOptions(ICommand command)
    {
        ICommandOptions rv = command.getOptions();

        // Compute default AutomationCommandOptions when null
        if (null == rv)
        {
            rv = DEFAULT_AUTOMATION_COMMAND_OPTIONS;
        }

        return rv;
    }

    private AsyncCallOptions getAsyncCallOptions(ICommandOptions cmdOptions)
    {
        AsyncCallOptions rv = cmdOptions.getAsyncCallOptions();

        // Compute default AsyncCallOptions when null
        if (null == rv)
        {
            rv = DEFAULT_ASYNC_CALL_OPTIONS;
        }

        return rv;
    }

    /**
     * Synchronized so that two first calls with the same key cannot both miss and install separate
     * executors; the lookup uses the key's equals and hashCode.
     */
    private synchronized IAsyncExecutor getExecutor(ICommandOptions cmdOptions)
    {
        Object executorKey = cmdOptions.getAsyncExecutorKey();

        IAsyncExecutor executor = (IAsyncExecutor) m_mapExecutors.get(executorKey);

        if (null == executor)
        {
            executor = new AsyncSerialExecutor();

            m_mapExecutors.put(executorKey, executor);
        }

        return executor;
    }
}
