/*
 * Base for serializable commands that hold an options object and print as their class name
 * followed by bracketed details, which subclasses extend by overriding toStringDetails.
 */
package com.dratetro.workgroup.remoting.command;

import java.io.Serializable;

public abstract class AbstractCommand implements ICommand, Serializable
{
    private static final long serialVersionUID = 256L;

    /**
     * Transient, so a command that has been deserialized reports null options.
     */
    private transient ICommandOptions m_commandOptions = null;

    protected AbstractCommand(ICommandOptions options)
    {
    	m_commandOptions = options;
    }

    public ICommandOptions getOptions()
    {
        return m_commandOptions;
    }

    @Override
    public String toString()
    {
        return getClass().getName() + "[" + toStringDetails() + "]";
    }

    protected String toStringDetails()
    {
        return "commandOptions=" + m_commandOptions;
    }
}
