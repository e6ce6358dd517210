package com.dratetro.workgroup.remoting.command.lease;

import com.dratetro.workgroup.remoting.command.AbstractCommand;
import com.dratetro.workgroup.remoting.command.ICommandOptions;

/**
 * GetLeaseCommand - command which requests a lease on behalf of a service
 * against which a command has been run.
 */
public class GetLeaseCommand extends AbstractCommand
{
    /**
     * Carries no state of its own; everything it needs comes from the options passed to
     * AbstractCommand.
     */
    public GetLeaseCommand(ICommandOptions options)
    {
        super(options);
    }

    /** Serial version ID. */
    private static final long serialVersionUID = 256L;
}
