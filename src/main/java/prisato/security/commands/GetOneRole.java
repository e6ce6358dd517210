/*
 * Loads one role by name within a group. The caller must hold GroupAdministratorPermission on that
 * group, which performSecurityChecks demands; execute then asks the role table for the role by
 * roleName and groupName and returns it as the result.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.GroupAdministratorPermission;
import flux.security.Role;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class GetOneRole extends TransactionalCommand {

    public static final String METHOD_NAME = 
            "flux.SecurityAdministrator.getRole";

    private String roleName;
    private String groupName;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        result = master.getStore().getTableValidator().ROLE_TABLE.getRole(
                master, con, roleName, groupName);
    }

    /**
     * The check uses only groupName, so a role can be read by any administrator of the group that
     * owns it.
     */
    protected void performSecurityChecks() {
        AccessController.checkPermission(new
                GroupAdministratorPermission(groupName));
    }

    public GetOneRole(Master master, String roleName, String groupName) {
        // Only roleName is recorded as the String parameter; groupName is held in a field for the
        // permission check and the lookup.
        super(master, METHOD_NAME, new Class[] {String.class},
                new Object[] {roleName}, Role.class,
                SecurityMessages.getOneRoleNdc(roleName));
        this.roleName = roleName;
        this.groupName = groupName;
    }

}
