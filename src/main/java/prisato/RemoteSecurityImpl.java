/*
 * Provides remote login for a secured engine: it binds itself over RMI, authenticates users and
 * hands each one an Engine served through their own RMI server. Session state lives in a
 * RemoteLoginInfo. An AutoLogout thread started by the constructor sweeps it every hour until
 * shutdown calls quit.
 */
package prisato;

import flux.Configuration;
import flux.Engine;
import flux.EngineException;
import flux.RemoteSecurity;
import flux.logging.Logger;

import prisato.rmi.RmiServerImpl;
import prisato.security.SubjectManager;

import java.rmi.RemoteException;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class RemoteSecurityImpl
extends RmiServerImpl
implements RemoteSecurity
{

    private final EngineImpl engine;
    private final Configuration config;
    private final RemoteLoginInfo info;
    private final AutoLogout autoLogout;

    
    
    protected Logger getLogger()
    {
        return this.engine.getMaster().getSystemLogger();
    }
    
    protected void shutdown() 
    throws EngineException
    {
        if (this.autoLogout != null)
            autoLogout.quit();
    }
    
    
    public boolean isLoggedIn(String username)
    {
        return info.isLoggedInSimpleCheck(username);
    }

    public Engine login(String username, String password)
    throws EngineException, RemoteException
    {
        StringUtil.verifyString(username, "username");
        StringUtil.verifyString(password, "password");
        
        // Locking info makes the logged-in check and the registration one step relative to other
        // RemoteLoginInfo calls, which synchronize on the same object.
        synchronized(info)
        {
        
            if (engine.isGroupExpired(username))
                throw new EngineException(
                ErrorMessages.makeGroupHasExpiredError());
            // Credentials are checked on every call. If the user already has a session, its count
            // goes up and the existing engine is returned, and this new LoginContext is not
            // stored.
            LoginContext lc =
                SubjectManager.makeLoginContextAndLogin(engine.getMaster(),
                    username,
                    password);
            if (!info.isLoggedIn(username))
                info.login(username, lc, this.config, this.engine);
            return info.getRemoteEngineInstance(username);
        }
    }
    
    public void logout(String username)
    throws EngineException
    {
        // A non-null context means the last login count has been released.
        LoginContext lc = info.logout(username);
        if (lc != null)
        {
            try
            {
                lc.logout();
            }
            catch(LoginException e)
            {
                throw new EngineException(e);
            }
        }
    }

    public void updateLastAccessTime(Subject s)
    {
        this.info.upateDate(s);
    }
    

    public boolean isSecured() throws RemoteException
    {
        return true;
    }

    public RemoteSecurityImpl(Configuration config, EngineImpl engine)
    throws RemoteException, EngineException
    {
        // info is created before binding and before registration with the engine. The auto logout
        // thread starts last, once info exists.
        super(config);
        this.info = new RemoteLoginInfo();
        this.engine = engine;
        this.config = config;
        attemptToBind(config);
        engine.setRemoteSecurity(this);

        engine.updateClusterInfoForSecureEngine(config);
        this.autoLogout = new AutoLogout(this.info);
    }
    
    public static class AutoLogout
    extends Thread
    {
        /**
         * One hour is 3,600,000 ms, so TWENTY_FOUR_HOURS is 86,400,000 ms.
         */
        private static final long ONE_HOUR = 1000 * 60 * 60; // 1 hour
        public static final long TWENTY_FOUR_HOURS = ONE_HOUR * 24;
        
        private RemoteLoginInfo info;
        private boolean quit;
        
        private final synchronized boolean isQuit()
        {
            return this.quit;
        }
        
        public synchronized void quit()
        {
            this.quit = true;
            this.interrupt();
        }
    
        /**
         * With one sweep per hour, a subject last accessed at hour 0 is evicted at the first sweep
         * at or after hour 24, which can be up to about 25 hours later. An interrupt from quit
         * ends the sleep, and the thread returns.
         */
        public void run()
        {
            while(!isQuit())
            {
                try{
                    sleep(ONE_HOUR);
                }catch(InterruptedException e){
                    return;
                }
                info.logoutOldSubjects();
            }
        }
        
        public AutoLogout(RemoteLoginInfo info)
        {
            this.info = info;
            this.start();
        }
    }
}
