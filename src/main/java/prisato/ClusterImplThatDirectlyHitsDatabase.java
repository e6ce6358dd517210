/*
 * Provides cluster operations through short-lived Master objects built over a copy of the given
 * configuration, instead of calling a running engine. The constructor reads the cluster name and
 * engine set once, without security checks, and getName and getEngines return those cached values.
 * start, stop and setName each build a fresh Master and register it by engine name when security
 * is on. Each then logs in with the inherited username and password and runs its command with
 * security checks. A finally block logs out, unregisters and disposes the Master.
 */
package prisato;

import flux.Configuration;
import flux.EngineException;
import flux.logging.LoggerType;

import prisato.security.EngineNameAndMasterRegistry;
import prisato.security.Secured;
import prisato.security.SubjectManager;

import java.util.Set;

import javax.security.auth.Subject;

/**
 * Cluster class that provides the cluster capabilities by using the database
 * directly instead of calling down to a running engine; this requires a
 * database connection.
 *
 */
public class ClusterImplThatDirectlyHitsDatabase extends
        AbstractClusterImpl implements Secured {

    private Configuration config;
    private SubjectManager sm;
    private String name;
    /**
     * Read once at construction and not refreshed afterwards.
     */
    private Set engineInfos;
    
    
    public Subject getSubject() throws EngineException{
        return sm.getSubject();
    }
    
    private final void login(String username, String password) throws EngineException {
        sm.login(username, password);
    }
    
    private final void logout() throws EngineException {
        sm.logout();
    }
    
    public void start() throws EngineException {
        Master master = new Master(null, config, false, false);
        // loggedIn makes sure logout runs only after a successful login.
        boolean loggedIn = false;
        if (config.getSecurityEnabled()) {
            EngineNameAndMasterRegistry.updateMaster(config.getName(), master);
        }
        
        try {
            if (config.getSecurityEnabled()) {
                login(username, password);
                loggedIn = true;
            }
            new ClusterStart(master, this, sm).runWithSecurityChecks();
        }
        finally {
            if (config.getSecurityEnabled()) {
                if (loggedIn)
                    logout();
                EngineNameAndMasterRegistry.unregisterMaster(config.getName());
            }
            // Runs even when the command or the login throws, so each call releases its own
            // Master.
            master.dispose();
        }
    }

    public void stop() throws EngineException {
        Master master = new Master(null, config, false, false);
        if (config.getSecurityEnabled()) {
            EngineNameAndMasterRegistry.registerMaster(config.getName(), master);
        }
        boolean loggedIn = false;
        try {
            if (config.getSecurityEnabled()) {
                login(username, password);
                loggedIn = true;
            }
            new ClusterStop(master, this, sm).runWithSecurityChecks();
        }
        finally {
            if (config.getSecurityEnabled()) {
                if (loggedIn)
                    logout();
                EngineNameAndMasterRegistry.unregisterMaster(config.getName());
            }
            master.dispose();
        }
    }

    public Set getEngines() {
        return engineInfos;
    }

    public String getName() {
        return name;
    }

    public void setName(String clusterName) throws EngineException{
        Master master = new Master(null, config, false, false);
        boolean loggedIn = false;
        if (config.getSecurityEnabled()) {
            EngineNameAndMasterRegistry.registerMaster(config.getName(), master);
        }        

        try {
            if (config.getSecurityEnabled()) {
                login(username, password);
                loggedIn = true;
            }
            new ClusterSetName(master, this, sm, clusterName).runWithSecurityChecks();
        }
        finally {
            if (config.getSecurityEnabled()) {
                if (loggedIn)
                    logout();
                EngineNameAndMasterRegistry.unregisterMaster(config.getName());
            }
            master.dispose();
        }
    }

    public ClusterImplThatDirectlyHitsDatabase(Configuration configuration) throws EngineException {
        try {
        config = (Configuration)configuration.clone();
        
        Set loggerTypes = configuration.getLoggerTypes();
        // Internal logger types are dropped. If none remain, standard error is used, so the
        // short-lived masters still log somewhere.
        loggerTypes.remove(LoggerType.INTERNAL_ASYNCHRONOUS);
        loggerTypes.remove(LoggerType.INTERNAL_SYNCHRONOUS);
        if (loggerTypes.isEmpty())
            loggerTypes.add(LoggerType.STANDARD_ERROR);
        config.setLoggerTypes(loggerTypes);
        
        sm = new SubjectManager(config);
        Master master = new Master(null, config, false, false);
        // The Master is disposed after both reads, even when one fails. A field whose read failed
        // stays null.
        try {
            GetClusterName getclustername = new GetClusterName(master, this, sm);
            getclustername.runWithoutSecurityChecks();
            name = (String)getclustername.getCommandResult();
            
            ClusterGetAllEngines clusterGetAllEngines = new ClusterGetAllEngines(master, this, sm);
            clusterGetAllEngines.runWithoutSecurityChecks();
            engineInfos =  (Set)clusterGetAllEngines.getCommandResult();
        } finally {
            master.dispose();
        }
        }catch(CloneNotSupportedException e) {
            throw new EngineException(e);
        }
    }
}
