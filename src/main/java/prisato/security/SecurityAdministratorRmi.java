/*
 * Makes a SecurityAdministrator reachable over RMI: constructing this object exports it on the
 * given port, and every method except unexport calls or hands off to the wrapped admin.
 * Single-value calls such as getUser, lockGroup or sizeUsers return or throw exactly what admin
 * does. The four iterator methods instead build a GroupIteratorThreaded or UserIteratorThreaded
 * from the stored port, a null second argument and admin, so callers receive that new object
 * rather than admin's own iterator. The port and admin are fixed at construction and shared by all
 * calls.
 */
package prisato.security;

import flux.EngineException;
import flux.security.Group;
import flux.security.GroupIterator;
import flux.security.Role;
import flux.security.SecurityAdministrator;
import flux.security.User;
import flux.security.UserIterator;

import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.SortedSet;

public class SecurityAdministratorRmi
	extends UnicastRemoteObject
	implements SecurityAdministrator
{
    /**
     * Target of every forwarded call and the source handed to each threaded iterator; there is no
     * null check, so a null admin surfaces as a NullPointerException in the directly forwarding
     * methods rather than at construction.
     */
    private SecurityAdministrator admin;
    /**
     * Same port this object was exported on, kept only so each new threaded iterator is
     * constructed with it.
     */
    private int rmiPort;

    /**
     * filterExpression reaches the iterator unchanged, with no parsing or null check here; the
     * no-filter overload below uses the three-argument constructor instead.
     */
    public GroupIterator getGroups (String filterExpression) throws EngineException, RemoteException
        { return new GroupIteratorThreaded(rmiPort, null, admin, filterExpression); }

    public GroupIterator getGroups () throws EngineException, RemoteException
        { return new GroupIteratorThreaded(rmiPort, null, admin); }

    public Role getRole (String domainName, String roleName)
        throws EngineException, RemoteException
        { return admin.getRole(domainName, roleName); }

    public String getGroupLockHolder (String groupName) throws EngineException, RemoteException
        { return admin.getGroupLockHolder(groupName); }

    public String getRoleLockHolder (String groupName, String roleName)
        throws EngineException, RemoteException
        { return admin.getRoleLockHolder(groupName, roleName); }

    public SortedSet getRoles (String domainName) throws EngineException, RemoteException
        { return admin.getRoles(domainName); }

    public User getUser (String principalName) throws EngineException, RemoteException
        { return admin.getUser(principalName); }

    public String getUserLockHolder (String principalName) throws EngineException, RemoteException
        { return admin.getUserLockHolder(principalName); }

    /**
     * Mirrors getGroups: each call constructs a new UserIteratorThreaded, so two calls give two
     * separate iterator objects.
     */
    public UserIterator getUsers () throws EngineException, RemoteException
        { return new UserIteratorThreaded(rmiPort, null, admin); }

    public UserIterator getUsers (String filterExpression) throws EngineException, RemoteException
        { return new UserIteratorThreaded(rmiPort, null, admin, filterExpression); }

    public SortedSet getUsersByGroup (String groupName) throws EngineException, RemoteException
        { return admin.getUsersByGroup(groupName); }

    public boolean isGroupLocked (String groupName) throws EngineException, RemoteException
        { return admin.isGroupLocked(groupName); }

    public boolean isRoleLocked (String groupName, String roleName)
        throws EngineException, RemoteException
        { return admin.isRoleLocked(groupName, roleName); }

    public boolean isUserLocked (String principalName) throws EngineException, RemoteException
        { return admin.isUserLocked(principalName); }

    /**
     * The no-argument overloads of isUserLocked, lockUser and unlockUser forward with no principal
     * name at all.
     */
    public boolean isUserLocked () throws EngineException, RemoteException
        { return admin.isUserLocked(); }

    public void lockGroup (String groupName) throws EngineException, RemoteException
        { admin.lockGroup(groupName); }

    public void lockRole (String groupName, String roleName)
        throws EngineException, RemoteException
        { admin.lockRole(groupName, roleName); }

    public void lockUser (String principalName) throws EngineException, RemoteException
        { admin.lockUser(principalName); }

    public void lockUser () throws EngineException, RemoteException
        { admin.lockUser(); }

    public void putGroup (Group group) throws EngineException, RemoteException
        { admin.putGroup(group); }

    public void putRole (Role role) throws EngineException, RemoteException
        { admin.putRole(role); }

    public void putUser (User newUser) throws EngineException, RemoteException
        { admin.putUser(newUser); }

    public boolean removeGroup (String groupName) throws EngineException, RemoteException
        { return admin.removeGroup(groupName); }

    public boolean removeRole (String groupName, String roleName)
        throws EngineException, RemoteException
        { return admin.removeRole(groupName, roleName); }

    public boolean removeUser (String principalName)
        throws EngineException, RemoteException
        { return admin.removeUser(principalName); }

    public boolean renameGroup (String oldGroupName, String newGroupName)
        throws EngineException, RemoteException
        { return admin.renameGroup(oldGroupName, newGroupName); }

    public boolean renameRole (String groupName, String oldRoleName, String newRoleName)
        throws EngineException, RemoteException
        { return admin.renameRole(groupName, oldRoleName, newRoleName); }

    public long sizeGroups () throws EngineException, RemoteException
        { return admin.sizeGroups(); }

    public long sizeUsers () throws EngineException, RemoteException
        { return admin.sizeUsers(); }

    public void unlockGroup () throws EngineException, RemoteException
        { admin.unlockGroup(); }

    public void unlockRole () throws EngineException, RemoteException
        { admin.unlockRole(); }

    public void unlockUser (String principalName) throws EngineException, RemoteException
        { admin.unlockUser(principalName); }

    public void unlockUser () throws EngineException, RemoteException
        { admin.unlockUser(); }

    /**
     * The RmiUnexporter is created and immediately dropped, so any effect comes from its
     * constructor, which receives this instance; the method itself declares no exception.
     */
    public void unexport ()
        { new RmiUnexporter(this); }

    /**
     * super(rmiPort) runs UnicastRemoteObject's constructor, which exports the object on that port
     * (0 lets RMI choose one) and throws RemoteException if export fails, in which case the fields
     * are never set and no object is returned.
     */
    public SecurityAdministratorRmi (int rmiPort, SecurityAdministrator admin) throws RemoteException
        { super(rmiPort);
          this.admin = admin;
          this.rmiPort = rmiPort; }
}
