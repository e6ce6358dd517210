/*
 * Command that also carries the Uuid of the entity it targets; unlike the options, the ID is not
 * transient and survives serialization.
 */
package com.dratetro.workgroup.remoting.command;

import net.jini.id.Uuid;

public abstract class AbstractIdentifiableCommand extends AbstractCommand
{
    private static final long serialVersionUID = 256L;

    private final Uuid m_entityID;

    public AbstractIdentifiableCommand(ICommandOptions options, Uuid entityID)
    {
        super(options);

        m_entityID = entityID;
    }

    public Uuid getEntityID()
    {
        return m_entityID;
    }

    @Override
    protected String toStringDetails()
    {
        // Appends the ID after the options text, giving for example commandOptions=null,entityID=
        // followed by the Uuid's text.
        return super.toStringDetails() + ",entityID=" + m_entityID;
    }
}
