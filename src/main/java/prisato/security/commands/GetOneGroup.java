package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.Group;
import flux.security.GroupAdministratorPermission;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;
import prisato.security.GroupImpl;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Fetches one group, its name and expiration, or null for an unknown group. The caller needs
 * admin rights on the group.
 */
public class GetOneGroup extends TransactionalCommand {

    public static final String METHOD_NAME =
            "flux.SecurityAdministrator.getGroup";

    private String groupName;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        // An unknown group name gives no pk, and null is returned without reading further.
        Long pk = master.getStore().getTableValidator().GROUP_TABLE.getPk(con, groupName);
        if (pk == null) {
            result = null;
            return;
        }
        // Only name and expiration are filled in. The name is read from the table, not taken from
        // the argument.
        Group group = new GroupImpl();
        group.setName(master.getStore().getTableValidator().GROUP_TABLE.getName(con, pk.longValue()));
        group.setExpiration(master.getStore().getTableValidator().GROUP_TABLE.getExpiration(con, pk.longValue()));
        result = group;
    }

    protected void performSecurityChecks() {
        // The check uses the requested name, so it applies whether or not the group exists.
        AccessController.checkPermission(new GroupAdministratorPermission(groupName));
    }

    public GetOneGroup(Master master, String groupName) {
        super(master, METHOD_NAME, new Class[] {String.class},
                new Object[] {groupName}, Group.class,
                SecurityMessages.getOneGroupNdc(groupName));
        this.groupName = groupName;
    }
}
