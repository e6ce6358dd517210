/*
 * Renames a role within one group inside a transaction. It first confirms that the old role exists
 * in the group and that the new name is free. Then it checks the caller's access, and only after
 * that queues participant and role-table changes into one DatabaseScript. The result is true only
 * when that script's execute call returns 1.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.AdministratorPermission;
import flux.security.GroupAdministratorPermission;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.RoleTable;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class RenameRole extends TransactionalCommand {
	private static final String METHOD_NAME = "flux.SecurityAdministrator.renameRole";

	private String groupname;
	private String oldName;
	private String newName;

	protected void execute(Connection con, Logger log) 
		throws SQLException, EngineException
	{
		RoleTable roleTable = master.getStore().getTableValidator()
			.ROLE_TABLE;

		if (!roleTable.exists(con, master, oldName, groupname)) {
			throw new EngineException(ErrorMessages.makeSourceDoesNotExist("role", oldName));
		}

		if (roleTable.exists(con, master, newName, groupname)) {
			throw new EngineException(ErrorMessages.makeTargetAlreadyExists("role", newName));
		}

		// A role holding the administrator permission may only be renamed by a caller with the
		// full administrator permission; any other role needs group administrator rights for its
		// own group. checkPermission throws when access is denied, which stops the command before
		// any script is built.
		if (master.getStore().getTableValidator().PERM_TABLE.getRolePermissions(
			con, master, oldName, groupname).contains(new AdministratorPermission())) {
			AccessController.checkPermission(new AdministratorPermission());
		} else {
			AccessController.checkPermission(new GroupAdministratorPermission(groupname));
		}
		
	       	DatabaseScript script = new DatabaseScript(); 

		// Participants are changed under the group's namespace, built as slash, group name, slash,
		// so group sales gives /sales/.
		master.getStore().changeParticipants(script, con, 
			new StringBuffer().append("/").append(groupname).append("/").toString(), 
			oldName, newName);

		roleTable.renameRole(script, con, master, oldName, newName, 
			groupname);

		result = new Boolean(script.execute(con) == 1);					
	}

	public RenameRole(Master master, String oldName, String newName, 
		String groupname)
	{

        	super(master, METHOD_NAME, 
			new Class[] {String.class, String.class, String.class},
			new Object[] {oldName, newName, groupname}, boolean.class, 
			new StringBuffer().append("Renaming role \"")
				.append(oldName).append("\" of group \"")
				.append(groupname).append("\" to \"")
				.append(newName).append("\"").toString());

		this.oldName = oldName;
		this.newName = newName;
		this.groupname = groupname;
	}
}
