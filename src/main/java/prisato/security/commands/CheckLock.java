/*
 * Reports whether an item currently holds a lock of the given type, after making sure the caller
 * may administer it. For type 0, the value the user-locking command uses, the group is first
 * resolved from the user id and replaces any group name given to the constructor. Type 2 requires
 * AdministratorPermission, and every other type requires GroupAdministratorPermission on the
 * group. The lock table's answer is boxed into the command result.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.AdministratorPermission;
import flux.security.GroupAdministratorPermission;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class CheckLock extends TransactionalCommand {

    private String id;
    private String groupName;
    private int type;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        //make sure the user has admin privileges on the group it is accessing
        if (type == 0) {
            //usernames span groups so groupName must be found from the username
            groupName = master.getStore().getTableValidator().USER_TABLE.getGroupName(
                    master, con, id);
        }
        if (type == 2) {
            AccessController.checkPermission(new AdministratorPermission());
        } else {
            AccessController.checkPermission(new
                    GroupAdministratorPermission(groupName));
        }

        // The lock table receives the group name as it stands after the type 0 lookup, so a user
        // check is scoped to the user's own group.
        Boolean isLocked = new Boolean(master.getStore().getTableValidator().LOCK_TABLE.isLocked(con, id, groupName, type,
                master));
        result = isLocked;
    }

    public CheckLock(Master master, String methodName, String id,
            String groupName, int type) {
        // Only id is recorded as the single String parameter; groupName and type travel in fields
        // for execute to use.
        super(master, methodName, new Class[] {String.class}, new Object[]{id},
                Boolean.class, SecurityMessages.checkLockNdc(id, type));
        this.id = id;
        this.type = type;
        this.groupName = groupName;
    }

}
