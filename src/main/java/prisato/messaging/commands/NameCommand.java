package prisato.messaging.commands;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.messaging.PublisherImpl;

/**
 * Superclass of the messaging commands that work on one publisher, named by the single argument
 * of the call.
 */
public abstract class NameCommand extends TransactionalCommand {

    /** The name of the publisher the command works on, normalized as publishers store it. */
    protected final String name;

    /**
     * @param master
     * @param name the publisher name, also recorded as the call's only argument
     * @param method the client method the command stands for
     * @param resultType
     * @param commandSpecificNdc
     * @param isClientCall true when a client called the administrator
     */
    public NameCommand(Master master, String name, String method, Class resultType,
        String commandSpecificNdc, boolean isClientCall) {
        // The name is recorded as passed, while the name field holds the normalized form.
        super(master, method, new Class[] {String.class}, new Object[] {name}, resultType,
            commandSpecificNdc);
        // Normalized once here, so subclasses compare publishers by this form.
        this.name = PublisherImpl.normalizeName(name);
    }
}
