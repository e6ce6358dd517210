/*
 * Supplies the call options and executor key that CommandExecutor uses to schedule a command.
 */
package com.dratetro.workgroup.remoting.command;

import com.dratetro.workgroup.framework.concurrent.AsyncCallOptions;

public interface ICommandOptions
{
    public AsyncCallOptions getAsyncCallOptions();

    public Object getAsyncExecutorKey();
}
