/*
 * Builds engines, configurations, cluster and RMI lookups, and security objects for callers of the
 * abstract factory. Loading the class registers a URL handler package and caches whether the
 * running JVM is supported, and the constructor refuses to build a factory when it is not. The
 * configuration builders produce a ConfigurationImpl that flows into makeEngine, which picks an
 * RMI server engine or a local engine from the configuration's flags. Some collaborators are
 * loaded by class name at call time, and any failure there comes back wrapped in EngineException.
 * RMI lookups go through the private lookup methods, which fetch a registry stub and check its
 * type before returning it.
 */
package prisato;

import flux.Cluster;
import flux.Configuration;
import flux.DatabaseType;
import flux.Engine;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.LocalSecurity;
import flux.RemoteSecurity;
import flux.Securable;
import flux.Version;
import flux.jmx.JmxFactory;
import flux.runtimeconfiguration.RuntimeConfigurationFactory;
import flux.ui.UiFactory;

import prisato.jmx.JmxFactoryImpl;
import prisato.rmi.EngineRmiServer;
import prisato.runtimeconfiguration.RuntimeConfigurationFactoryImpl;
import prisato.util.ArgVerifier;
import prisato.util.CryptUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;
import java.util.Set;

public class FactoryImpl extends Factory {
  static {
    // Runs once when the class loads, before any instance exists, so URL handlers under the
    // prisato package can be found by the time any URL is built.
    registerSecureFtpHandler();
    // The result is computed once per class load and kept in a static field, so every later
    // constructor call reads it instead of testing the JVM again.
    jvmVersionOK = checkJVMVersion();
  }
  
  private static final boolean checkJVMVersion() {
    return JvmVersionTester.isJvmSupportedVersion();
  }
  
  /**
   * Adds "prisato" to the handler package list without dropping packages already listed there.
   * For example, "com.a" becomes "com.a|prisato".
   */
  private static final void registerSecureFtpHandler() {
    String protocolHandlers = System.getProperty("java.protocol.handler.pkgs");

    String ourHandlerPkg = "prisato";

    if (protocolHandlers == null || protocolHandlers.length() == 0)
      System.setProperty(
          "java.protocol.handler.pkgs",
          ourHandlerPkg);
    else {
      // This is a substring test, so a list that already contains "prisato" anywhere, even inside
      // a longer package name, is left unchanged. Running this twice therefore never appends a
      // second copy.
      if (protocolHandlers.indexOf(ourHandlerPkg) < 0)
        System.setProperty(
            "java.protocol.handler.pkgs",
            protocolHandlers + "|" + ourHandlerPkg);
    }
  }

  public Version getVersion() {
    return this.version;
  }
  
  /**
   * Finds clusters through a static findClusters method on a class resolved by name, so no
   * compile-time link to that class is needed. A port of zero passes the non-negative check.
   * Failures of any kind, including ones thrown inside findClusters and surfacing from
   * Method.invoke, are wrapped in EngineException.
   */
  public Set lookupClusters(String clusterAddress, int clusterPort) throws EngineException, IllegalArgumentException {
    ArgVerifier.verifyArgument("cluster address", clusterAddress);
    ArgVerifier.verifyNonNegativeNumber("cluster port", clusterPort);
    
    try {
      Class c = ClassForName.forName("prisato.ClusterFinder");
      Method m = c.getMethod("findClusters", new Class[] {String.class, int.class});
      // The null target works here only because invoke ignores the target for a static method, and
      // the port is boxed to fit the Object[] argument list.
      return(Set)m.invoke(null, new Object[] {clusterAddress, new Integer(clusterPort)});
    }
    catch (Exception e) {
      throw new EngineException(e);
    }
  }
  
  public Cluster lookupCluster(Configuration configuration) throws EngineException {
    // No arguments are checked here, unlike the host-based lookups below.
    return new ClusterImplThatDirectlyHitsDatabase(configuration);
  }
  
  public Cluster lookupCluster(String host, int port, String bindName) throws EngineException, IllegalArgumentException, NotBoundException, RemoteException {
    return internalLookupCluster(host, bindName, port, null, null);
  }
  
  /**
   * The shared path for both host-based lookups. The unauthenticated overload passes null for
   * username and password, while the other passes verified credentials. Note that bindName comes
   * before port here, the reverse of the public methods' order.
   */
  private final Cluster internalLookupCluster(String host, String bindName, int port, String username, String password) throws EngineException, NotBoundException, RemoteException {
    ArgVerifier.verifyArgument("host", host);
    ArgVerifier.verifyArgument("bind name", bindName);
    ArgVerifier.verifyNonNegativeNumber("port", port);
    return new ClusterImplDiscoveredUsingManualDiscovery(host, bindName, port, username, password);
  }
  
  public Cluster lookupCluster(String host, int port, String bindName, String username, String password)
      throws IllegalArgumentException, EngineException, NotBoundException, RemoteException {
    // Credentials are checked before host, bind name and port, so a call missing both a username
    // and a host reports the username first.
    ArgVerifier.verifyArgument("username", username);
    ArgVerifier.verifyArgument("password", password);
    return internalLookupCluster(host, bindName, port, username, password);      
  }
  
  public RemoteSecurity lookupRemoteSecurity(Configuration configuration) throws NotBoundException, RemoteException {
    return (RemoteSecurity)lookup(configuration, RemoteSecurity.class);
  }
  
  public Engine lookupRmiEngine(Configuration config) throws EngineException,
                                                             RemoteException,
                                                             NotBoundException {
    return (Engine)lookup(config, Engine.class);
  }

  public Engine lookupRmiEngine(String host) throws EngineException,
                                                    RemoteException,
                                                    NotBoundException {
    // Only the host is set, so the registry port and server name keep whatever defaults
    // ConfigurationImpl gives them.
    Configuration config = makeConfiguration();
    config.setHost(host);
    return lookupRmiEngine(config);
  }

  public Engine lookupRmiEngine(String host, int port) throws EngineException,
                                                              RemoteException,
                                                              NotBoundException {
    Configuration config = makeConfiguration();
    config.setHost(host);
    config.setRegistryPort(port);
    return lookupRmiEngine(config);
  }

  public Engine lookupRmiEngine(String host, int port, String serverName) throws EngineException,
                                                                                 RemoteException,
                                                                                 NotBoundException {
    Configuration config = makeConfiguration();
    config.setHost(host);
    config.setRegistryPort(port);
    config.setServerName(serverName);
    return lookupRmiEngine(config);
  }

  public Configuration makeConfiguration() throws EngineException {
    return new ConfigurationImpl();
  }
  
  public Configuration makeConfiguration(Properties properties) throws EngineException {
    // A null argument is rejected with IllegalArgumentException rather than EngineException, even
    // though the method declares only the latter.
    if(properties == null)
      throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("properties"));
    else
      return new ConfigurationImpl(properties);
  }

  public Configuration makeConfiguration(String xml) throws EngineException {
    // String.getBytes() encodes with the platform default charset, and the converter reads those
    // bytes back.
    InputStream inputStream = new ByteArrayInputStream(xml.getBytes());

    Configuration result = makeConfigurationFromXml(inputStream);

    try {
      inputStream.close();
    }
    catch(IOException e) {
      throw new EngineException(e);
    }

    return result;
  }
  
  /**
   * The caller keeps ownership of the stream, which is read fully but not closed here.
   */
  public Configuration makeConfigurationFromProperties(InputStream propertiesInputStream) throws EngineException {
    Properties props = new Properties();
    
    try {
      props.load(propertiesInputStream);
    }
    catch (IOException e) {
      throw new EngineException(e);
    }

    return new ConfigurationImpl(props);
  }
  
  public Configuration makeConfigurationFromProperties(String propertiesFile) throws EngineException {
    // The Loader resolves the file name to a Loaded holder, and that holder's stream is null when
    // nothing was found.
    Loaded   resource = new Loader().load(propertiesFile);
    
    try {
      Properties   props;

      props = loadProperties(propertiesFile, resource);
      
      return new ConfigurationImpl(props);
    }
    catch (IOException e) {
      throw new EngineException(e);
    }
    finally {
      // The finally block closes the stream whether loading succeeded or threw. Close errors are
      // swallowed so that they cannot replace the configuration or the original exception.
      if (resource.getResource() != null) {
        try {resource.getResource().close();} catch (IOException e) {}
      }
    }
  }
  
  private final Properties loadProperties(String propertiesFile, Loaded resource) throws EngineException, IOException {
    Properties   props = new Properties();
    InputStream  inStream = resource.getResource();
    
    // A missing resource becomes a clear not-found error instead of a failure inside
    // Properties.load.
    if (inStream == null) {
      throw new EngineException(ErrorMessages.makeCouldNotFindConfigFileError(propertiesFile));
    }
    
    props.load(inStream);
    return props;      
  }

  /**
   * Converts XML to Properties through a converter class resolved by name at call time, then wraps
   * the result. Reflection errors, conversion errors and a missing class all surface as
   * EngineException.
   */
  public Configuration makeConfigurationFromXml(InputStream xmlInputStream) throws EngineException {
    try {
      Class c = ClassForName.forName("prisato.xml.four_two_converter.XmlToProperties");
      Method m = c.getMethod("convert", new Class[] {InputStream.class});
      Properties props = (Properties)m.invoke(c, new Object[] {xmlInputStream});
      return new ConfigurationImpl(props);
    }
    catch (Exception e) {
      throw new EngineException(e);
    }
  }

  public String makeEncryptedPassword(String password) throws EngineException {
    return CryptUtil.encrypt(password, null);
  }

  /**
   * Same converter as the stream overload, but this one calls the convert variant that takes a
   * String file argument.
   */
  public Configuration makeConfigurationFromXml(String xmlFile) throws EngineException {
    try {
      Class c = ClassForName.forName("prisato.xml.four_two_converter.XmlToProperties");
      Method m = c.getMethod("convert", new Class[] {String.class});
      Properties props = (Properties)m.invoke(c, new Object[] {xmlFile});
      return new ConfigurationImpl(props);
    }
    catch (Exception e) {
      throw new EngineException(e);
    }
  }

  public RuntimeConfigurationFactory makeRuntimeConfigurationFactory() {
    return new RuntimeConfigurationFactoryImpl();
  }

  public Engine makeEngine() throws EngineException {
    // The default configuration is used as is. A RemoteException can only come from the RMI server
    // branch of makeEngine, and it is rewrapped here because this overload declares only
    // EngineException.
    Configuration config = new ConfigurationImpl();
    try {
      return makeEngine(config);
    }
    catch (RemoteException e) {
      throw new EngineException(e);
    }
  }
  
  public Engine makeEngine(Configuration config) throws EngineException, RemoteException {
    Engine engine = null;

    // An RMI server configuration with security enabled is rejected before anything is built. For
    // example, rmiServer true with security false yields an EngineRmiServer, and rmiServer false
    // always goes to EngineImpl.makeEngine, whatever the security flag says.
    if (config.getRmiServer()) {
      if (config.getSecurityEnabled()) {
        throw new IllegalStateException(ErrorMessages.makeRmiAndSecurityEnabledError());
      }
      engine = new EngineRmiServer(config);
    }
    else {
      engine = EngineImpl.makeEngine(config);
    }

    return engine;
  }
  
  public UiFactory makeUiFactory() throws EngineException {
    try {
      Class uiFactoryClass = ClassForName.forName("prisato.ui.UiFactoryImpl");
      // Class.newInstance needs an accessible no-argument constructor, and its absence, like a
      // missing class, is reported as EngineException.
      return (UiFactory)uiFactoryClass.newInstance();
    }
    catch (Exception e) {
      throw new EngineException(e);
    }
  }

  public Engine makeJ2seEngine(
                               DatabaseType databaseType,
                               String driver,
                               String url,
                               String username,
                               String password,
                               int maxConnections,
                               String tablePrefix)
      throws EngineException {

    // The RMI server flag is not set here, so which engine type results depends on
    // ConfigurationImpl's default for it.
    Configuration config = new ConfigurationImpl();
    config.setDatabaseType(databaseType);
    config.setDriver(driver);
    config.setUrl(url);
    config.setJdbcUsername(username);
    config.setJdbcPassword(password);
    config.setMaxConnections(maxConnections);
    config.setTablePrefix(tablePrefix);

    try {
      return makeEngine(config);
    }
    catch (RemoteException e) {
      throw new EngineException(e);
    }
  }

  public Engine makeJ2seRmiEngine(
                                  DatabaseType databaseType,
                                  String driver,
                                  String url,
                                  String username,
                                  String password,
                                  int maxConnections,
                                  String tablePrefix,
                                  String serverName,
                                  int registryPort,
                                  boolean createRegistry)
      throws EngineException,
             RemoteException {

    Configuration config = makeConfiguration();
    config.setDatabaseType(databaseType);
    config.setDriver(driver);
    config.setUrl(url);
    config.setJdbcUsername(username);
    config.setJdbcPassword(password);
    config.setMaxConnections(maxConnections);
    config.setTablePrefix(tablePrefix);
    config.setServerName(serverName);
    config.setRegistryPort(registryPort);
    config.setCreateRegistry(createRegistry);
    // Forcing the RMI server flag sends makeEngine down the EngineRmiServer branch. It throws
    // IllegalStateException if the configuration has security enabled.
    config.setRmiServer(true);

    return makeEngine(config);
  }

  public JmxFactory makeJmxFactory() throws EngineException {
    return new JmxFactoryImpl();
  }
  
  public Engine makeRmiEngine() throws EngineException, RemoteException {
    Configuration config = makeConfiguration();
    config.setRmiServer(true);
    
    return makeEngine(config);
  }
  
  public EngineHelper makeEngineHelper() {
    return new EngineHelperImpl();
  }

  public Engine wrapEngine(Engine engine, int count, String delayTimeExpression, String expirationTimeExpression) {
    // The returned object is whatever RetryProxy.newInstance builds from the engine and the three
    // retry settings, cast to Engine.
    return (Engine) RetryProxy.newInstance(engine, count, delayTimeExpression, expirationTimeExpression);
  }

  public LocalSecurity makeLocalSecurity() {
    return new LocalSecurityImpl();
  }
  
  public RemoteSecurity makeRemoteSecurity(boolean createRegistry,
                                           int registryPort,
                                           String serverName,
                                           int rmiPort,
                                           Engine engine)
      throws EngineException, RemoteException {
    
    // The fields set here describe where the security service is published. The checks themselves
    // happen in the overload this delegates to.
    Configuration configuration = makeConfiguration();

    configuration.setCreateRegistry(createRegistry);
    configuration.setRegistryPort(registryPort);
    configuration.setServerName(serverName);
    configuration.setRmiPort(rmiPort);

    return makeRemoteSecurity(configuration, engine);
  }

  public RemoteSecurity makeRemoteSecurity(Configuration configuration,
                                           Engine engine)
      throws EngineException, RemoteException {

    // The checks run in this order, so a null engine fails the instanceof test and reports the
    // local-engine-only error before the configuration is looked at. Security must be enabled on
    // the engine's own configuration, not on the one passed in.
    if (!(engine instanceof EngineImpl)) {
      throw new IllegalArgumentException(ErrorMessages.makeLocalEngineOnly());
    }
    if (configuration == null) {
      throw new IllegalArgumentException(ErrorMessages.makeNullError("configuration"));
    }
    if (!((EngineImpl)engine).getConfigurationWithOutLogIn().getSecurityEnabled()) {
      throw new IllegalArgumentException(ErrorMessages.makeSecurityNotEnabled());
    }
    
    return new RemoteSecurityImpl(configuration, (EngineImpl) engine);
  }  
  
  private final Remote lookup(String host, int port, String registryBindName, Class targetType) throws RemoteException, NotBoundException {
    // getRegistry only builds a stub. Contacting the registry happens in lookup, which throws
    // NotBoundException when the name is unbound.
    Registry registry = LocateRegistry.getRegistry(host, port);
    Remote remote = registry.lookup(registryBindName);

    // The type check turns a wrong binding into a RemoteException naming both types. For example,
    // asking for Engine.class when a RemoteSecurity is bound under that name fails here, not later
    // at the caller's cast.
    if (!targetType.isInstance(remote)) {
      throw new RemoteException(ErrorMessages.makeWrongRemoteType(targetType, remote.getClass()));
    }

    return remote;
  }
  
  private final Remote lookup(Configuration config, Class targetType) throws RemoteException, NotBoundException {
    return lookup(config.getHost(), config.getRegistryPort(), config.getServerName(), targetType);
  }

  public Securable lookupRemote(Configuration config) throws RemoteException,
  NotBoundException {
    return lookupRemote(config.getHost(), config.getRegistryPort(), config
        .getServerName());
  }

  public Securable lookupRemote(String host, int port, String registryBindName) throws RemoteException, NotBoundException {
    // Passing Remote.class makes the first check accept any bound stub, and the Securable test
    // below then gives the specific type error.
    Remote remote = lookup(host, port, registryBindName, Remote.class);

    if (!(remote instanceof Securable))
      throw new RemoteException(ErrorMessages.makeWrongRemoteType(Securable.class, remote.getClass()));

    return (Securable) remote;
  }

  /**
   * Works like the XML stream builder, except that it passes false as the second ConfigurationImpl
   * argument, which the other builders omit. The stream is left open for the caller.
   */
  public Configuration makeConfigurationFromXmlWithoutDBClassLoad(FileInputStream in) throws EngineException {
    try {
      Class c = ClassForName.forName("prisato.xml.four_two_converter.XmlToProperties");
      Method m = c.getMethod("convert", new Class[] {InputStream.class});
      Properties props = (Properties)m.invoke(c, new Object[] {in});
      return new ConfigurationImpl(props, false);
    }
    catch (Exception e) {
      throw new EngineException(e);
    }
  }

 /**
  * This is the properties counterpart of the method above. It also passes false to
  * ConfigurationImpl and leaves the stream open.
  */
 public Configuration makeConfigurationFromPropertiesWithoutDBClassLoad(FileInputStream in) throws EngineException {
    Properties props = new Properties();
    
    try {
      props.load(in);
    }
    catch (IOException e) {
      throw new EngineException(e);
    }

    return new ConfigurationImpl(props, false);  
  }

  public FactoryImpl() {
    // The static check already ran at class load, so an unsupported JVM makes every construction
    // throw IllegalStateException, listing the supported JVMs.
    if (!jvmVersionOK) {
      throw new IllegalStateException(ErrorMessages.makeJVMVersionNotSupportedError(JvmVersionTester.getSupportedJvmsString()));
    }
  }


  
  /**
   * This has no initializer, so the value assigned in the static block stands. Static initializers
   * run in textual order, so an added "= false" here would run after the block and overwrite the
   * check result.
   */
  private static boolean jvmVersionOK;

  /**
   * Each factory instance holds its own VersionImpl, and getVersion returns that same object every
   * time.
   */
  private Version         version = new VersionImpl();
}
