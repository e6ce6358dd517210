package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;
import prisato.net.NetworkPublisher;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Removes everything from the engine's tables. This needs administrator permission. The result
 * is the number of rows the store reports deleted.
 */
public class Clear extends TransactionalCommand
{
    private static final String METHOD_NAME = "flux.Engine.clear";

    private final NetworkPublisher net;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        // The store's count is boxed so that getNumberDeleted can read it back through Number.
        result = new Long(master.getStore().clear(con, log));
    }

    public long getNumberDeleted()
    {
        return getResultAsLong();
    }

    public Clear(Master master, NetworkPublisher net)
    {
        // The call takes no arguments, so both arrays are empty. long.class matches the Long that
        // execute stores.
        super(master, METHOD_NAME, new Class[] {}, new Object[] {}, long.class,
            ClientNdcMessages.clearNdc(), true);
        this.net = net;
    }
}
