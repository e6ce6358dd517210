/*
 * Releases a lock held by the named user, for the lock type given at construction, inside a
 * transactional command that returns nothing.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;

import java.sql.Connection;
import java.sql.SQLException;

public class UnLock extends TransactionalCommand {
	private String username;
	private int type;

	protected void execute(Connection con, Logger log) 
		throws SQLException, EngineException
	{
		// The lock table's unlock must report exactly one lock; any other count is reported as no
		// lock held, with the message for the matching type. A type outside 0 to 2 whose unlock
		// fails throws nothing, and the command returns normally.
		if (master.getStore().getTableValidator().LOCK_TABLE.unlock(con, username, 
			type, master) != 1)
		{
		
			// 0 = user, 1 = role, 2 = group
			if (type == 0) {
				throw new EngineException(
					ErrorMessages.makeNoUserLockHeld());
			} else if (type == 1) {
				throw new EngineException(
					ErrorMessages.makeNoRoleLockHeld());
			} else if (type == 2) {
				throw new EngineException(
					ErrorMessages.makeNoGroupLockHeld());
			}
		}

		return;
	}

        public UnLock(Master master, String methodName, String username, 
		int type)
        {
                super(master, methodName, new Class[]{}, null, Void.class,
			SecurityMessages.unlockNdc(username, type));

		this.username = username;
		this.type = type;
        }
}
