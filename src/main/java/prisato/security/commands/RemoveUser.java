/*
 * Removes a user by username. It refuses up front if the user is a supervisor. It then tries
 * AdministratorPermission, and if that is denied it loads the user: administrators can only be
 * removed with that permission, and other users need group administrator rights for their group. A
 * username with no stored user gives a false result without any removal. A successful removal
 * stores the table's Boolean result and drops the user's policy cache entry locally and on other
 * nodes.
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
import prisato.net.NetworkPublisher;
import prisato.security.FluxPolicy;
import prisato.security.Util;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Policy;
import java.sql.Connection;
import java.sql.SQLException;

public class RemoveUser extends TransactionalCommand
{
	private static final String METHOD_NAME = "flux.SecurityAdministrator.removeUser";
    private String username;
    private NetworkPublisher net;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {
        // The supervisor check runs before any access check, so even an administrator cannot
        // remove a user who supervises others.
        if(isSupervisor(con))
            throw new EngineException(ErrorMessages.makeCannotRemoveSupervisorError(username, false));
        
    	try
    	{
    		AccessController.checkPermission(new AdministratorPermission());
    		removeUser(con);
    	} catch(AccessControlException e)
    	{
	    	// The user is loaded only on the fallback path, to find their group and whether they
	    	// are an administrator; the system logger is used for this lookup.
	    	User userToBeRemoved =  master.getStore().getTableValidator().USER_TABLE.getUser(master, con, username, master.getSystemLogger());
	    	
	    	if(userToBeRemoved != null)
	    	{
		    	if(Util.hasAdminPermissions(con, userToBeRemoved, master))
		    	{
		    		// For an administrator user, this second check throws again out of execute, so
		    		// only full administrators can remove them.
		    		AccessController.checkPermission(new AdministratorPermission());
		    	} else
		    	{
		    		//Check if user belongs to the same group
		    		AccessController.checkPermission(new GroupAdministratorPermission(userToBeRemoved.getGroup()));
		    		removeUser(con);
		    	}
	    	} else
	    	{
                // An unknown username gives a false result instead of an exception.
                result = new Boolean(false);
	    	}
    	}
    }

    private final void removeUser(Connection con) throws SQLException
    {
    	// The table's Boolean outcome becomes the result, and the cache entry is then dropped
    	// locally and announced to other nodes.
    	result = new Boolean(master.getStore().getTableValidator().USER_TABLE.remove(con, username, master));
    	
    	((FluxPolicy)Policy.getPolicy()).removeCacheEntry(username);
        net.publishSecurityPolicyCacheForUserMessage(username);
    }
    
    
    private final boolean isSupervisor(Connection con) throws SQLException
    {
    	return master.getStore().isSupervisor(con, username);
    }



    public RemoveUser(Master master, String username, NetworkPublisher net)
    {
        super( master,
               METHOD_NAME,
               new Class[] { String.class },
               new Object[] { username },
               Void.class,
               SecurityMessages.removeUserNdc(username ));

        this.username = username;
        this.net = net;
    }
}
