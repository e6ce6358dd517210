/*
 * Routes login and logout either to a cluster, where the credentials are only stored through
 * setLoginInfo, or to an engine, which must be a local EngineImpl. Each engine login and logout
 * first checks the engine's concrete type and throws EngineException if it is not EngineImpl, then
 * casts and delegates.
 */
package prisato;

import flux.Cluster;
import flux.Engine;
import flux.EngineException;
import flux.LocalSecurity;

import javax.security.auth.Subject;

public class LocalSecurityImpl implements LocalSecurity
{
    public boolean isLoggedIn(Engine engine)
    {
        // There is no type check here, so an engine that is not an EngineImpl gives a
        // ClassCastException rather than an EngineException.
        return ((EngineImpl) engine).isLoggedIn();
    }


    public void login(Cluster cluster, String username, String password) throws EngineException
    {
        cluster.setLoginInfo(username, password);
    }


    public void logout(Cluster cluster) throws EngineException
    {
        // Logging out of a cluster means storing null for both username and password.
        cluster.setLoginInfo(null, null);
    }


    public void login(Engine engine, String username, String password) throws EngineException
    {
        verifyEngineIsNotLookedUpByRemoteSecurity(engine);
        ((EngineImpl) engine).login(username, password);
    }


    public void login(Engine engine, Subject subject) throws EngineException
    {
        verifyEngineIsNotLookedUpByRemoteSecurity(engine);
        ((EngineImpl) engine).login(subject);
    }


    public void logout(Engine engine) throws EngineException
    {
        verifyEngineIsNotLookedUpByRemoteSecurity(engine);
        ((EngineImpl) engine).logout();
    }


    public void verifyEngineIsNotLookedUpByRemoteSecurity(Engine engine) throws EngineException
    {
        // instanceof is false for null too, so a null engine also gets this EngineException.
        if ((engine instanceof EngineImpl) == false)
        {
            throw new EngineException(ErrorMessages.makeAttemptingToUseAnEngineThatWasLookedUpWithRemoteSecurity());
        }
    }
}
