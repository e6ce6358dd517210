/*
 * Releases the user lock held on another user's account, after checking that the caller
 * administers that user's group. The lock holder decides what happens next. The caller's own lock
 * is released directly, and a holder with administrator rights is never preempted. A group
 * administrator holder can be preempted only by a caller with the full administrator permission,
 * and any other holder's lock is released.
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

public class UnLockAnotherUser extends TransactionalCommand {

	private static String METHOD_NAME = 
		"flux.SecurityAdministrator.unlockUser";
	private String username;

	protected void execute(Connection con, Logger log) 
		throws SQLException, EngineException
	{
		String groupName = master.getStore()
			.getTableValidator().
			USER_TABLE.getGroupName(master, con, username);
		
		// Group administrator rights over the target user's group are required before any lock is
		// looked up; checkPermission throws when they are missing.
		AccessController.checkPermission(
			new GroupAdministratorPermission(groupName));

		// lock type 0 is a user lock
		String lockHolder = master.getStore().getTableValidator()
			.LOCK_TABLE.getLockHolder(con, username, null, 
			0, master);

		// A null holder means no user lock exists on this account, so there is nothing to release.
		if (lockHolder == null) {
			throw new EngineException(ErrorMessages.makeNoUserLockHeld());
		}

		// The holder name is compared case-insensitively with the caller's user name, which comes
		// from the subject manager.
		if (lockHolder.equalsIgnoreCase(master.getEngine()
			.getSubjectManager().getUsername()))
		{
			master.getStore().getTableValidator().LOCK_TABLE.
				unlockAnotherUser(con, username, master);
			return;
		}

		
		User lockHolderUser = master.getStore().getTableValidator().USER_TABLE.getUser(
			master, con, lockHolder, log);

		if (Util.hasAdminPermissions(con, lockHolderUser, master)) {
			throw new EngineException(
				ErrorMessages.makeCannotPreemptAnotherAdmin(
				username, lockHolder));
		} else if (Util.hasGroupAdminPermissions(con, lockHolderUser, 
			master))
		{
			// A denial from checkPermission is turned into the same cannot-preempt engine error
			// used for administrator holders.
			try {
				AccessController.checkPermission(
					new AdministratorPermission());
				master.getStore()
					.getTableValidator()
					.LOCK_TABLE.unlockAnotherUser(con, username, master);
			} catch (AccessControlException e) {
				throw new EngineException(
					ErrorMessages.makeCannotPreemptAnotherAdmin(
						username, lockHolder));
			}
		} else {
			master.getStore()
				.getTableValidator()
				.LOCK_TABLE.unlockAnotherUser(con, username, master);
			return;
		}
	}

	public UnLockAnotherUser(Master master, String username) {
		super(master, METHOD_NAME, new Class[] {String.class}, 
			new Object[] {username}, 
			Void.class, SecurityMessages.unlockAnotherUserNdc(username));

		this.username = username;
	}	

}
