/*
 * Returns the groups whose names match a caller-supplied pattern as a GroupIterator, passing the
 * pattern unchanged to the store.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.GroupIterator;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;

import java.sql.Connection;
import java.sql.SQLException;

public class GetGroupsByPattern extends TransactionalCommand {

    private static final String METHOD_NAME =
            "flux.SecurityAdministrator.getGroups";

    private String pattern;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        result = master.getStore().getGroupsByPattern(con, pattern);
    }

    /**
     * The description embeds the pattern in quotes, so the pattern sales gives Getting groups for
     * pattern "sales".
     */
    public GetGroupsByPattern(Master master, String pattern) {
        super(master, METHOD_NAME, new Class[] {String.class},
                new Object[] {pattern}, GroupIterator.class,
                "Getting groups for pattern \"" + pattern + "\"", true);
        this.pattern = pattern;
    }

}
