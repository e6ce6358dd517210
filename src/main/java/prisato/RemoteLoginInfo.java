/*
 * Tracks remote logins per username, keeping a reference count, the JAAS LoginContext and a
 * per-user RMI engine server, plus each subject's last access time. login registers a user,
 * isLoggedIn counts a repeat login, and logout releases one count; only when the count reaches
 * zero is the server unexported and the user dropped from all three maps. logoutOldSubjects evicts
 * subjects whose last access is 24 hours old or more. Every public method except
 * getRemoteEngineInstance synchronizes on this object.
 */
package prisato;

import flux.Configuration;
import flux.Engine;

import prisato.rmi.EngineRmiServer;
import prisato.security.WrappedSubject;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class RemoteLoginInfo
{
    /**
     * Maps a username to its LoginCounter. subjectToLoginContext and subjectToDate are keyed by
     * the same subjects, and entries are added and removed alongside this map.
     */
    private Map usernameToLoginContext;
    private Map subjectToLoginContext;
    private Map subjectToDate;

    /**
     * The username must already be in the map; otherwise the lookup yields null and the call
     * throws NullPointerException.
     */
    public synchronized WrappedSubject get(String username)
    {
        LoginContext lc =
            ((LoginCounter)usernameToLoginContext.get(username)).getLoginContext();
        return new WrappedSubject(username, lc, lc.getSubject(), true);
    }
    
    /**
     * A true result also adds one to the login count, so each true result needs a matching logout.
     * isLoggedInSimpleCheck tests without counting.
     */
    public synchronized boolean isLoggedIn(String username)
    {
        if(usernameToLoginContext.containsKey(username))
        {
            ((LoginCounter)usernameToLoginContext.get(username)).incrementCount();
            return true;
        }
        return false;
    }

    public synchronized boolean isLoggedInSimpleCheck(String username)
    {
        return usernameToLoginContext.containsKey(username);
    }
    
    /**
     * The counter goes into the map before get(username) is called, because get reads it back from
     * there to build the subject passed to EngineSecured.
     */
    public synchronized void login(String username, LoginContext lc,
        Configuration config, EngineImpl engine)
    throws RemoteException
    {
        LoginCounter counter = new LoginCounter(lc);
        usernameToLoginContext.put(username, counter);
        counter.setRemoteEngine(new EngineRmiServer(config,
            new EngineSecured(engine, get(username), engine))); 
        subjectToLoginContext.put(lc.getSubject(), lc);
        subjectToDate.put(lc.getSubject(), new Date());
    }
    
    /**
     * Returns the LoginContext only when the last count is released, leaving the caller to log it
     * out; otherwise returns null. For example, two logins followed by one logout leave a count of
     * 1 and return null.
     */
    public synchronized LoginContext logout(String username)
    {
        LoginCounter counter =
            (LoginCounter)usernameToLoginContext.get(username);
        if (counter != null)
        {
            counter.decrementCount();
            if (counter.getLoginCount() == 0)
            {
                counter.getEngineRmiServer().unexport();
                LoginContext lc = counter.getLoginContext();
                usernameToLoginContext.remove(username);
                subjectToLoginContext.remove(lc.getSubject());
                subjectToDate.remove(lc.getSubject());
                return lc;
            }
        }
        return null;
    }
    
    public synchronized void upateDate(Subject s)
    {
        subjectToDate.put(s, new Date());
    }
    
    /**
     * Removes every subject whose last access is at or before now minus 24 hours. Removal goes
     * through the iterator so the loop over subjectToDate stays valid; the subject is then logged
     * out and dropped from the other two maps.
     */
    public synchronized void logoutOldSubjects()
    {
        long timeOutDate = 
            System.currentTimeMillis() - RemoteSecurityImpl.AutoLogout.TWENTY_FOUR_HOURS;
        Iterator it = subjectToDate.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            Subject subject = (Subject)entry.getKey();
            Date d = (Date)entry.getValue();
            if (d.getTime() <= timeOutDate)
            {
                it.remove();
                LoginContext lc = removeFromSubjectMap(subject);
                removeFromUsernameMap(lc);
            }
        }
    }
    
    /**
     * A LoginException from logout is ignored so that eviction carries on for the remaining
     * subjects.
     */
    private final LoginContext removeFromSubjectMap(Subject subject)
    {
        LoginContext lc =
            (LoginContext)subjectToLoginContext.remove(subject);
        if (lc != null)
        {
            try
            {
                lc.logout();
            }
            catch(LoginException e)
            {}
        }
        return lc;
    }
    
    /**
     * Matches by identity of the LoginContext, unexports that user's server and stops at the first
     * match.
     */
    private final void removeFromUsernameMap(LoginContext lc)
    {
        Iterator lcs = usernameToLoginContext.values().iterator();
        while(lcs.hasNext())
        {
            LoginCounter loginCounter = (LoginCounter)lcs.next();
            LoginContext loginContext = loginCounter.getLoginContext();
            if (loginContext == lc)
            {
                loginCounter.getEngineRmiServer().unexport();
                lcs.remove();
                break;
            }
        }
    }
    
    public Engine getRemoteEngineInstance(String username)
    {
        return
            ((LoginCounter)usernameToLoginContext.get(username))
                .getEngineRmiServer();
    }
    
    private static class LoginCounter
    {
        private final LoginContext lc;
        private int loginCount;
        private EngineRmiServer engineRmiServer;
        
        public EngineRmiServer getEngineRmiServer()
        {
            return engineRmiServer;
        }
        
        public LoginContext getLoginContext()
        {
            return lc;
        }
        public int getLoginCount()
        {
            return loginCount;
        }
        public void incrementCount()
        {
            loginCount++;
        }
        public void decrementCount()
        {
            loginCount--;
        }
        public void setRemoteEngine(EngineRmiServer engineRmiServer)
        {
            this.engineRmiServer = engineRmiServer;
        }
        public LoginCounter(LoginContext lc)
        {
            this.lc = lc;
            // A new counter starts at 1, for the login that created it.
            loginCount = 1;
        }
    }
    
    
    public RemoteLoginInfo()
    {
        this.usernameToLoginContext = new HashMap();
        this.subjectToLoginContext = new HashMap();
        this.subjectToDate = new HashMap();
    }
}
