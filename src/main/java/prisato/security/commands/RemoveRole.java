/*
 * Removes a role from a group. It refuses up front if the role is used as a supervisor. It then
 * tries AdministratorPermission, and if that is denied it looks at the role's stored permissions.
 * A role holding AdministratorPermission still requires that permission, while any other role
 * needs group administrator rights for its group. A successful removal stores the table's Boolean
 * result and drops the role's policy cache entry locally and on other nodes.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.AdministratorPermission;
import flux.security.GroupAdministratorPermission;
import flux.security.Role;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;
import prisato.net.NetworkPublisher;
import prisato.security.FluxPolicy;
import prisato.security.RoleImpl;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Policy;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Removes a role.
 * 
 */
public class RemoveRole extends TransactionalCommand
{
	private static String METHOD_NAME = "flux.SecurityAdministrator.removeRoles";
	
    private String roleName;
    private String groupName;
    private NetworkPublisher net;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException
    {
        // The supervisor check runs before any permission check, so even an administrator cannot
        // remove a role that is in use as a supervisor.
        if(isSupervisor(con))
    		throw new EngineException(ErrorMessages.makeCannotRemoveSupervisorError(roleName, true));
        
        try
        {
            AccessController.checkPermission(new AdministratorPermission());
            removeRole(con);
        } catch(AccessControlException e)
        {
            // In this branch, checking AdministratorPermission again throws the same kind of
            // exception out of execute, so a role holding that permission is never removed by a
            // non-administrator.
            if(master.getStore().getTableValidator().PERM_TABLE.getRolePermissions(con, master, roleName, groupName).contains(new AdministratorPermission()))
            {
                AccessController.checkPermission(new AdministratorPermission());
            } else
            {
                AccessController.checkPermission(new GroupAdministratorPermission(groupName));
                removeRole(con);    
            }
        }        
    }

    private final void removeRole(Connection con) throws EngineException, SQLException
    {
        result = new Boolean(master.getStore().getTableValidator().ROLE_TABLE.remove(con, roleName, groupName, master));
        
        // A fresh RoleImpl with only a name and group serves as the key for removing the cache
        // entry, since the role itself is never loaded.
        Role role = new RoleImpl();
        role.setName(roleName);
        role.setGroup(groupName);
        
        ((FluxPolicy)Policy.getPolicy()).removeCacheEntry(role);
        net.publishSecurityPolicyCacheForRoleMessage(role);
    }

    private final boolean isSupervisor(Connection con) throws SQLException
    {
        return master.getStore().isSupervisor(con, roleName, groupName, true);
    }

    /**
     * Only the role name is registered as the command's argument; groupName is kept in its own
     * field for the table calls.
     */
    public RemoveRole(Master master, String rolename, String groupName, NetworkPublisher net)
    {
        super( master,
               METHOD_NAME,
               new Class[] { String.class },
               new Object[] { rolename },
               Void.class,
               SecurityMessages.removeRoleNdc(rolename ));

        this.roleName = rolename;
        this.groupName = groupName;
        this.net = net;
    }
}
