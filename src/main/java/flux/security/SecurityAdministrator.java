/*
 * Declares the remote administration contract for groups, roles and users; because it extends
 * Remote, every operation can fail with RemoteException as well as EngineException. Groups and
 * users are browsed through GroupIterator and UserIterator, which are Remote too, so each hasNext
 * and next call may itself go over the network, while the roles of a group and the users of a
 * group come back as SortedSet values instead. Role lookup, removal, renaming and locking take a
 * group name alongside the role name, whereas putRole takes a Role object, which carries its own
 * group through getGroup. Each of the three kinds of entity has lock, lock-holder and is-locked
 * operations.
 */
package flux.security;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.SortedSet;

/**
 * SecurityAdministrator for FLUX.
 * It allows you to view, lock, store, rename and remove roles, users, and groups.<br><br>
 *
 * @see     SecurityHelper
 * @see         Group
 * @see         Role
 * @see         User
 */

public interface SecurityAdministrator extends Remote {

  
      // groups
 
      GroupIterator  getGroups() throws EngineException, RemoteException;
      /**
       * Overload of getGroups that also returns a GroupIterator but narrows it by the given group
       * name.
       */
      GroupIterator  getGroups(String groupname)
                     throws EngineException, RemoteException;

      void           lockGroup(String groupname)
                     throws EngineException, RemoteException;

      boolean        isGroupLocked(String groupname)
                     throws EngineException, RemoteException;

      String         getGroupLockHolder(String groupname)
                     throws EngineException, RemoteException;

      /**
       * Unlike lockGroup, this takes no group name, so the caller cannot name which group to
       * release through its parameters.
       */
      void           unlockGroup()
                     throws EngineException, RemoteException;

      boolean        removeGroup(String groupname)
                     throws EngineException, RemoteException;

      void           putGroup(Group group)
                     throws EngineException, RemoteException;

      boolean        renameGroup(String oldname, String newname)
                     throws EngineException, RemoteException;

      long           sizeGroups()
                     throws EngineException, RemoteException;

     // roles

      SortedSet      getRoles(String groupname)
                     throws EngineException, RemoteException;

	  Role           getRole(String rolename, String groupname)
                     throws EngineException, RemoteException;

      void           putRole(Role role)
                     throws EngineException, RemoteException;

      boolean        removeRole(String rolename, String groupname)
                     throws EngineException, RemoteException;

      boolean        isRoleLocked(String rolename, String groupname)
                     throws EngineException, RemoteException;

      void           unlockRole()
                     throws EngineException, RemoteException;

      String         getRoleLockHolder(String rolename, String groupname)
                     throws EngineException, RemoteException;

      /**
       * One group name applies to both the old and the new role name, so this signature renames a
       * role within a single group and cannot move it to another.
       */
      boolean        renameRole(String oldrolename, String newrolename,
                                String groupname)
                     throws EngineException, RemoteException;

      void           lockRole(String rolename, String groupname)
                     throws EngineException, RemoteException;

     // users

    
      UserIterator   getUsers() throws EngineException, RemoteException;

      /**
       * Overload of getUsers that also returns a UserIterator but narrows it by the given
       * username.
       */
      UserIterator   getUsers(String username)
                     throws EngineException, RemoteException;

      SortedSet      getUsersByGroup(String groupname)
                     throws EngineException, RemoteException;

      void           putUser(User user)
                     throws EngineException, RemoteException;

      User           getUser(String username)
                     throws EngineException, RemoteException;

      boolean        removeUser(String username)
                     throws EngineException, RemoteException;

      /**
       * lockUser, unlockUser and isUserLocked each come both with and without a username argument.
       */
      void           lockUser()
                     throws EngineException, RemoteException;

      void           unlockUser()
                     throws EngineException, RemoteException;

      void           lockUser(String username)
                     throws EngineException, RemoteException;

      void           unlockUser(String username)
                     throws EngineException, RemoteException;

      String         getUserLockHolder(String username)
                     throws EngineException, RemoteException;

      boolean        isUserLocked(String username)
                     throws EngineException, RemoteException;

      boolean        isUserLocked()
                     throws EngineException, RemoteException;

      /**
       * Like sizeGroups, this returns the count as a long.
       */
      long           sizeUsers()
                     throws EngineException, RemoteException;

} /*end interface*/
