/*
 * Acquires the edit lock (type 1) on a role for a user within a group. The role must exist, and
 * the user may not already hold another user or role lock. A free role is simply locked. If the
 * role is already locked, an administrator holder keeps the lock; a non-administrator holder loses
 * it only when the caller has AdministratorPermission, and then the old lock is removed and a new
 * one written.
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

public class LockRole extends TransactionalCommand {

    private String aspiringLockHolder;
    private String holdeeId;
    private String groupName;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        // The role's primary key is needed later to remove an existing lock, and a null key means
        // the role does not exist in this group.
        Long rolePk = master.getStore().getTableValidator().ROLE_TABLE.getRolePk(con, master,
                holdeeId, groupName);
        if (rolePk == null) {
            throw new EngineException(ErrorMessages.makeRoleDoesNotExist(holdeeId));
        }
        
        // A user may hold only one user or role lock at a time, so this is checked before the
        // current holder is examined.
        if (master.getStore().getTableValidator().LOCK_TABLE.hasAnotherLock(con, aspiringLockHolder, holdeeId,
                groupName, 1, master)) {
            throw new EngineException(ErrorMessages
                    .makeTryingToAcquireSecondUserOrRoleLock());
        } 
        else {
            String existingLockHolder = master.getStore().getTableValidator().LOCK_TABLE.getLockHolder(con,
                   holdeeId, groupName, 1, master);
            if (existingLockHolder != null) {
                User existingLockHolderUser = master.getStore().getTableValidator().USER_TABLE.getUser(
                        master, con, existingLockHolder, log);
                // An administrator's lock is never taken over here, whoever the caller is.
                if (Util.hasAdminPermissions(con, existingLockHolderUser,
                        master)) {
                    throw new EngineException(ErrorMessages
                            .makeRoleLockedByAnotherUser(holdeeId,
                            existingLockHolder));
                }
                //the current lockholder is a non-admin and that means the
                //aspiring lock holder can possibly be an admin
                try {
                    // If non-admin A holds role R and admin B asks, this passes, A's lock is
                    // removed by rolePk and B's is written; if B is not an admin, the catch
                    // reports R as locked by A.
                    AccessController
                            .checkPermission(new AdministratorPermission());
                    //if it reached this point, the user must be an admin 
                    master.getStore().getTableValidator().LOCK_TABLE.unlockUserOrRole(con, rolePk);
                    // The old lock is removed first so that the lock written here replaces it.
                    master.getStore().getTableValidator().LOCK_TABLE.lock(con, aspiringLockHolder, holdeeId,
                            groupName, 1, master);
                } 
                catch (AccessControlException e) {
                    // The permission failure is turned into the same locked-by-another-user error
                    // an administrator holder would cause.
                    throw new EngineException(ErrorMessages
                            .makeRoleLockedByAnotherUser(holdeeId, 
                            existingLockHolder));
                }
            } 
            else {
                //the role is not locked
                master.getStore().getTableValidator().LOCK_TABLE.lock(con, aspiringLockHolder, holdeeId, 
                        groupName, 1, master);
            }
        }       
    }

    /**
     * Runs ahead of execute and requires administrator rights on the role's group, so every path
     * in execute starts from a group administrator.
     */
    protected void performSecurityChecks() {
        AccessController.checkPermission(new
                GroupAdministratorPermission(groupName));
    }

    public LockRole(Master master, String methodName, String username,
            String name, String groupName) {
        // Only the role name is recorded as the String parameter; the requesting user and the
        // group are kept in fields.
        super(master, methodName, new Class[] {String.class},
                new Object[] {name}, boolean.class,
                SecurityMessages.lockNdc(username, name, 1));
        aspiringLockHolder = username;
        holdeeId = name;
        this.groupName = groupName;
    }

}
