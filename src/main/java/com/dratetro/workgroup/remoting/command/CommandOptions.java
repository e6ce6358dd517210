/*
 * Mutable options holder whose setters return this, so calls chain as
 * makeDefault().setAsyncExecutorKey(key).setAsyncCallOptions(opts). Both values start null, and
 * CommandExecutor replaces null with its defaults.
 */
package com.dratetro.workgroup.remoting.command;

import com.dratetro.workgroup.framework.concurrent.AsyncCallOptions;

public class CommandOptions implements ICommandOptions
{
    private AsyncCallOptions m_asyncCallOptions = null;
    private Object m_asyncExecutorKey = null;

    /**
     * Private, so instances come only from makeDefault.
     */
    private CommandOptions()
    {
    }
    public static CommandOptions makeDefault()
    {
        return new CommandOptions();
    }

    public AsyncCallOptions getAsyncCallOptions()
    {
        return m_asyncCallOptions;
    }

    public Object getAsyncExecutorKey()
    {
        return m_asyncExecutorKey;
    }

    public CommandOptions setAsyncCallOptions(AsyncCallOptions callOptions)
    {
        m_asyncCallOptions = callOptions;

        return this;
    }

    /**
     * Commands given equal keys share one executor in CommandExecutor.
     */
    public CommandOptions setAsyncExecutorKey(Object executorKey)
    {
        m_asyncExecutorKey = executorKey;

        return this;
    }
}
