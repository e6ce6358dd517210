/*
 * Reports a concurrency level that the caller already knows and passes into the constructor. No
 * store query is made. execute checks that the engine is not disposed and logs the value.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;

public class GetConcurrencyLevel extends NontransactionalCommand {

    private static final String METHOD_NAME = "flux.Engine.getConcurrencyLevel";

    @Override
    protected void execute(Logger log) throws EngineException {
        master.getEngine().checkDisposed();
        // The cast holds because the constructor always stores an Integer in result.
        log.info(ClientMessages.getConcurrencyLevel((Integer) result));
    }

    public GetConcurrencyLevel(Master master, int level) {
        super(master, METHOD_NAME, new Class[] {}, new Object[] {}, int.class, ClientNdcMessages
                .getConcurrencyLevelNdc(), false);
        result = new Integer(level);
    }

}
