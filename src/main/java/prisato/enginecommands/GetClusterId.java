package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Returns the id of the cluster the engine belongs to, as stored in the cluster name table.
 */
public class GetClusterId extends TransactionalCommand
{
    private static final String METHOD_NAME = "flux.Engine.getClusterId";

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        // Read on the command's connection and stored as returned, to match the String.class
        // result type.
        result = master.getStore().getTableValidator().CLUSTER_NAME_TABLE.getId(con);
    }

    public GetClusterId(Master master)
    {
        // METHOD_NAME also serves as the NDC text.
        super(master, METHOD_NAME, new Class[] {}, new Object[] {}, String.class, METHOD_NAME);
    }
}
