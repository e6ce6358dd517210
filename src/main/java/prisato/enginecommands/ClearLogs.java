package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Removes every entry of the log table. This needs administrator permission.
 */
public class ClearLogs extends TransactionalCommand
{
    private static final String METHOD_NAME = "flux.Engine.clearLogs";

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        // Runs on the connection handed in by the superclass, so the table is cleared inside the
        // command's transaction.
        master.getStore().getTableValidator().LOGGING_TABLE.clear(con);
    }

    public ClearLogs(Master master)
    {
        // void.class because execute sets no result, so result stays null.
        super(master, METHOD_NAME, new Class[] {}, new Object[] {}, void.class,
            ClientNdcMessages.clearLogsNdc(), true);
    }
}
