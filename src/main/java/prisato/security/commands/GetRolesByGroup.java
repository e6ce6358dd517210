/*
 * Returns the roles defined in one group as a SortedSet, read from the role table.
 * performSecurityChecks first demands GroupAdministratorPermission on that group, so only the
 * group's administrators can list its roles.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.GroupAdministratorPermission;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.SortedSet;

public class GetRolesByGroup extends TransactionalCommand {

    private static final String METHOD_NAME =
            "flux.SecurityAdministrator.getRoles";

    private String groupName;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        // The role table call takes the connection first and master last, unlike getRole in the
        // single-role command.
        result = master.getStore().getTableValidator().ROLE_TABLE.getRolesByGroup(con,
                groupName, master);
    }

    protected void performSecurityChecks() {
        AccessController.checkPermission(new
                GroupAdministratorPermission(groupName));
    }

    public GetRolesByGroup(Master master, String groupName) {
        super(master, METHOD_NAME, new Class[] {String.class},
                new Object[]{groupName}, SortedSet.class,
                SecurityMessages.getRolesByGroupNdc(groupName));
        this.groupName = groupName;
    }

}
