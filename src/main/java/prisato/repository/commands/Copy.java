/*
 * Reuses Rename's name checks, permission checks and error handling, but replaces the store call
 * with a copy. The override passes the namespaces as the caller gave them, not the verified or
 * group-prefixed forms. It rewraps engine and remote failures as SQLException, which Rename then
 * reports as an unable-to-rename error carrying the cause.
 */
package prisato.repository.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

public class Copy extends Rename {
    
    protected long performOperationOnFlowChart(
        Connection con,
        String newSourceNamespace, 
        String newDestinationNamespace,
        Logger log,
        String originalSourceNamespace,
        String originalDestinationNamespace) throws SQLException
    {
        try {
            return master.getStore().copyFlowChartInRepository(
                con,
                originalSourceNamespace, 
                originalDestinationNamespace,
                log
                );
        } catch (EngineException ee) {
            // Only the message survives the rewrap; the original exception is not chained.
            throw new SQLException(ee.getMessage());
        } catch (RemoteException re) {
            throw new SQLException(re.getMessage());
        }
    }


    public Copy(Master master, String sourceNamespace, String destinationNamespace) {
        super(master, sourceNamespace, destinationNamespace);
    }
    
}
