/*
 * Starts a command without waiting and returns a handle for tracking it.
 */
package com.dratetro.workgroup.remoting.command;

import com.dratetro.workgroup.framework.concurrent.IAsyncCall;

public interface IAsyncCommandable
{
    IAsyncCall begin(ICommand command);
}
