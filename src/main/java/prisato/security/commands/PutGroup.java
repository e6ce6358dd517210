/*
 * Creates a group, or updates the expiration of a group that already exists, matching by the
 * Group's name. A new group gets its primary key from master.getNextPk, while an existing one is
 * found by name and only its expiration is rewritten.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.Group;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.store.sql.GroupTable;

import java.sql.Connection;
import java.sql.SQLException;

public class PutGroup extends TransactionalCommand {

    /**
     * This field is static but not final, so assigning it would change the method name for every
     * later PutGroup.
     */
    private static String METHOD_NAME = "flux.SecurityAdministrator.putGroup";

    private Group group;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        GroupTable groupTable = master.getStore().getTableValidator().GROUP_TABLE;
        // Existence is tested by name, so putting a group whose name is already stored never
        // creates a second row.
        if (!groupTable.exists(con, group.getName())) {
            groupTable.putGroup(con, master.getNextPk(), group.getName(), group.getExpiration());
        }
        else {
            // Only the expiration is updated for an existing group; no other field of the Group is
            // written.
            groupTable.setExpiration(con, groupTable.getPk(con, group.getName()),
                    group.getExpiration());
        }
    }

    public PutGroup(Master master, Group group) {
        super(master, METHOD_NAME, new Class[] {Group.class}, new Object[] {group},
                Void.class, "Putting group " + group.getName(), true);
        this.group = group;
    }

}
