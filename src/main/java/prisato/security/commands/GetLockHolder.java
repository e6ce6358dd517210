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

/**
 * Returns the name of the user holding the lock on a user, role or group, or null when it is not
 * locked; type 0 is a user, 1 a role and 2 a group, as in CheckLock.
 */
public class GetLockHolder extends TransactionalCommand {

    private String id;
    private String groupName;
    private int type;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        // For a user, the groupName passed in is replaced by the group found from its username.
        if (type == 0) {
            //usernames span groups so groupName must be found from the username
            groupName = master.getStore().getTableValidator().USER_TABLE.getGroupName(
                    master, con, id);
        }
        // As in CheckLock: a group needs full administrator rights, the others admin rights on
        // their group.
        if (type == 2) {
            // Any type other than 2 is checked against groupName, including values outside 0 to 2.
            AccessController.checkPermission(new AdministratorPermission());
        } else {
            AccessController.checkPermission(new
                    GroupAdministratorPermission(groupName));
        }
        result = master.getStore().getTableValidator().LOCK_TABLE.getLockHolder(con, id, groupName, type,
                master);
    }

    /**
     * The checks are made in execute, where a user's group is known.
     */
    protected void performSecurityChecks() {
    }

    public GetLockHolder(Master master, String methodName, String id,
            String groupName, int type) {
        // The argument arrays hold the id alone; groupName and type are kept only in the fields.
        super(master, methodName, new Class[] {String.class}, new Object[]{id},
                String.class, SecurityMessages.getLockHolderNdc(id, type));
        this.id = id;
        this.type = type;
        this.groupName = groupName;
    }
}
