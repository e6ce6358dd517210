package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Locks a group for editing.
 *
 *@see flux.security.SecurityAdministrator#lockGroup
 */
public class LockGroup extends TransactionalCommand {

    private static final String METHOD_NAME = 
            "flux.security.SecurityAdministrator.lockGroup";
 
    private String holderName;
    private String groupname;

    /**
     * Takes a group lock (type 2), where both the holdee id and the group name are the group name.
     */
    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        //get the lock owner
        String lockHolder = master.getStore().getTableValidator().LOCK_TABLE.getLockHolder(con,
                groupname, groupname, 2, master);
        //determine if anyone currently possesses a group lock
        if(lockHolder != null) {
            //another user currently has the lock
            if (!lockHolder.equalsIgnoreCase(holderName)) {
                // Holder names are compared ignoring case, so "Admin" and "admin" count as the
                // same holder.
                throw new EngineException(ErrorMessages
                        .makeGroupLockedByAnotherUser(groupname, lockHolder));    
            } 
            //otherwise this user already holds the lock and nothing is done
        } 
        else {
            //the user is trying to lock the group; but first it is necessary to
            //make sure that it does not already hold some other lock
            if (master.getStore().getTableValidator().LOCK_TABLE.hasAnotherLock(con, 
                    holderName, groupname, groupname, 2,
                    master)) {
                // A holder may own only one group lock at a time; this check runs before the lock
                // row is written.
                throw new EngineException(ErrorMessages
                        .makeTryingToAcquireSecondGroupLock());
            }
            //if reached this point, the user can acquire the lock
            master.getStore().getTableValidator().LOCK_TABLE.lock(con, holderName, groupname, groupname,
                2, master);
        }
    }

    public LockGroup(Master master, String holderName, String groupname) {
        super(master, METHOD_NAME, new Class[] {String.class},
                new String[] {groupname}, Void.class,
                SecurityMessages.lockNdc(holderName, groupname,
                2), true);
        this.holderName = holderName;
        this.groupname = groupname;
    }

}
