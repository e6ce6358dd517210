/*
 * A command only exposes its options, which CommandExecutor accepts as null.
 */
package com.dratetro.workgroup.remoting.command;

public interface ICommand
{
    ICommandOptions getOptions();
}
