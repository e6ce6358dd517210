/*
 * Creates a role or replaces the permission set of an existing role, as one transactional engine
 * command. When security checks are enabled, execute first checks the caller's access. It then
 * verifies that the permissions suit the role's group and rejects a name already used by a user in
 * that group. Next it branches on whether the role row exists. For an existing role, it refuses if
 * another user holds the role lock, then deletes and re-inserts the role's permission rows through
 * one DatabaseScript, releases the caller's lock, and drops the role's policy cache entry locally
 * and on other nodes. For a new role, it queues the role row and its permission rows in one script
 * and runs it.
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
import prisato.store.sql.DatabaseScript;
import prisato.util.ArgVerifier;

import java.security.AccessController;
import java.security.Permission;
import java.security.Policy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * Adds a new role or edits an existing one.
 *  
 */

public class PutRole extends TransactionalCommand
{
    public static final String METHOD_NAME =
        "flux.security.SecurityAdministrator.putRole";

    /**
     * The caller's role; its name and group key every table lookup, and its permission set
     * replaces whatever is stored.
     */
    private Role role;
    private NetworkPublisher net;
    /**
     * Starts false and becomes true only through performSecurityChecks; while false, execute skips
     * both AccessController checks.
     */
    private boolean performSecurityCheck;
    
    
    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {

        if(performSecurityCheck)
        {
            // A role that carries AdministratorPermission can only be written by a full
            // administrator; any other role, including one whose permission set is null, needs
            // group administrator rights for the role's group.
            if(role.getPermissions() != null &&
               role.getPermissions().contains(new AdministratorPermission()))
            {
                AccessController.checkPermission(new AdministratorPermission());
            } else
            {
                AccessController.checkPermission(new GroupAdministratorPermission(role.getGroup()));
            }
        }
        
                
	    ArgVerifier.verifyGroupPermission(role.getGroup(), role.getPermissions());
	    
        // Role and user names share one namespace within a group, so a matching user name aborts
        // with an EngineException before anything is queued or written.
        checkIfUserHasSameName(con);
        
        if (master.getStore().getTableValidator().ROLE_TABLE.exists(
            con,
            master,
            role.getName(),
            role.getGroup()))
        {
            String loggedInUser = master.getEngine().getSubjectManager().getUsername();
            // type 1 denotes a role
            String lockHolder = master.getStore().getTableValidator().LOCK_TABLE.getLockHolder(con, role.getName(), role.getGroup(), 1, master);
            
            // The lock holder is compared ignoring case; no lock (null), or a lock held by the
            // caller, lets the edit go on.
            if(lockHolder != null && !lockHolder.equalsIgnoreCase(loggedInUser))
	            throw new EngineException(ErrorMessages.makeRoleLockedByAnotherUser(role.getName() , lockHolder));
	        
            // Deletes and inserts are only queued in the script; nothing reaches the database
            // until script.execute runs them together.
            DatabaseScript script = new DatabaseScript();
            
            RoleImpl roleInDb = (RoleImpl) master.getStore().getTableValidator().ROLE_TABLE.getRole(master, con, role.getName(), role.getGroup());
            // All stored permission rows are removed first, so the update is a full replacement
            // rather than a merge; a permission dropped from the new set is gone afterwards.
            master.getStore().getTableValidator().PERM_TABLE.remove(script, roleInDb.pk, Master.getTypeAsBoolean(1));
            
            SortedSet newPermissions = role.getPermissions();
            
            if(newPermissions != null)
            {
                Iterator iterator = newPermissions.iterator();
                
                while(iterator.hasNext())
                {
                    Permission permission = (Permission) iterator.next();
                    // Each non-null permission gets its own primary key from master.getNextPk, and
                    // null entries are skipped.
                    if(permission != null) //getpermissions can contain a null
                    master.getStore().getTableValidator().PERM_TABLE.addPermission(master, script, master.getNextPk(), roleInDb.pk, Master.getTypeAsBoolean(1), permission);                    
                }
            }
            
            script.execute(con);
        	// The unlock runs only after the script succeeds; if script.execute throws, the lock
        	// stays as it was.
        	master.getStore().getTableValidator().LOCK_TABLE.unlock(con, loggedInUser, 1, master);

        	((FluxPolicy)Policy.getPolicy()).removeCacheEntry(role);
    	    // Other nodes are told to drop their cached entry for this role, matching the local
    	    // cache removal on the line above.
    	    net.publishSecurityPolicyCacheForRoleMessage(role);
        } else
        {
            DatabaseScript script = new DatabaseScript();
            
	        // The key is taken before the role row is queued, so the permission rows below can
	        // refer to it.
	        long rolePk = master.getNextPk();
	        
	        master.getStore().getTableValidator().ROLE_TABLE.addRole(script, con, master, rolePk, role.getName(), role.getGroup());
	        
	        SortedSet permissions = role.getPermissions();
	        
	        if(permissions != null)
	        {
		        Iterator iterator = permissions.iterator();
		        
		        while(iterator.hasNext())
		        {
		            Permission permission = (Permission) iterator.next();
		            
		            if(permission != null) //getpermissions can contain a null
		            master.getStore().getTableValidator().PERM_TABLE.addPermission(master, script, master.getNextPk(), rolePk, Master.getTypeAsBoolean(1), permission);
		        }
	        }
	        script.execute(con);
        }
    }

    
    /**
     * Throws when a user with the role's name already exists in the role's group; this is checked
     * for both new and existing roles.
     */
    private final void checkIfUserHasSameName(Connection con) throws SQLException, EngineException
    {
	    if(master.getStore().getTableValidator().USER_TABLE.existsInGroup(con, master, role.getName(), role.getGroup()))
	    {
	        throw new EngineException(ErrorMessages.makeRoleCannotBeAdded(role));
	    }
    }
    
    
    
    /**
     * Turns on the access checks at the top of execute; until this is called, execute writes
     * without checking the caller.
     */
    protected void performSecurityChecks()
    {
        performSecurityCheck = true;
    }
    
    
    /**
     * Hands the method name, one Role parameter, a Void result type and a log context built from
     * the role name to the base command; net is used only when an existing role is updated.
     */
    public PutRole(Master master, Role role, NetworkPublisher net)
    {
        super( master, 
               METHOD_NAME,
               new Class[] {  Role.class },
               new Object[] { role } ,
               Void.class,
               SecurityMessages.putRoleNdc(role.getName()));

        
        this.role = role;
        this.net = net;
    }
}
