/*
 * Returns the users whose names match a caller-supplied pattern as a UserIterator, taken from the
 * store on the transaction's connection.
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

public class GetUsersByPattern extends TransactionalCommand {

    private static final String METHOD_NAME =
            "flux.SecurityAdministrator.getUsers";

    private String pattern;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        result = master.getStore().getUsersByPattern(con, pattern);
    }

    /**
     * The pattern is both the single recorded String parameter and part of the log description,
     * and is kept in a field for execute.
     */
    public GetUsersByPattern(Master master, String pattern) {
        super(master, METHOD_NAME, new Class[] {String.class},
                new Object[] {pattern}, UserIterator.class, 
                SecurityMessages.getUsersByPatternNdc(pattern), true);
        this.pattern = pattern;
    }

}
