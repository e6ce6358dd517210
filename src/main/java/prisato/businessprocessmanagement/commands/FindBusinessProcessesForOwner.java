/*
 * Finds business process triggers through the store's owner query and returns them as a
 * BusinessProcessResultImpl that holds the connection and the result set. The command takes no
 * arguments, and its diagnostic context carries the current username.
 */
package prisato.businessprocessmanagement.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.businessprocessmanagement.BusinessProcessResultImpl;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.BusinessProcess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * @command-parameters none
 * @command-return flux.bpm.BusinessProcessIterator
 */
public class FindBusinessProcessesForOwner extends TransactionalCommand {

    /**
     * Per JDBC, closing the connection would also close the ResultSet passed to the result object,
     * so the connection stays open.
     */
    protected boolean closeConnection() {
        return false;
    }

    protected void execute(Connection con, Logger log)
        throws SQLException, EngineException {
        // The ResultSet is not closed here; it passes to BusinessProcessResultImpl together with
        // the connection.
        ResultSet resultSet =
            master.getStore().findBusinessProcessTriggersForOwner(con);
        result = new BusinessProcessResultImpl(master, con, resultSet);
    }

    /**
     * Constructor for FindBusinessProcessesForOwner.
     */
    public FindBusinessProcessesForOwner(Master master) {
        super(master,
            "flux.businessprocessmanagement.BusinessProcessAdministrator.findOwners",
            new Class[0],
            new Object[0],
            flux.bpm.BusinessProcessIterator.class,
            BusinessProcess.findForOwnerNdc(master.getEngine().getSubjectManager().getUsername()));
    }
}
