package flux;

import javax.security.auth.Subject;

/**
    This interface represents a subset of
    the Java Security API.
*/

public interface LocalSecurity
{
    /**
        Determines whether the given engine is logged into.
        @return <CODE>true</CODE> if logged in
        otherwise false.
    */
    public boolean isLoggedIn(Engine engine);

    /**
        Logs into the supplied cluster.
        @param cluster The cluster connection.
        @param user The login user name.
        @param password The login password.
    */
    public void login(Cluster cluster, String user, String password)
        throws EngineException;

    /**
        Logs into the supplied engine object using the
        given subject.
        @param subject The subject.
    */
    public void login(Engine engine, Subject subject)
        throws EngineException;

    /**
        Logs into the supplied engine object.
        @param engine The user's Engine reference.
        @param user The login user name.
        @param password The login password.
    */
    public void login(Engine engine, String user, String password)
        throws EngineException;
    
    /**
        Logs out of the engine.
    */
    public void logout(Engine engine) throws EngineException;

    /**
        Logs out of the cluster.
    */
    public void logout(Cluster cluster) throws EngineException;
}
