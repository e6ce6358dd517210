/*
 * Returns the result of cloning the master's configuration rather than the reference that master
 * holds. A CloneNotSupportedException is turned into an EngineException with a
 * configuration-not-cloneable message.
 */
package prisato.enginecommands;

import flux.Configuration;
import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

public class GetConfiguration extends NontransactionalCommand {

    private static final String METHOD_NAME = "flux.Engine.getConfiguration";

    protected void execute(Logger log) throws EngineException {
        try {
            result = (Configuration) master.getConfiguration().clone();
        } catch (CloneNotSupportedException e) {
            throw new EngineException(ErrorMessages.makeConfigurationNotCloneableError());
        }
    }

    public GetConfiguration(Master master) {
        super(master, METHOD_NAME, new Class[] {}, new Object[] {}, Configuration.class,
                ClientNdcMessages.getConfigurationNdc(), false);
    }
}
