/*
 * Returns every user in the store as a UserIterator, read on the transaction's connection.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.UserIterator;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;

import java.sql.Connection;
import java.sql.SQLException;

public class GetAllUsers extends TransactionalCommand {

    private static final String METHOD_NAME =
                "flux.SecurityAdministrator.getUsers";

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        result = master.getStore().getAllUsers(con);
    }

    /**
     * The command has no parameters, so it passes an empty type array and null values, and it does
     * not override performSecurityChecks to demand a group permission.
     */
    public GetAllUsers(Master master) {
        super(master, METHOD_NAME, new Class[0], null, UserIterator.class,
                SecurityMessages.getAllUsersNdc(), true);
    }

}
