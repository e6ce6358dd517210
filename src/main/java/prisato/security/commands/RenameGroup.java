/*
 * Renames a security group inside one transactional command. It checks that the old name exists
 * and the new one does not, then queues three changes into a single DatabaseScript and runs it on
 * the same connection. The store renames the group's slash-wrapped namespace, the permission table
 * moves the group's permissions, and the group table renames the group row. The result is a
 * Boolean that is true only when the script's execute call returns 1.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.store.sql.DatabaseScript;

import java.sql.Connection;
import java.sql.SQLException;

public class RenameGroup extends TransactionalCommand {
	public static final String METHOD_NAME = "flux.SecurityAdministrator.renameGroup";

	private String oldName;
	private String newName;

	protected void execute(Connection con, Logger log) 
		throws SQLException, EngineException
	{
		// Both existence checks run before any change is queued, so a failed check throws without
		// touching the database.
		if(!master.getStore().getTableValidator()
			.GROUP_TABLE.exists(con, oldName))
		{
			throw new EngineException(
				ErrorMessages.makeSourceDoesNotExist("group", oldName));
		}

		if(master.getStore().getTableValidator()
			.GROUP_TABLE.exists(con, newName))
		{
			throw new EngineException(
				ErrorMessages.makeTargetAlreadyExists("group", newName));
		}

		DatabaseScript script = new DatabaseScript();

		// The namespace form puts slashes around the name, so sales becomes /sales/; the
		// permission and group rows below use the bare names.
		String oldGroupNamespace = changeGroupNameToNamespace(oldName);
		String newGroupNamespace = changeGroupNameToNamespace(newName);

		master.getStore().rename(script, con, oldGroupNamespace, 
			newGroupNamespace);

		master.getStore().getTableValidator()
			.PERM_TABLE.renameGroupPermissions(script, oldName, newName);

		master.getStore().getTableValidator()
			.GROUP_TABLE.rename(script, oldName, newName);

		result = new Boolean(script.execute(con) == 1);					
	}

	/**
	 * Wraps the group name in leading and trailing slashes.
	 */
	private final String changeGroupNameToNamespace(String groupName) {
		// Each slash is added only if missing, so /sales and sales/ both become /sales/, and an
		// already wrapped name is returned unchanged.
		if(!groupName.startsWith("/")) {
			groupName = new StringBuffer().append("/")
				.append(groupName).toString();
		}

		if(!groupName.endsWith("/")) {
			groupName = new StringBuffer().append(groupName)
				.append("/").toString();
		}

		return groupName;
	}

	public RenameGroup(Master master, String oldName, String newName) {
    		super(master, METHOD_NAME, 
			new Class[] {String.class, String.class},
			new Object[] {oldName, newName}, boolean.class, 
			new StringBuffer().append("Renaming group \"")
				.append(oldName).append("\" to \"")
				.append(newName).append("\"").toString(), true);

		this.oldName = oldName;
		this.newName = newName;
	}
}
