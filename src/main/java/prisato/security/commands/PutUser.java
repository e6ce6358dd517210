/*
 * Creates a user or updates an existing one, as one transactional engine command. execute verifies
 * that the permissions suit the group, then branches on whether the username exists. A new user
 * goes through addUser, after a check that no role in the group has the same name. addUser queues
 * the user row, role memberships, permissions and supervisors in one DatabaseScript and runs it.
 * editUser loads the stored user, refuses a change of group, checks access, and respects the user
 * lock. It then updates the row, applies role differences, replaces permissions and supervisors,
 * and releases the caller's lock. After an edit, execute drops the user's policy cache entry
 * locally and on other nodes.
 */
package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.AdministratorPermission;
import flux.security.GroupAdministratorPermission;
import flux.security.Role;
import flux.security.User;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;
import prisato.net.NetworkPublisher;
import prisato.security.FluxPolicy;
import prisato.security.RoleImpl;
import prisato.security.UserImpl;
import prisato.security.Util;
import prisato.store.sql.DatabaseScript;
import prisato.util.ArgVerifier;

import java.security.AccessController;
import java.security.Permission;
import java.security.Policy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Adds a new user or edits an existing one.
 * 
 *  
 */


public class PutUser extends TransactionalCommand
{
    private static final String METHOD_NAME =
        "flux.SecurityAdministrator.putUser";

    private User user;
    private NetworkPublisher net;
    /**
     * Read only by addUser; editUser performs its access checks whatever this holds.
     */
    private boolean performSecurityCheck;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException
    {

		ArgVerifier.verifyGroupPermission(user.getGroup(), user.getPermissions());
    
	    // Existence is looked up by username alone, not by group, so a name that exists in any
	    // group is treated as an edit.
	    if (isUserPresent(con, user.getUsername()))
	    {
	        editUser(con, log);
	    ((FluxPolicy)Policy.getPolicy()).removeCacheEntry(user.getUsername());
        // Other nodes are told to drop their cached entry for this user; this happens only on the
        // edit branch, after editUser has finished.
        net.publishSecurityPolicyCacheForUserMessage(user.getUsername());
	    } else
	    {
	        // Users and roles share one namespace within a group, so a role with the new user's
	        // name stops the insert before any access check or write.
	        checkIfRoleExistsInUsersGroup(con);
	        	
	        addUser(con, log);
	    }
	}

    private final void checkIfRoleExistsInUsersGroup(Connection con) throws SQLException, EngineException
    {
    	// The username is looked up as a role name in the user's group; a match raises an
    	// EngineException.
    	if(master.getStore().getTableValidator().ROLE_TABLE.exists(con, master, user.getUsername(), user.getGroup()))
	    {
	        throw new EngineException(ErrorMessages.makeUserCannnotBeAdded(user));
	    }
    }
    
    protected void performSecurityChecks()
    {
        performSecurityCheck = true;
    }

    /*
     * This code has to *ADD* the user to the database.
     */

    private final void addUser(Connection con, Logger log) throws SQLException, EngineException
    {
        // Whether the user counts as an administrator is decided by Util.hasAdminPermissions on
        // the incoming user; such users need AdministratorPermission, and all others need group
        // administrator rights for the user's group.
        if(performSecurityCheck)
        {
        	//Check if user is admin
            if(Util.hasAdminPermissions(con, user, master))
            {
                AccessController.checkPermission(new AdministratorPermission());
            } else
            {
                AccessController.checkPermission(new GroupAdministratorPermission(user.getGroup()));
            }
        }
	    
        DatabaseScript script = new DatabaseScript();

        // The user's key is taken first, so the role, permission and supervisor rows queued below
        // can refer to it.
        long userPk = master.getNextPk();

        master.getStore().getTableValidator().USER_TABLE.addUser(
            script,
            con,
            master,            
            userPk,
            user,
            log);
        
        //Add roles
       SortedSet roles = user.getRoles();
       
       if(roles != null)
       {
	       for (Iterator iterator = roles.iterator(); iterator.hasNext();)
	        {
	            String roleName = (String) iterator.next();
	
	            // Role names are resolved within the user's group; an unknown name aborts the
	            // whole command before script.execute, so no row is written.
	            Role role = master.getStore().getTableValidator().ROLE_TABLE.getRole(master, con, roleName, user.getGroup());

	            if(role == null)
	                throw new EngineException(ErrorMessages.makeRoleNotPresent(roleName));

	            // Each membership is validated against the user's supervisor rows before it is
	            // queued; this call can throw to stop the add.
	            master.getStore().getTableValidator().USER_SUPERVISOR_TABLE.checkValidToAddToThisRole(con, master, user.getUsername(), (RoleImpl) role, 1);

	            // The cast to RoleImpl gives access to the role's primary key for the membership
	            // row.
	            master.getStore().getTableValidator().USER_ROLE_TABLE.addUserToRole(script, master.getNextPk(), userPk, ((RoleImpl)role).pk);	            
	        }
       }
       
       //Add permissions
       SortedSet permissions = user.getPermissions();
       
       if(permissions != null)
       {
	       for(Iterator iterator = permissions.iterator(); iterator.hasNext();)
	       {
	           Permission permission = (Permission) iterator.next();
	           
	           // Null entries are skipped here, as they are in editUser.
	           if(permission != null) //getpermissions can contain a null
	           master.getStore().getTableValidator().PERM_TABLE.addPermission(master, script, master.getNextPk(), userPk, Master.getTypeAsBoolean(0), permission);           
	       }
       }
       
       // supervisors 
       addSupervisors(con, script, userPk);

       // Runs every queued insert together; up to here only lookups have touched the database.
       script.execute(con);
    }

    /**
     * @param con
     * @param script
     * @param userPk
     * @throws SQLException
     * @throws EngineException
     */
    private final void addSupervisors(Connection con, DatabaseScript script, long userPk) throws SQLException, EngineException
    {
        // Each supervisors entry maps a role name (the key) to a supervisor name. A null key
        // stores the supervisor with a null role key. A non-null key must resolve to a role in the
        // user's group, or an EngineException is thrown. getSupervisors is used directly, so a
        // null map fails with an exception.
        for (Iterator it = user.getSupervisors().keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            Long rolePk = null;
            
            if(key != null)
            {
                rolePk = master.getStore().getTableValidator().ROLE_TABLE.getRolePk(con, master, key, user.getGroup());
                
                if(rolePk == null)
                    throw new EngineException(ErrorMessages.makeRoleDoesNotExist(key));
            }
            
            String supervisorname = (String) user.getSupervisors().get(key);
            // Every supervisor row gets its own primary key.
            long usersuperPk = master.getNextPk();

            master.getStore().getTableValidator().USER_SUPERVISOR_TABLE.addSupervisor(
                script,
                con,
                master,
                usersuperPk,
                supervisorname,
                user.getGroup(),
                userPk,
                rolePk);
        }
    }

    /*
     * This code has to *EDIT* the user in the database.
     */

    private final void editUser(Connection con, Logger log) throws SQLException, EngineException
    {
        // The caller's name serves two purposes: it decides lock ownership, and it lets a user
        // edit their own record without group administrator rights.
        String loggedInUser = master.getEngine().getSubjectManager().getUsername();
    	// The incoming User must be a UserImpl, since its pk field is overwritten below.
    	UserImpl modifiedUser = (UserImpl) user;

        UserImpl userInDb = (UserImpl)master.getStore().getTableValidator().USER_TABLE.getUser(
            master,
            con,
            modifiedUser.getUsername(),
            log);

		// Groups are compared ignoring case; moving a user to another group is always rejected.
		if(!userInDb.getGroup().equalsIgnoreCase(modifiedUser.getGroup()))
		   throw new EngineException(ErrorMessages.makeCannotChangeUsersGroup());
        
		// Administrators need AdministratorPermission. Any other user needs group administrator
		// rights when roles or permissions differ from the stored ones, or when someone else is
		// editing. A user changing only other fields of their own record passes with no check.
		if(Util.hasAdminPermissions(con, modifiedUser, master))
		{
			AccessController.checkPermission(new AdministratorPermission());
		} else if(isRoleOrPermissionChanged(modifiedUser, userInDb) || !user.getUsername().equalsIgnoreCase(loggedInUser))
		{
			//Check if user belongs to the same group
			AccessController.checkPermission(new GroupAdministratorPermission(user.getGroup()));
		}
		
        // type 0 denotes a user
        String lockHolder = master.getStore().getTableValidator().LOCK_TABLE.getLockHolder(con, modifiedUser.getUsername(), user.getGroup(), 0, master);

	    // Unlike the role lock in PutRole, the holder is compared here with equals, so case
	    // matters.
	    if(lockHolder != null && !lockHolder.equals(loggedInUser))
	        throw new EngineException(ErrorMessages.makeUserLockedByAnotherUser(modifiedUser.getUsername(), lockHolder));
        
        
        // Copying the stored key onto the incoming object makes updateUser and the key-based
        // deletes below target the existing row.
        modifiedUser.pk = userInDb.pk;

        DatabaseScript script = new DatabaseScript();

        master.getStore().getTableValidator().USER_TABLE.updateUser(script, modifiedUser, log);
        
        //No roles or permissions are set for the super user
        
        if(!user.getUsername().equalsIgnoreCase("admin"))
        {
        
	        //Remove roles from the database that are not present in the new user object. 
	        SortedSet rolesInDb = userInDb.getRoles();
	        SortedSet newRoles = modifiedUser.getRoles();
	        
	        // Example: stored roles {a, b} and new roles {b, c} give rolesToBeRemoved {a} and
	        // rolesToBeAdded {c}, and b is left alone. The TreeSet comparison is case-sensitive,
	        // so a role renamed from "A" to "a" is removed and then added again.
	        SortedSet rolesToBeRemoved = getDiff(rolesInDb, newRoles);
	        SortedSet rolesToBeAdded = getDiff(newRoles, rolesInDb);
	        
	        if(rolesToBeAdded != null)
	        {
	            for (Iterator iterator = rolesToBeAdded.iterator(); iterator.hasNext();)
	            {
	                String roleName = (String) iterator.next();
	
	                Long rolePk = master.getStore().getTableValidator().ROLE_TABLE.getRolePk(con, master, roleName, user.getGroup());
	
	                // An unknown role name aborts before script.execute, so nothing queued so far
	                // is written.
	                if(rolePk == null)
	                    throw new EngineException(ErrorMessages.makeRoleDoesNotExist(roleName));
	
					master.getStore().getTableValidator().USER_ROLE_TABLE.addUserToRole(script, master.getNextPk(), modifiedUser.pk, rolePk);
	            }
	        }
	        
	
	        if(rolesToBeRemoved != null)
	        {
	            for (Iterator iterator = rolesToBeRemoved.iterator(); iterator.hasNext();)
	            {
	                String roleName = (String) iterator.next();
	                
	                // The role key is looked up again here; removal has no null check, unlike the
	                // add loop above.
	                Long rolePk = master.getStore().getTableValidator().ROLE_TABLE.getRolePk(con, master, roleName, user.getGroup());
	                master.getStore().getTableValidator().USER_ROLE_TABLE.removeUserFromRole(script, userInDb.pk, rolePk);
	            }
	        }
            
	        // Permissions are replaced wholesale: every stored user permission row is queued for
	        // deletion before the new set is inserted.
	        master.getStore().getTableValidator().PERM_TABLE.remove(script, modifiedUser.pk, Master.getTypeAsBoolean(0));
	        
            SortedSet newPermissions = modifiedUser.getPermissions();
	        
            //Add the new permissions
	        if(newPermissions != null)
	        {
		        Iterator iterator = newPermissions.iterator();
		        
		        while(iterator.hasNext())
		        {
		            Permission permission = (Permission) iterator.next();
		            if(permission != null) //getpermissions can contain a null
		            master.getStore().getTableValidator().PERM_TABLE.addPermission(master, script, master.getNextPk(), modifiedUser.pk, Master.getTypeAsBoolean(0), permission);                    
		        }
	        }
	        
	        // Supervisors are also replaced in full: all rows for this user key are deleted, then
	        // re-created from the current map.
	        master.getStore().getTableValidator().USER_SUPERVISOR_TABLE.removeForUserPk(script, modifiedUser.pk);
		    addSupervisors(con, script, modifiedUser.pk);
        }
        script.execute(con);
	    // The caller's lock is released only after the script has run successfully.
	    master.getStore().getTableValidator().LOCK_TABLE.unlock(con, loggedInUser, 0, master);

    }

    /**
     * Looks the user up by id alone, without a group.
     */
    private final boolean isUserPresent(Connection con, String userId) throws SQLException
    {
        return master.getStore().getTableValidator().USER_TABLE.exists(con, userId);
    }
	   
    /**
     * @param source
     * @param target
     * @return
     */
    private final SortedSet getDiff(SortedSet source, SortedSet target)
    {
        // Returns the elements of source that are missing from target. If source is null the
        // result is null, and if target is null the source set itself is returned rather than a
        // copy. Example: source {x, y} and target {y} give {x}.
        SortedSet retVal = null;
        
        if(source != null)
        {
            if(target != null)
            {
                // A new TreeSet is built so that removeAll does not change the caller's set.
                retVal = new TreeSet(source);
                retVal.removeAll(new TreeSet(target));
            } else
            {
                retVal = source;
            }
        }
        
        return retVal;
    }

    /**
     * @param oldUser
     * @param newUser
     * @return
     */
	private final boolean isRoleOrPermissionChanged(User oldUser, User newUser)
	{
		// Role names are compared ignoring case and permissions with their own equals. A null set
		// against an empty one counts as a change, because both helpers return false when only one
		// side is null.
		if(equalsIgnoreCase(oldUser.getRoles(), newUser.getRoles()) && equals(oldUser.getPermissions(), newUser.getPermissions()))
			return false;
		else
			return true;
	}
    
	/**
	 * True when both sets are null, or when both are non-null, of equal size, and source contains
	 * every element of target; one null side gives false.
	 */
	private final boolean equals(Set source, Set target)
	{
	    boolean retVal = false;
        
        if(source == null && target == null)
            retVal = true;

        if(source != null && target != null)
        {
            retVal = (source.size() == target.size() &&  source.containsAll(target));
        }
        
        return retVal;

	}
	
    /**
     * Sizes are compared on the original sets, but contents are compared after lowercasing; for
     * example {"Ops"} and {"ops"} count as equal.
     */
    private final boolean equalsIgnoreCase(Set source, Set target)
    {
        boolean retVal = false;
        
        if(source == null && target == null)
            retVal = true;
        else if((source != null && target != null) && (source.size() == target.size() && getLowerCaseSet(source).containsAll(getLowerCaseSet(target))))
            retVal = true;
        
        return retVal;
    }


    /**
     * @param source
     * @return
     */
    private final Set getLowerCaseSet(Set source)
    {
        // Every element must be a String; a null element makes toLowerCase throw a
        // NullPointerException. Lowercasing uses the default locale.
        Set retVal = new HashSet();
        Iterator iterator = source.iterator();
        
        while(iterator.hasNext())
        {
            String s = (String) iterator.next();
            retVal.add(s.toLowerCase());
        }
        
        return retVal;
    }

    /**
     * Hands the method name, one User parameter, a Void result type and a log context built from
     * the username to the base command; net is used only on the edit path.
     */
    public PutUser(Master master, User user, NetworkPublisher net)
    {
        super( master,
               METHOD_NAME,
               new Class[] { User.class },
               new Object[] { user } ,
               Void.class,
               SecurityMessages.putUserNdc(user.getUsername()));

        this.user = user;
        this.net = net;
    }

}
