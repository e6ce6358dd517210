/*
 * Returns the store's set of engines in the cluster as the command result, read over the
 * transaction's connection.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class GetAllEnginesInTheCluster extends TransactionalCommand {

    @Override
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        result = master.getStore().getAllEnginesInTheCluster(con);
    }

    public GetAllEnginesInTheCluster(Master master) {
        super(master, "flux.Cluster.getEngines", new Class[] {}, new Object[] {}, Set.class, "get all engines in the cluster",
                true);

    }

}
