package flux;

import flux.ui.UiFactory;
import flux.jmx.JmxFactory;
import flux.runtimeconfiguration.RuntimeConfigurationFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Set;

/**
    The factory makes engines, their configurations and helpers,
    and looks up engines and other objects served over RMI.
    Get one from {@link #makeInstance()}.
*/
public abstract class Factory
{
    /**
        Returns a new factory.
        @return a new {@link Factory}.
    */
    public static Factory makeInstance()
    {
        // Loaded by name, so this API needs none of the engine's classes at compile time.
        try {
            // newInstance needs a public no-argument constructor and makes a new factory on every
            // call. An exception thrown by that constructor passes through unwrapped, even a
            // checked one.
            return (Factory) Class.forName("prisato.FactoryImpl").newInstance();
        }
        catch (ClassNotFoundException e) {
            // A missing implementation class is a setup fault, so it becomes an Error that callers
            // need not catch.
            throw new NoClassDefFoundError(e.getMessage());
        }
        catch (InstantiationException e) {
            // The class is abstract, an interface, or has no no-argument constructor.
            throw new IllegalStateException(e.toString());
        }
        catch (IllegalAccessException e) {
            // The class or its no-argument constructor is not public.
            throw new IllegalStateException(e.toString());
        }
    }

    /**
        Returns the version.
    */
    public abstract Version getVersion();

    /**
     * Looks up the clusters reached through the given address and port. The returned set is raw,
     * so callers cast its elements.
     */
    public abstract Set lookupClusters(String clusterAddress, int clusterPort) throws EngineException, IllegalArgumentException;

    /**
     * Looks up the remote security object named by the configuration.
     */
    public abstract RemoteSecurity lookupRemoteSecurity(Configuration configuration) throws NotBoundException, RemoteException;

    /**
     * Looks up an engine served over RMI, as named by the configuration.
     */
    public abstract Engine lookupRmiEngine(Configuration config) throws EngineException, RemoteException, NotBoundException;

    /**
     * Looks up an engine served over RMI on the given host.
     */
    public abstract Engine lookupRmiEngine(String host) throws EngineException, RemoteException, NotBoundException;

    /**
     * Looks up an engine served over RMI on the given host and registry port.
     */
    public abstract Engine lookupRmiEngine(String host, int port) throws EngineException, RemoteException, NotBoundException;

    /**
     * Looks up the engine bound under serverName in the registry at the given host and port.
     */
    public abstract Engine lookupRmiEngine(String host, int port, String serverName) throws EngineException, RemoteException, NotBoundException;

    /**
        Makes a new configuration.
    */
    public abstract Configuration makeConfiguration() throws EngineException;

    /**
        Makes a new configuration.
    */
    public abstract Configuration makeConfiguration(Properties properties) throws EngineException;

    /**
        Makes a new configuration.
    */
    public abstract Configuration makeConfiguration(String xml) throws EngineException;

    /**
        Makes a new configuration from properties.
    */
    public abstract Configuration makeConfigurationFromProperties(InputStream propertiesInputStream) throws EngineException;

    /**
        Makes a new configuration from properties.
    */
    public abstract Configuration makeConfigurationFromProperties(String propertiesFile) throws EngineException;

    /**
        Makes a new configuration from xml.
    */
    public abstract Configuration makeConfigurationFromXml(InputStream xmlInputStream) throws EngineException;

    /**
        Makes a new encrypted password.
    */
    public abstract String makeEncryptedPassword(String password) throws EngineException;

    /**
        Makes a new configuration from xml.
    */
    public abstract Configuration makeConfigurationFromXml(String xmlFile) throws EngineException;

    /**
        Makes a new runtime configuration factory.
    */
    public abstract RuntimeConfigurationFactory makeRuntimeConfigurationFactory();

    /**
        Makes a new engine.
    */
    public abstract Engine makeEngine() throws EngineException;

    /**
        Makes a new engine.
    */
    public abstract Engine makeEngine(Configuration config) throws EngineException, RemoteException;


    /**
        Makes a new j2se engine.
    */
    public abstract Engine makeJ2seEngine(DatabaseType databaseType, String driver, String url, String username, String password, int maxConnections, String tablePrefix) throws EngineException;

    /**
        Makes a new j2se rmi engine.
    */
    public abstract Engine makeJ2seRmiEngine(DatabaseType databaseType, String driver, String url, String username, String password, int maxConnections, String tablePrefix, String serverName, int registryPort, boolean createRegistry) throws EngineException, RemoteException;

    /**
        Makes a new jmx factory.
    */
    public abstract JmxFactory makeJmxFactory() throws EngineException;

    /**
        Makes a new rmi engine.
    */
    public abstract Engine makeRmiEngine() throws EngineException, RemoteException;

    /**
        Makes a new engine helper.
    */
    public abstract EngineHelper makeEngineHelper();

    /**
     * Returns an engine that wraps the given one. The count and the two time expressions are
     * handed over as given.
     */
    public abstract Engine wrapEngine(Engine engine, int count, String delayTimeExpression, String expirationTimeExpression);


    /**
        Makes a new remote security.
    */
    public abstract RemoteSecurity makeRemoteSecurity(boolean createRegistry, int registryPort, String serverName, int rmiPort, Engine engine) throws EngineException, RemoteException;

    /**
        Makes a new remote security.
    */
    public abstract RemoteSecurity makeRemoteSecurity(Configuration configuration, Engine engine) throws EngineException, RemoteException;

    /**
     * Looks up the remote object named by the configuration, as a Securable.
     */
    public abstract Securable lookupRemote(Configuration config) throws RemoteException, NotBoundException;

    /**
     * Looks up the object bound under registryBindName in the registry at the given host and port.
     */
    public abstract Securable lookupRemote(String host, int port, String registryBindName) throws RemoteException, NotBoundException;

    /**
        Makes a new configuration from xml without dbclass load.
    */
    public abstract Configuration makeConfigurationFromXmlWithoutDBClassLoad(FileInputStream in) throws EngineException;

    /**
        Makes a new configuration from properties without dbclass load.
    */
    public abstract Configuration makeConfigurationFromPropertiesWithoutDBClassLoad(FileInputStream in) throws EngineException;

    /**
     * Looks up the cluster named by the configuration.
     */
    public abstract Cluster lookupCluster(Configuration configuration) throws EngineException;

    /**
     * Looks up the cluster bound under bindName in the registry at the given host and port.
     */
    public abstract Cluster lookupCluster(String host, int port, String bindName) throws EngineException, IllegalArgumentException, NotBoundException, RemoteException;

    /**
     * Same lookup as the overload above, but logs in with the given username and password.
     */
    public abstract Cluster lookupCluster(String host, int port, String bindName, String username, String password) throws IllegalArgumentException, EngineException, NotBoundException, RemoteException;


    /**
        Makes a new local security.
    */
    public abstract LocalSecurity makeLocalSecurity();

    /**
        Makes a new ui factory.
    */
    public abstract UiFactory makeUiFactory() throws EngineException;

}
