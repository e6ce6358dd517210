/*
 * Acquires the edit lock (type 0) on a user account on behalf of another user. The account's group
 * is looked up first, and a user locking its own account must administer that group. The account
 * must exist and the requester may not already hold another user or role lock. A free account is
 * locked; an account the requester already holds is left as it is; an account held by someone else
 * is taken over only when that holder is not an administrator and the requester has
 * AdministratorPermission.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.AdministratorPermission;
import flux.security.GroupAdministratorPermission;
import flux.security.User;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;
import prisato.security.Util;

import java.security.AccessControlException;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class LockUser extends TransactionalCommand {

    private String aspiringLockHolder;
    private String holdeeId;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        // Lock lookups and the permission check are scoped by the account's own group, since no
        // group is passed to this command.
        String groupName = master.getStore().getTableValidator().USER_TABLE.getGroupName(
                master, con, holdeeId); 
        //a user locking its own account must be an administrator of its group;
        //otherwise an access control exception is thrown
        if (holdeeId.equalsIgnoreCase(aspiringLockHolder)) {
            // The comparison ignores case, so Bob locking BOB counts as locking its own account.
            AccessController.checkPermission(new GroupAdministratorPermission(groupName));
        }
        
        // The primary key is needed later to remove a lock held by someone else, and null means
        // the account does not exist.
        Long userPk = master.getStore().getTableValidator().USER_TABLE.getUserPk(con, holdeeId);
        if (userPk == null) {
            throw new EngineException(ErrorMessages.makeUserDoesNotExist(holdeeId));
        }
        
        // A user may hold only one user or role lock, so this is checked before the current holder
        // is examined.
        if (master.getStore().getTableValidator().LOCK_TABLE.hasAnotherLock(con, aspiringLockHolder, holdeeId,
                groupName, 0, master)) {
            throw new EngineException(ErrorMessages
                    .makeTryingToAcquireSecondUserOrRoleLock());
        } 
        else {
            String existingLockHolder = master.getStore().getTableValidator().LOCK_TABLE.getLockHolder(con,
                   holdeeId, groupName, 0, master);
            // When the requester already holds this lock (case ignored), neither branch inside
            // runs and the lock stays unchanged.
            if (existingLockHolder != null) {
                //locked by someone other than the aspiring lock holder
                if (!existingLockHolder.equalsIgnoreCase(aspiringLockHolder)) {
                    User existingLockHolderUser = master.getStore().getTableValidator().USER_TABLE.getUser(
                            master, con, existingLockHolder, log);
                    // An administrator's lock is never taken over here.
                    if (Util.hasAdminPermissions(con, existingLockHolderUser,
                            master)) {
                        throw new EngineException(ErrorMessages
                                .makeUserLockedByAnotherUser(holdeeId,
                                existingLockHolder));
                    }
                    //the current lockholder is a non-admin and that means the
                    // aspiring lock holder can possibly be an admin
                    try {
                        // If non-admin A holds the lock and admin B asks, this passes, A's lock is
                        // removed by userPk and B's is written; otherwise the catch reports the
                        // account as locked by A.
                        AccessController.checkPermission(new
                                AdministratorPermission());
                        //if it reached this point, the user must be an admin 
                        master.getStore().getTableValidator().LOCK_TABLE.unlockUserOrRole(con, userPk);
                        master.getStore().getTableValidator().LOCK_TABLE.lock(con, aspiringLockHolder, holdeeId,
                                groupName, 0, master);
                    } 
                    catch (AccessControlException e) {
                        // A failed permission check gives the same error as an administrator
                        // holder, naming the current holder.
                        throw new EngineException(ErrorMessages
                                .makeUserLockedByAnotherUser(holdeeId, 
                                existingLockHolder));
                    }
                }
            } 
            else {
                //the user is not locked
                master.getStore().getTableValidator().LOCK_TABLE.lock(con, aspiringLockHolder, holdeeId, 
                        groupName, 0, master);
            }
        }       
    }

    public LockUser(Master master, String methodName, String username,
            String name) {
        // Only the account name is recorded as the String parameter; the requesting user is kept
        // in a field for execute.
        super(master, methodName, new Class[] {String.class},
                new Object[] {name}, boolean.class,
                SecurityMessages.lockNdc(username, name, 0));
        aspiringLockHolder = username;
        holdeeId = name;
    }

}
