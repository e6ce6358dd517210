/*
 * Lists the users that belong to one group as a UserIterator, read from the user table with the
 * command's logger. The caller must hold GroupAdministratorPermission on that group, which
 * performSecurityChecks demands before execute reads the table.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.GroupAdministratorPermission;
import flux.security.UserIterator;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class GetUsersByGroup extends TransactionalCommand {

    private static final String METHOD_NAME =
            "flux.SecurityAdministrator.getUsersByRole";

    private String groupName;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        // The logger is passed through so the user table can write to the same log as this
        // command.
        result = master.getStore().getTableValidator().USER_TABLE.getUsers(
                master, con, groupName, log);
    }

    protected void performSecurityChecks() {
        AccessController.checkPermission(new
                GroupAdministratorPermission(groupName));
    }

    public GetUsersByGroup(Master master, String groupName) {
        super(master, METHOD_NAME, new Class[] {String.class},
                new Object[]{groupName}, UserIterator.class,
                SecurityMessages.getUsersByGroupNdc(groupName));
        this.groupName = groupName;
    }

}
