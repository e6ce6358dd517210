/*
 * Reports true exactly when a non-null Chooser was passed to the constructor. The answer is fixed
 * at construction, and execute only logs it to the client logger.
 */
package prisato.enginecommands;

import flux.logging.Logger;

import prisato.Master;
import prisato.core.Chooser;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;

public class IsRunning extends NontransactionalCommand {
    private static final String METHOD_NAME = "flux.Engine.isRunning";

    public void execute(final Logger log) {
        this.master.getClientLogger().info(ClientMessages
                .isRunning(((Boolean) this.result)));
    }

    public IsRunning(final Master master, final Chooser chooser) {
        super(
                master,
                METHOD_NAME,
                new Class[] {},
                new Object[] {},
                boolean.class,
                ClientNdcMessages.isRunningNdc(),
                false);
        // A null chooser gives false and any other gives true; execute later logs this stored
        // Boolean.
        this.result = new Boolean(chooser != null);
    }
}
