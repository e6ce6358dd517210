/*
 * Carries a disposed flag fixed at construction; when executed it only logs that flag to the
 * client logger and looks nothing up.
 */
package prisato.enginecommands;

import flux.logging.Logger;

import prisato.Master;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;

public class IsDisposed extends NontransactionalCommand {
    private static final String METHOD_NAME = "flux.Engine.isDisposed";

    protected void execute(final Logger log) {
        // Reads the Boolean the constructor stored, so the cast sees the value passed in at
        // construction.
        this.master.getClientLogger().info(ClientMessages
                .isDisposed(((Boolean) this.result)));
    }

    public IsDisposed(final Master master, final boolean isDisposed) {
        super(
                master,
                false,
                METHOD_NAME,
                new Class[] {},
                new Object[] {},
                boolean.class,
                ClientNdcMessages.isDisposedNdc(),
                false);
        this.result = new Boolean(isDisposed);
    }
}
