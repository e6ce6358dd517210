/*
 * Wraps another SecurityAdministrator so that each call runs under a fixed subject: every
 * interface method logs the engine in with wrappedSubject, forwards to delegatee, and logs out in
 * a finally block. The three fields are set once in the constructor and shared by all calls, so
 * the same subject applies to every operation on this instance. Results and exceptions from
 * delegatee pass through unchanged, except that iterators are wrapped in GroupIteratorSecured or
 * UserIteratorSecured together with the engine and subject. A login made here is not left open
 * after a method returns, whether it returns normally or throws.
 */
package prisato.security;

import flux.EngineException;
import flux.security.Group;
import flux.security.GroupIterator;
import flux.security.Role;
import flux.security.SecurityAdministrator;
import flux.security.User;
import flux.security.UserIterator;

import prisato.EngineImpl;

import java.rmi.RemoteException;
import java.util.SortedSet;

public class SecurityAdministratorSecured
	implements SecurityAdministrator
{
    /**
     * Target of every forwarded call; it is not checked for null, so a null delegatee fails only
     * after remoteLogin has run, and the finally block still logs out.
     */
    private SecurityAdministrator delegatee;
    /**
     * Subject passed to engine.remoteLogin on each call and handed to every secured iterator; it
     * never changes after construction.
     */
    private WrappedSubject wrappedSubject;
    /**
     * Engine whose remoteLogin and logout bracket each delegated call, with one logout for each
     * successful remoteLogin.
     */
    private EngineImpl engine;

    public GroupIterator getGroups (String filterExpression) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        // The delegatee's iterator is fetched while logged in, but logout runs before the caller
        // steps through it; the secured wrapper keeps the engine and subject alongside that
        // iterator.
        try { return new GroupIteratorSecured(engine, wrappedSubject, delegatee.getGroups(filterExpression)); }
        finally { engine.logout(); } }

    public GroupIterator getGroups () throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return new GroupIteratorSecured(engine, wrappedSubject, delegatee.getGroups()); }
        finally { engine.logout(); } }

    public Role getRole (String domainName, String roleName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        // The return expression is evaluated before the finally block, so delegatee runs under the
        // login and its result is returned after logout; an exception from delegatee still
        // triggers logout before it propagates.
        try { return delegatee.getRole(domainName, roleName); }
        finally { engine.logout(); } }

    public String getGroupLockHolder (String groupName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.getGroupLockHolder(groupName); }
        finally { engine.logout(); } }

    public String getRoleLockHolder (String groupName, String roleName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.getRoleLockHolder(groupName, roleName); }
        finally { engine.logout(); } }

    public SortedSet getRoles (String domainName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.getRoles(domainName); }
        finally { engine.logout(); } }

    public User getUser (String principalName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.getUser(principalName); }
        finally { engine.logout(); } }

    public String getUserLockHolder (String principalName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.getUserLockHolder(principalName); }
        finally { engine.logout(); } }

    public UserIterator getUsers () throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        // As in getGroups, only fetching the user iterator happens under this login; the
        // UserIteratorSecured wrapper receives the same engine and subject.
        try { return new UserIteratorSecured(engine, wrappedSubject, delegatee.getUsers()); }
        finally { engine.logout(); } }

    public UserIterator getUsers (String filterExpression) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return new UserIteratorSecured(engine, wrappedSubject, delegatee.getUsers(filterExpression)); }
        finally { engine.logout(); } }

    public SortedSet getUsersByGroup (String groupName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.getUsersByGroup(groupName); }
        finally { engine.logout(); } }

    public boolean isGroupLocked (String groupName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.isGroupLocked(groupName); }
        finally { engine.logout(); } }

    public boolean isRoleLocked (String groupName, String roleName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.isRoleLocked(groupName, roleName); }
        finally { engine.logout(); } }

    public boolean isUserLocked (String principalName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.isUserLocked(principalName); }
        finally { engine.logout(); } }

    /**
     * The no-argument overloads of isUserLocked, lockUser and unlockUser pass no principal name,
     * so the only identity in effect for delegatee is the login made from wrappedSubject.
     */
    public boolean isUserLocked () throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.isUserLocked(); }
        finally { engine.logout(); } }

    public void lockGroup (String groupName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        // Void operations follow the same bracket: if delegatee throws, logout runs and the
        // exception propagates unchanged.
        try { delegatee.lockGroup(groupName); }
        finally { engine.logout(); } }

    public void lockRole (String groupName, String roleName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { delegatee.lockRole(groupName, roleName); }
        finally { engine.logout(); } }

    public void lockUser (String principalName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { delegatee.lockUser(principalName); }
        finally { engine.logout(); } }

    public void lockUser () throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { delegatee.lockUser(); }
        finally { engine.logout(); } }

    public void putGroup (Group group) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { delegatee.putGroup(group); }
        finally { engine.logout(); } }

    public void putRole (Role role) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { delegatee.putRole(role); }
        finally { engine.logout(); } }

    public void putUser (User user) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { delegatee.putUser(user); }
        finally { engine.logout(); } }

    public boolean removeGroup (String groupName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.removeGroup(groupName); }
        finally { engine.logout(); } }

    public boolean removeRole (String groupName, String roleName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.removeRole(groupName, roleName); }
        finally { engine.logout(); } }

    public boolean removeUser (String principalName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.removeUser(principalName); }
        finally { engine.logout(); } }

    public boolean renameGroup (String oldGroupName, String newGroupName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.renameGroup(oldGroupName, newGroupName); }
        finally { engine.logout(); } }

    public boolean renameRole (String groupName, String oldRoleName, String newRoleName)
        throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.renameRole(groupName, oldRoleName, newRoleName); }
        finally { engine.logout(); } }

    public long sizeGroups () throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.sizeGroups(); }
        finally { engine.logout(); } }

    public long sizeUsers () throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { return delegatee.sizeUsers(); }
        finally { engine.logout(); } }

    public void unlockGroup () throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { delegatee.unlockGroup(); }
        finally { engine.logout(); } }

    public void unlockRole () throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { delegatee.unlockRole(); }
        finally { engine.logout(); } }

    public void unlockUser (String principalName) throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { delegatee.unlockUser(principalName); }
        finally { engine.logout(); } }

    public void unlockUser () throws EngineException, RemoteException
        { engine.remoteLogin(wrappedSubject);
        try { delegatee.unlockUser(); }
        finally { engine.logout(); } }

    /**
     * Stores the three collaborators without checks or copying; a null engine makes every method
     * throw NullPointerException at remoteLogin before anything is delegated.
     */
    public SecurityAdministratorSecured (EngineImpl engine, WrappedSubject wrappedSubject,
                                         SecurityAdministrator delegatee)
        { this.delegatee = delegatee;
          this.engine = engine;
          this.wrappedSubject = wrappedSubject; }
}
