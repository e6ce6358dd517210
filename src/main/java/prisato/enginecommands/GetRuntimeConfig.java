/*
 * Returns a clone of the runtime configuration node held by the master's configuration, so the
 * caller does not receive the configuration's own node object. The command needs no database
 * connection.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

public class GetRuntimeConfig extends NontransactionalCommand {
    private static final String METHOD_NAME =
            "flux.Engine.getRuntimeConfigurationNode";

    protected void execute(final Logger log) throws EngineException {
        try {
            this.result =
                    (RuntimeConfigurationNode) this.master.getConfiguration().getRuntimeConfiguration().clone();
        } catch (final CloneNotSupportedException e) {
            // A CloneNotSupportedException is wrapped so that execute throws only EngineException.
            throw new EngineException(e);
        }
    }

    public GetRuntimeConfig(final Master master) {
        super(
                master,
                METHOD_NAME,
                new Class[] {},
                new Object[] {},
                RuntimeConfigurationNode.class,
                ClientNdcMessages.getRuntimeConfigurationNdc(),
                false);
    }
}
