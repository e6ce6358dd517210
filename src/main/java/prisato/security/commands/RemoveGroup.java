/*
 * Deletes a group through the group table and stores the outcome as a Boolean result. It then
 * refreshes the whole security policy and tells other nodes to invalidate all of their cached
 * policy entries.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.net.NetworkPublisher;

import java.security.Policy;
import java.sql.Connection;
import java.sql.SQLException;

public class RemoveGroup extends TransactionalCommand
{
    private String groupname;
    private NetworkPublisher net;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        // The Boolean from the group table becomes the command result, matching the Boolean.class
        // result type given to the base command.
        result =
            new Boolean(master.getStore().getTableValidator().GROUP_TABLE.remove(con, master, groupname));
        
        // A group removal is not tied to a single cache key, so the whole policy is refreshed
        // instead of one entry being removed.
        Policy.getPolicy().refresh();
        net.publishSecurityPolicyCacheInvalidate();
    }
    
    public RemoveGroup(Master master, String groupname, NetworkPublisher net)
    {
	    super( master,
	           "flux.SecurityAdministrator.removeGroup",
	           new Class[] {String.class},
	           new Object[] { groupname },
	           Boolean.class,
	           "Remove group \"" + groupname + "\"",
	           true);

	    this.groupname = groupname;
	    this.net = net;
    }
}
