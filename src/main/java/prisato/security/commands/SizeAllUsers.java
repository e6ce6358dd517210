/*
 * Counts the rows of the user table inside a transactional command and returns the count as a
 * Long; the caller supplies the method name the command runs under.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;

import java.sql.Connection;
import java.sql.SQLException;

public class SizeAllUsers extends TransactionalCommand {

	protected void execute(Connection con, Logger log) 
		throws SQLException, EngineException
	{
		result = new Long(master.getStore()
			.getTableValidator()
			.USER_TABLE.size(con));
	}

	public SizeAllUsers(Master master, String methodName) {
		super(master, methodName, new Class[0], null, long.class, 
			SecurityMessages.sizeNdc(0), true);
	}
}
