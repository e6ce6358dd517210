/*
 * Exposes user, role and group administration by building one command object per request, running
 * it and returning its result. Public methods check their string arguments with ArgVerifier, fill
 * in the group "default" when a role or user-group name is null, and then call
 * runWithSecurityChecks on a command from prisato.security.commands. Results come back through
 * getCommandResult and are cast to the expected type. The constructor makes sure the default group
 * and the admin user exist, using the nested PresenceChecker inside a TransactionHandler. Lock
 * commands share an integer kind: 0 for users, 1 for roles, 2 for groups.
 */
package prisato.security;

import flux.EngineException;
import flux.Factory;
import flux.logging.Logger;
import flux.security.AdministratorPermission;
import flux.security.Group;
import flux.security.GroupIterator;
import flux.security.Role;
import flux.security.SecurityAdministrator;
import flux.security.User;
import flux.security.UserIterator;

import prisato.ErrorMessages;
import prisato.FlowChartNameValidator;
import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.net.NetworkPublisher;
import prisato.security.commands.CheckLock;
import prisato.security.commands.GetAllUsers;
import prisato.security.commands.GetGroupsByPattern;
import prisato.security.commands.GetLockHolder;
import prisato.security.commands.GetOneRole;
import prisato.security.commands.GetOneUser;
import prisato.security.commands.GetRolesByGroup;
import prisato.security.commands.GetUsersByGroup;
import prisato.security.commands.GetUsersByPattern;
import prisato.security.commands.LockGroup;
import prisato.security.commands.LockRole;
import prisato.security.commands.LockUser;
import prisato.security.commands.PutGroup;
import prisato.security.commands.PutRole;
import prisato.security.commands.PutUser;
import prisato.security.commands.RemoveGroup;
import prisato.security.commands.RemoveRole;
import prisato.security.commands.RemoveUser;
import prisato.security.commands.RenameGroup;
import prisato.security.commands.RenameRole;
import prisato.security.commands.SizeAllUsers;
import prisato.security.commands.SizeGroups;
import prisato.security.commands.UnLock;
import prisato.security.commands.UnLockAnotherUser;
import prisato.store.sql.DatabaseUtils;
import prisato.util.ArgVerifier;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.SortedSet;
import java.util.TreeSet;

public class SecurityAdministratorImpl
	implements SecurityAdministrator
{
	/**
	 * Name of the administrator account created at startup; removeUser refuses to delete it,
	 * ignoring case.
	 */
	public static final String ADMIN_USER_NAME = "admin";
	/**
	 * Password given to the admin user only when the constructor has to create that user.
	 */
	public static final String ADMIN_PASSWORD = "admin";
	
	
	/**
	 * Engine context handed to every command; also used to look up the caller's username through
	 * the subject manager.
	 */
	private Master master;
	/**
	 * Passed only to commands that change users or roles (PutUser, PutRole, RemoveUser,
	 * RemoveRole, RemoveGroup), never to read or lock commands.
	 */
	private NetworkPublisher net;

	public SecurityAdministratorImpl(Master master,
			NetworkPublisher net) throws EngineException
	{
		this.net = net;
		this.master = master;
		
		// One handler runs both presence checks below, each in its own call.
		TransactionHandler handler = new TransactionHandler(master,
				master.getSystemLogger());
		
		//check for group default
		PresenceChecker groupChecker = new PresenceChecker("default",true);
		// Throws EngineException if the lookup fails, so a failed check stops construction instead
		// of being read as "absent".
		handler.executeAndThrowEngineException(groupChecker);
		if (groupChecker.getResult() == false)
		{
			//make it
			Group defaultGroup = Factory.makeInstance().makeEngineHelper().makeSecurityHelper().makeGroup();
			defaultGroup.setName("default");
			PutGroup putGroup = new PutGroup(master,defaultGroup);
			// Runs without security checks because no caller identity exists yet; it also bypasses
			// putGroup, which would reject the reserved name "default".
			putGroup.runWithoutSecurityChecks();
		}
		
		//check for user "admin"
		PresenceChecker userChecker = new PresenceChecker("admin",false);
		// Same check against the user table; the group check above has already finished, creating
		// the default group if it was missing.
		handler.executeAndThrowEngineException(userChecker);
		if (userChecker.getResult() == false)
		{
			//create the user admin
			User adminUser = Factory.makeInstance().makeEngineHelper().makeSecurityHelper().makeUser() ;
			adminUser.setUsername(ADMIN_USER_NAME);
			adminUser.setPassword(ADMIN_PASSWORD);
			// The permission set is a TreeSet ordered by PermissionComparator, the same comparator
			// RoleImpl uses for its permissions.
			SortedSet permissions = new  TreeSet (new PermissionComparator());
			permissions.add(new  AdministratorPermission());
			adminUser.setPermissions(permissions);
            PutUser putUser = new PutUser(master,adminUser,net);
            putUser.runWithoutSecurityChecks();
        }
		
	}
	/**
	 * Get an iterator over all known groups.
	 * @return GroupIterator an Iterator over the groups
	 */
	public GroupIterator getGroups() throws EngineException {
		// "*" is the match-all wildcard, so this is the pattern overload with every group
		// selected.
		return getGroups("*");
	}
	/**
	 * Get an iterator over all known groups that are matched by the pattern.
	 * @param pattern pattern the wildcard pattern to match
	 * @return GroupIterator an Iterator over the groups
	 */
	public GroupIterator getGroups(String pattern) throws EngineException {
		ArgVerifier.verifyAndThrowEngineException("groupPattern",pattern);
		
		// The user-facing wildcard pattern is converted by DatabaseUtils.replacePattern before the
		// query command receives it.
		GetGroupsByPattern get = new GetGroupsByPattern(master,DatabaseUtils.replacePattern(pattern));
		get.runWithSecurityChecks();
		return (GroupIterator)get.getCommandResult();
	}

	


	/**
	 * Returns a role from the repository.
	 * @param roleName The name of the role.
	 * @param groupName The group of the role, if null default is used
	 * @return The role if it exists or null otherwise
	 * @exception EngineException if you do not have permission to read the role.
	 */
	public Role getRole(String roleName, String groupName) throws EngineException {
		
		ArgVerifier.verifyAndThrowEngineException("rolename",roleName);
		
		// A null group becomes "default", so getRole("x", null) and getRole("x", "default") look
		// up the same role.
		GetOneRole get = new GetOneRole(master, roleName,
				setGroupNameToDefaultIfNull(groupName));
		get.runWithSecurityChecks();
		return (Role)get.getCommandResult();
		
	}
	
	
	public String getGroupLockHolder(String groupName)
		throws EngineException,RemoteException
	{
		ArgVerifier.verifyAndThrowEngineException("groupname",groupName);
		
		
		String operationName = "flux.SecurityAdministrator.getGroupLockHolder";
		
		// For groups the name is passed twice, as both the locked name and its group, with kind 2.
		GetLockHolder get = new GetLockHolder(master, operationName,
				groupName,groupName,2);
		get.runWithSecurityChecks();
		return (String)get.getCommandResult();
		
	}
	
	/**
	 * Shared by every role and user-group method; it maps only null to "default", so an empty
	 * string is passed through unchanged.
	 */
	private final String setGroupNameToDefaultIfNull(String group)
	{
		if (group == null)
			return "default";
		return group;
	}


	/**
	 * Retruns the lockholders name 
	 * @param name the role name
	 * @param group the role group, if null default is used
	 */
	public String getRoleLockHolder(String name,String group) throws EngineException {
		ArgVerifier.verifyAndThrowEngineException("rolename",name);
		String operationName = "flux.SecurityAdministrator.getRoleLockHolder";
		GetLockHolder get = new GetLockHolder(master, operationName,
				name,setGroupNameToDefaultIfNull(group),1);
		get.runWithSecurityChecks();
		return (String)get.getCommandResult();
	}

	public String getUserLockHolder(String name) throws EngineException {
		ArgVerifier.verifyAndThrowEngineException("username",name);
		String operationName = "flux.SecurityAdministrator.getUserLockHolder";
		GetLockHolder get = new GetLockHolder(master, operationName,
				name,null,0);
		get.runWithSecurityChecks();
		return (String)get.getCommandResult();
	}

	public boolean isRoleLocked(String name,String group) throws EngineException
	{
		ArgVerifier.verifyAndThrowEngineException("rolename",name);
		String operationName = "flux.SecurityAdministrator.isRoleLocked";
		// Kind 1 marks a role lock; the role is identified by name plus its group, defaulted when
		// null.
		CheckLock check = new CheckLock(master,
				operationName,name,setGroupNameToDefaultIfNull(group),1);
		check.runWithSecurityChecks();
		return ((Boolean)check.getCommandResult()).booleanValue();
	}

	
	/**
	 * Checks the lock on the caller's own user record.
	 */
	public boolean isUserLocked() throws EngineException
	{
		return isUserLocked(master.getEngine().getSubjectManager().getUsername());
	}

	/**
	 * Checks if a username is locked for editing
	 */
	public boolean isUserLocked(String username) throws EngineException
	{
		ArgVerifier.verifyAndThrowEngineException("username",username);
		String operationName = "flux.SecurityAdministrator.isUserLocked";
		// Kind 0 for a user lock; a null group, as with getUserLockHolder.
		CheckLock check = new CheckLock(master,operationName,username,null,0);
		check.runWithSecurityChecks();
		return ((Boolean)check.getCommandResult()).booleanValue();
	}

	

	public void lockGroup(String groupName) throws EngineException,RemoteException
	{
		ArgVerifier.verifyAndThrowEngineException("groupname",groupName);
		
		
		// The lock is recorded under the calling user's name, which the unlock methods later use
		// to release it.
		String lockerUsername = master.getEngine().getSubjectManager().getUsername();
		LockGroup lockGroup = new LockGroup(master, lockerUsername,
				groupName);
		lockGroup.runWithSecurityChecks();
	}

	
	/**
	 * @param roleName the role name
	 * @param group the role group name, if null default is used
	 */
	public void lockRole(String roleName,String group) throws EngineException {
		ArgVerifier.verifyAndThrowEngineException("rolename",roleName);
		String operationName = "flux.SecurityAdministrator.lockRole";
		// The lock owner is always the current caller, never a name passed in.
		String lockerUsername = master.getEngine().getSubjectManager().getUsername();
		LockRole lock = new LockRole(master, operationName,
				lockerUsername, roleName,setGroupNameToDefaultIfNull(group));
		lock.runWithSecurityChecks();
	}

	


	
	/**
	 * Locks the caller's own user record by passing the current username to lockUser(String).
	 */
	public void lockUser() throws EngineException 
	{
		//get your own username
		lockUser(master.getEngine().getSubjectManager().getUsername());
	}
	/**
	 * @param userName the user name
	 */
	public void lockUser(String userName) throws EngineException {
		ArgVerifier.verifyAndThrowEngineException("username",userName);
		String operationName = "flux.SecurityAdministrator.lockUser";
		// Locker and locked user can differ: the caller locks the named user under the caller's
		// own name.
		String lockerUsername = master.getEngine().getSubjectManager().getUsername();
		LockUser lock = new LockUser(master, operationName,
				lockerUsername, userName);
		lock.runWithSecurityChecks();
	}

	public void putGroup(Group group) throws EngineException
	{
		if (group != null)
		{
			// The name is checked first; the reserved-name test after it compares ignoring case,
			// so "Default" or "DEFAULT" are rejected too.
			ArgVerifier.verifyAndThrowEngineException("groupname",group.getName());
			//the default group name is reserved
			if ("default".equalsIgnoreCase(group.getName()))
				throw new EngineException(ErrorMessages.makeGroupNameIsReservedError("default"));
			
			// Reached only for non-reserved names; the null case throws in the else branch.
			PutGroup put = new PutGroup(master,group);
			put.runWithSecurityChecks();
		}else
		{
			throw new EngineException (ErrorMessages.makeNullError("group"));
		}
	}

	/**
	 * No argument check here: a null group reads the roles of "default".
	 */
	public SortedSet getRoles(String group) throws EngineException {
		GetRolesByGroup get = new GetRolesByGroup(master, setGroupNameToDefaultIfNull(group));
		get.runWithSecurityChecks();
		return (SortedSet) get.getCommandResult();
	}

	public UserIterator getUsers() throws EngineException {
		GetAllUsers get = new GetAllUsers(master);
		get.runWithSecurityChecks();
		return (UserIterator)get.getCommandResult();
	}

	/**
	 * Returns a user from the repository. 
	 * @param username The name of the user.
	 * @return The user if it exists or null otherwise
	 * @exception EngineException if you do not have permission to read the user.
	 */
	public User getUser(String username) throws EngineException {
		
		ArgVerifier.verifyAndThrowEngineException("username",username);
		
		GetOneUser get = new GetOneUser(master, username);
		// Compared ignoring case, so asking for "Alice" while logged in as "alice" still counts as
		// reading one's own record.
		String currentUser = master.getEngine().getSubjectManager().getUsername();
		// Only self-lookups skip security checks; any other user needs the permissions enforced by
		// runWithSecurityChecks.
		if (currentUser.equalsIgnoreCase(username))
		{
			//makes sure user can always get its own user object
			get.runWithoutSecurityChecks();
		}else
		{
			get.runWithSecurityChecks();
		}
		return (User)get.getCommandResult();
		
		
	}

	

	/**
	 * Returns an iterator over users from the repository 
	 * @param pattern The name of the user. can be pattern ie one*
	 * @return UserIterator an Iterator over the matching users
	 * @exception EngineException if you do not have permission to read the user.
	 */
	public UserIterator getUsers(String pattern) throws EngineException {
		
		ArgVerifier.verifyAndThrowEngineException("userPattern",pattern);
		
		// Same pattern translation as getGroups, here applied to user names.
		GetUsersByPattern get = new GetUsersByPattern(master,DatabaseUtils.replacePattern(pattern));
		get.runWithSecurityChecks();
		return (UserIterator)get.getCommandResult();
	}

	public SortedSet getUsersByGroup(String group) throws EngineException {
	
		// A null group lists the users of "default".
		GetUsersByGroup get = new GetUsersByGroup(master,setGroupNameToDefaultIfNull(group));
		get.runWithSecurityChecks();
		return (SortedSet)get.getCommandResult();
		
	
	}

	public boolean isGroupLocked(String groupName) throws EngineException,RemoteException
	{
		ArgVerifier.verifyAndThrowEngineException("groupname",groupName);
		
		String operationName = "flux.SecurityAdministrator.isGroupLocked";
		// Same name-twice, kind-2 convention as getGroupLockHolder.
		CheckLock check = new CheckLock(master,operationName,groupName,groupName,2);
		check.runWithSecurityChecks();
		return ((Boolean)check.getCommandResult()).booleanValue();
	}



	public void putRole(Role role) throws EngineException 
	{
		if (role != null)
		{
			// Only the role name is verified here; a null group on the role is handled by the role
			// itself, whose getGroup falls back to "default".
			ArgVerifier.verifyAndThrowEngineException("rolename",role.getName());
			
			PutRole put = new PutRole(master,role,net);
			put.runWithSecurityChecks();
		}else
		{
			throw new EngineException (ErrorMessages.makeRoleCannotBeNull());
		}
	}


	public void putUser(User user) throws EngineException {
		if (user != null)
		{
			ArgVerifier.verifyAndThrowEngineException("username",user.getUsername());
			// The cast means only UserImpl instances get past this line; any other User
			// implementation fails with ClassCastException before the password is checked.
			ArgVerifier.verifyAndThrowEngineException("password",((UserImpl)user).getPassword());	
			PutUser put = new PutUser(master,user,net);
            put.runWithSecurityChecks();
        }else
		{
			throw new EngineException (ErrorMessages.makeUserCannotBeNull());
		}
	}


	public boolean removeGroup(String group) throws EngineException {
		ArgVerifier.verifyAndThrowEngineException("groupname",group);
				
		// "default" cannot be removed in any letter case; the check follows the argument check, so
		// a null name fails there first.
		if (group.equalsIgnoreCase("default"))
			throw new EngineException(ErrorMessages.makeCannotRemoveOrRenameDefaultGroup("default"));
		
		RemoveGroup remove = new RemoveGroup (master, group,net);
		remove.runWithSecurityChecks();
		return ((Boolean)remove.getCommandResult()).booleanValue();
	}


	public boolean removeRole(String roleName, String group) throws EngineException {
		ArgVerifier.verifyAndThrowEngineException("rolename",roleName);
		
		
		RemoveRole remove = new RemoveRole(master, roleName, setGroupNameToDefaultIfNull(group), net);
		remove.runWithSecurityChecks();
		return ((Boolean)remove.getCommandResult()).booleanValue();
	}


	public boolean removeUser(String username) throws EngineException {
		ArgVerifier.verifyAndThrowEngineException("username",username);
		
        // Blocks deleting the admin account in any case spelling, such as "Admin".
        if (username.equalsIgnoreCase(ADMIN_USER_NAME))
            throw new EngineException(ErrorMessages.makeCanNotRemoveAdminUser());
		
		RemoveUser remove = new RemoveUser(master, username, net);
		remove.runWithSecurityChecks();
		return ((Boolean)remove.getCommandResult()).booleanValue();
	}


	public boolean renameGroup(	String oldName,
								String newName)
							throws 	EngineException,RemoteException
	{
		
		ArgVerifier.verifyAndThrowEngineException("oldGroupname",oldName);
		ArgVerifier.verifyAndThrowEngineException("newGroupname",newName);
		
		// Names differing only in case count as the same, so renaming "Sales" to "sales" is
		// refused.
		if (oldName.equalsIgnoreCase(newName))
		{
			throw new EngineException (ErrorMessages.makeOldAndNewNamesAreSame("group"));
		}
		// Wildcard characters are refused in both names, so a rename cannot create a group that a
		// pattern lookup would treat as a pattern.
		try
		{
			//does not allow wildcard characters
			FlowChartNameValidator.validateNameNoWildcardCharacters(oldName,"oldGroupname");
			FlowChartNameValidator.validateNameNoWildcardCharacters(newName,"newGroupname");
		}catch(java.lang.IllegalArgumentException ex)
		{
			// The validator throws IllegalArgumentException; wrapping it keeps this method's
			// EngineException contract.
			throw new EngineException(ex);//translate exception
		}
		// Tested after the wildcard check; "default" is also protected from removal in
		// removeGroup.
		if (oldName.equalsIgnoreCase("default"))
			throw new EngineException(ErrorMessages.makeCannotRemoveOrRenameDefaultGroup("default"));
		
		RenameGroup rename = new RenameGroup (master, oldName,newName);
		rename.runWithSecurityChecks();
		return ((Boolean)rename.getCommandResult()).booleanValue();
	}


	public boolean renameRole(	String oldName,
							String newName,
								String group)
							throws 	EngineException,RemoteException
	{
		ArgVerifier.verifyAndThrowEngineException("oldRolename",oldName);
		ArgVerifier.verifyAndThrowEngineException("newRolename",newName);
		
		if (oldName.equalsIgnoreCase(newName))
		{
			throw new EngineException (ErrorMessages.makeOldAndNewNamesAreSame("role"));
		}
		
		// Only the role changes name; it stays in the given group, or "default" when the group is
		// null.
		RenameRole rename = new RenameRole (master, oldName,newName,setGroupNameToDefaultIfNull(group));
		rename.runWithSecurityChecks();
		return ((Boolean)rename.getCommandResult()).booleanValue();
	}

	/**
	 * returns the number of groups in the system.
	 */
	public long sizeGroups() throws EngineException {
		SizeGroups size = new SizeGroups(master);
		size.runWithSecurityChecks();
		return (int) size.getResultAsLong();
	}

	/**
	 * exactly what it says. returns the number of users in the system.
	 */
	public long sizeUsers() throws EngineException {
		// Unlike SizeGroups, this command also receives an operation name.
		String operationName = "flux.SecurityAdministrator.sizeUsers";
		SizeAllUsers size = new SizeAllUsers(master,operationName);
		size.runWithSecurityChecks();
		return size.getResultAsLong();
	}


	public void unlockGroup() throws EngineException,RemoteException
	{
		String operationName = "flux.SecurityAdministrator.unlockGroup";
		String username = master.getEngine().getSubjectManager().getUsername();
		// Releases the group lock held under the caller's own username; kind 2 selects group
		// locks.
		UnLock unlock = new UnLock(master,operationName,username,2);
		unlock.runWithSecurityChecks();
	}

	public void unlockRole() throws EngineException
	{
		String operationName = "flux.SecurityAdministrator.unlockRole";
		String username = master.getEngine().getSubjectManager().getUsername();
		// Kind 1 releases the caller's role lock.
		UnLock unlock = new UnLock(master,operationName,username,1);
		unlock.runWithSecurityChecks();
	}
	public void unlockUser() throws EngineException {
		String operationName = "flux.SecurityAdministrator.unlockUser";
		String username = master.getEngine().getSubjectManager().getUsername();
		// Kind 0 releases the caller's user lock.
		UnLock unlock = new UnLock(master,operationName,username,0);
		unlock.runWithSecurityChecks();
	}

	public void unlockUser(String userId) throws EngineException
	{
		ArgVerifier.verifyAndThrowEngineException("username",userId);
		// Releases the lock on the named user whatever its owner, through a separate command from
		// UnLock.
		UnLockAnotherUser unlock = new UnLockAnotherUser (master,userId);
		unlock.runWithSecurityChecks();
	}

	
	/**
	 * This class check whether the record exists in the database. This
	 * class is used for default group and administrator user
	 */ 
	public static class PresenceChecker extends UseAndCloseConnectionExternal
	{
	
		/**
		 * Name looked up in the group table or the user table, depending on isGroup.
		 */
		private String name;
		private boolean isGroup;
		/**
		 * Stays false until doDatabaseWork runs, so read getResult only after the handler has
		 * executed this checker.
		 */
		private boolean result;
		
		public boolean getResult(){return result;}
	
		/**
		 * Reads existence through the store's table validator on the connection supplied by the
		 * handler; a lookup exception propagates to the handler.
		 */
		public void doDatabaseWork(Master master,
									Connection con,
									Logger log) throws Exception
		{
			if (isGroup == true)
			{
				result = master.getStore().getTableValidator().GROUP_TABLE.exists(con,name);
			}else
			{
				result = master.getStore().getTableValidator().USER_TABLE.exists(con,name);
			
			}
		}
		
		/**
		 * isGroup true checks the group table, false checks the user table.
		 */
		public PresenceChecker(String name,boolean isGroup){
			this.name = name;
			this.isGroup = isGroup;
		}
	}

}
