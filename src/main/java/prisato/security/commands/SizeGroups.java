/*
 * Counts the rows of the group table inside a transactional command and returns the count as a
 * Long under the fixed method name declared here; the command takes no arguments.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;

import java.sql.Connection;
import java.sql.SQLException;

public class SizeGroups extends TransactionalCommand {
	private static final String METHOD_NAME = "flux.SecurityAdministrator.sizeGroups";

	protected void execute(Connection con, Logger log)
		throws SQLException, EngineException
	{
		result = new Long(master.getStore()
			.getTableValidator().GROUP_TABLE.size(con));
	}

	public SizeGroups(Master master) {
    		super(master, METHOD_NAME, new Class[0], null, long.class, 
			SecurityMessages.sizeNdc(2), true);
	}
}
