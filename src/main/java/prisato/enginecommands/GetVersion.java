/*
 * Returns the version reported by a factory made through Factory.makeInstance, with no database
 * access or permission check.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.Factory;
import flux.Version;
import flux.logging.Logger;

import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

public class GetVersion extends NontransactionalCommand {
    private static final String METHOD_NAME = "flux.Engine.getVersion";

    protected void execute(final Logger log) throws EngineException {
        // A new factory is made on every execution; the command caches nothing.
        final Factory factory = Factory.makeInstance();
        this.result = factory.getVersion();
    }

    public GetVersion(final Master master) {
        super(
                master,
                METHOD_NAME,
                new Class[] {},
                new Object[] {},
                Version.class,
                ClientNdcMessages.getVersionNdc(),
                false);
    }
}
