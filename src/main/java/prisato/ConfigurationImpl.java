package prisato;

import flux.CacheType;
import flux.Configuration;
import flux.DatabaseType;
import flux.EngineException;
import flux.logging.Level;
import flux.logging.LoggerType;
import flux.runtimeconfiguration.RuntimeConfigurationFactory;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.util.CryptUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Configuration held in fields, with defaults that run the engine on an embedded in-memory HSQL
 * database without RMI, security or clustering. Built from Properties, each setting is read from
 * the key named after it in upper case with underscores (DATABASE_TYPE, RMI_SERVER, REGISTRY_PORT,
 * ...). Sets are given as comma-separated lists (LOGGER_TYPES=INTERNAL_ASYNCHRONOUS), the property
 * settings as keys with the setting's key and a dot in front (SCRIPTING_LANGUAGES.javascript=...).
 * ENCRYPTED_JDBC_PASSWORD holds a password made by Factory.makeEncryptedPassword, used when
 * JDBC_PASSWORD is not given.
 */
public class ConfigurationImpl implements Configuration {
  /**
   * The defaults give an embedded in-memory HSQL database through the HSQL driver as user "sa"
   * with an empty password, and leave RMI, security and clustering off. readProperties replaces
   * any field whose matching key is present.
   */
  private String activeDirectoryAdminPassword = null;
  private String activeDirectoryAdminUsername = null;
  private String activeDirectoryKdc = null;
  private String activeDirectoryKerberosRealm = null;
  private String activeDirectoryLdapUrl = null;
  private String activeDirectorySearchBase = null;
  /**
   * Time windows, frequencies and expirations are kept as strings such as "+3m" or "+7d". Nothing
   * in this class parses or checks their form.
   */
  private String agentFailoverTimeWindow = "+3m";
  private String auditTrailExpiration = "+7d";
  /**
   * Null means no filter was given. AUDIT_TRAIL_FILTER makes it the set of trimmed, non-empty
   * names in its comma-separated list.
   */
  private Set auditTrailFilter = null;
  private String auditTrailLogger = "/AuditTrail";
  private CacheType cacheType = CacheType.NONE;
  private String clientLogger = "/Client";
  private String clusterAddress = null;
  private boolean clusterEnabled = false;
  /**
   * Empty by default, while name stays null unless NAME is given.
   */
  private String clusterName = "";
  private boolean clusterNetworking = false;
  private String clusterNetworkingProperties = null;
  private String clusterNetworkingTcpHosts = null;
  private int clusterPort = 7400;
  private int concurrencyLevel = 10;
  private boolean createRegistry = true;
  private String dashboardFromAddress = null;
  private String dashboardMailServer = null;
  private String dashboardUrl = null;
  private String dataSource = null;
  private boolean dataSourceAutoCommitCheck = true;
  private String dataSourcePassword = null;
  private boolean dataSourceUserTransactions = false;
  private String dataSourceUsername = null;
  /**
   * Stays null unless some DATABASE_PROPERTIES. key is present. The scripting languages and JMS
   * settings start as empty Properties instead, so only this one can be null.
   */
  private Properties databaseProperties = null;
  private DatabaseType databaseType = DatabaseType.HSQL;
  private String driver = "org.hsqldb.jdbcDriver";
  private String engineContentsSummaryFrequency = "+1m";
  private String failoverTimeWindow = "+3m";
  private String fairnessTimeWindow = "+1H";
  private boolean fileTransferDebug = false;
  private boolean flowChartDeadlinesEnabled = false;
  private String flowChartLogger = "/FlowChart";
  private String heartbeatFrequency = "+1m";
  private String host = "localhost";
  private String initialContextFactory = null;
  private String initialContextPassword = null;
  private String initialContextUsername = null;
  private String internalLoggerFileDirectory = ".";
  /**
   * 10 × 1024 × 1024 = 10485760.
   */
  private long internalLoggerFileRotationSize = 10485760L;
  private Level internalLoggerLevel = Level.INFO;
  private String jdbcConnectionRecycleFrequency = "+1H";
  /**
   * Empty by default, which lets ENCRYPTED_JDBC_PASSWORD take effect on its own.
   */
  private String jdbcPassword = "";
  private String jdbcUsername = "sa";
  private Properties jmsInboundMessageConfiguration = new Properties();
  private boolean listenerClassLoaderEnabled = false;
  private String logExpiration = "+7d";
  /**
   * Given its one-element default in the constructor, before the properties are read.
   */
  private Set loggerTypes = null;
  private int maxConnections = 10;
  private boolean messagingEnabled = false;
  private String name = null;
  private String oracleLargeObjectAdapter = null;
  private String providerUrl = null;
  /**
   * No property or setter fills this set, so it stays empty unless a caller changes the returned
   * set.
   */
  private Set publisherBootstrapConfiguration = new HashSet();
  private int registryPort = 1099;
  private int rmiPort = 0;
  private boolean rmiServer = false;
  private boolean runHistoryEnabled = true;
  /**
   * Null until set or until getRuntimeConfiguration builds the default.
   */
  private RuntimeConfigurationNode runtimeConfiguration = null;
  private String runtimeConfigurationFile = null;
  private String runtimeConfigurationFileRefreshFrequency = "+1m";
  private Properties scriptingLanguages = new Properties();
  private String securityConfigurationFile = null;
  private String securityConfigurationFileEntry = null;
  private boolean securityEnabled = false;
  private boolean securityManagerBypass = true;
  private String securityPolicyFile = null;
  private boolean securityPolicyOverrideEnabled = false;
  private String serverName = "Engine";
  private String systemDelay = "+3s";
  private String systemLogger = "/System";
  private String systemResourceCommand = null;
  private String systemResourceInterval = null;
  private String tablePrefix = "ENGINE_";
  /**
   * Ignored by verify and by the driver loading in the constructor once a data source is named.
   */
  private String url = "jdbc:hsqldb:mem:";

  /**
   * Kept encrypted; it is decrypted again on each call to getActualJdbcPassword.
   */
  private String encryptedJdbcPassword = null;

  public ConfigurationImpl() throws EngineException {
    // With no properties every default applies, so the HSQL driver class must be on the class
    // path.
    this(new Properties());
  }

  public ConfigurationImpl(Properties properties) throws EngineException {
    this(properties, true);
  }

  /**
   * With loadDatabaseDriver false the JDBC driver class is not loaded, so a configuration can be
   * read where the driver is not on the class path.
   */
  public ConfigurationImpl(Properties properties, boolean loadDatabaseDriver) throws EngineException {
    // The default must be in place before readProperties. LOGGER_TYPES replaces the whole set
    // rather than adding to it.
    this.loggerTypes = new HashSet();
    this.loggerTypes.add(LoggerType.INTERNAL_ASYNCHRONOUS);
    readProperties(properties);
    // The driver class is loaded only when no data source is named. A class missing from the class
    // path fails construction with EngineException.
    if (loadDatabaseDriver && StringUtil.isNullOrEmpty(this.dataSource) && this.driver != null) {
      try {
        ClassForName.forName(this.driver);
      }
      catch (ClassNotFoundException e) {
        throw new EngineException(e);
      }
    }
  }

  private final void readProperties(Properties properties) throws EngineException {
    // A setting changes only when its key is present, so absent keys keep the defaults. Text
    // values are stored untrimmed. Numbers, booleans and enumerations are trimmed first.
    // getProperty also consults any defaults list behind the Properties.
    try {
      if (properties.getProperty("ACTIVE_DIRECTORY_ADMIN_PASSWORD") != null) activeDirectoryAdminPassword = properties.getProperty("ACTIVE_DIRECTORY_ADMIN_PASSWORD");
      if (properties.getProperty("ACTIVE_DIRECTORY_ADMIN_USERNAME") != null) activeDirectoryAdminUsername = properties.getProperty("ACTIVE_DIRECTORY_ADMIN_USERNAME");
      if (properties.getProperty("ACTIVE_DIRECTORY_KDC") != null) activeDirectoryKdc = properties.getProperty("ACTIVE_DIRECTORY_KDC");
      if (properties.getProperty("ACTIVE_DIRECTORY_KERBEROS_REALM") != null) activeDirectoryKerberosRealm = properties.getProperty("ACTIVE_DIRECTORY_KERBEROS_REALM");
      if (properties.getProperty("ACTIVE_DIRECTORY_LDAP_URL") != null) activeDirectoryLdapUrl = properties.getProperty("ACTIVE_DIRECTORY_LDAP_URL");
      if (properties.getProperty("ACTIVE_DIRECTORY_SEARCH_BASE") != null) activeDirectorySearchBase = properties.getProperty("ACTIVE_DIRECTORY_SEARCH_BASE");
      if (properties.getProperty("AGENT_FAILOVER_TIME_WINDOW") != null) agentFailoverTimeWindow = properties.getProperty("AGENT_FAILOVER_TIME_WINDOW");
      if (properties.getProperty("AUDIT_TRAIL_EXPIRATION") != null) auditTrailExpiration = properties.getProperty("AUDIT_TRAIL_EXPIRATION");
      if (properties.getProperty("AUDIT_TRAIL_FILTER") != null) auditTrailFilter = toSet(properties.getProperty("AUDIT_TRAIL_FILTER"));
      if (properties.getProperty("AUDIT_TRAIL_LOGGER") != null) auditTrailLogger = properties.getProperty("AUDIT_TRAIL_LOGGER");
      // Any IllegalArgumentException from a name lookup ends reading with an EngineException.
      if (properties.getProperty("CACHE_TYPE") != null) cacheType = CacheType.getInstance(properties.getProperty("CACHE_TYPE").trim());
      if (properties.getProperty("CLIENT_LOGGER") != null) clientLogger = properties.getProperty("CLIENT_LOGGER");
      if (properties.getProperty("CLUSTER_ADDRESS") != null) clusterAddress = properties.getProperty("CLUSTER_ADDRESS");
      // Boolean.valueOf yields true only for "true" in any case. "yes" or "1" quietly give false.
      if (properties.getProperty("CLUSTER_ENABLED") != null) clusterEnabled = Boolean.valueOf(properties.getProperty("CLUSTER_ENABLED").trim()).booleanValue();
      if (properties.getProperty("CLUSTER_NAME") != null) clusterName = properties.getProperty("CLUSTER_NAME");
      if (properties.getProperty("CLUSTER_NETWORKING") != null) clusterNetworking = Boolean.valueOf(properties.getProperty("CLUSTER_NETWORKING").trim()).booleanValue();
      if (properties.getProperty("CLUSTER_NETWORKING_PROPERTIES") != null) clusterNetworkingProperties = properties.getProperty("CLUSTER_NETWORKING_PROPERTIES");
      if (properties.getProperty("CLUSTER_NETWORKING_TCP_HOSTS") != null) clusterNetworkingTcpHosts = properties.getProperty("CLUSTER_NETWORKING_TCP_HOSTS");
      // Trimmed, so "7400 " parses. A malformed number aborts the whole read.
      if (properties.getProperty("CLUSTER_PORT") != null) clusterPort = Integer.parseInt(properties.getProperty("CLUSTER_PORT").trim());
      if (properties.getProperty("CONCURRENCY_LEVEL") != null) concurrencyLevel = Integer.parseInt(properties.getProperty("CONCURRENCY_LEVEL").trim());
      if (properties.getProperty("CREATE_REGISTRY") != null) createRegistry = Boolean.valueOf(properties.getProperty("CREATE_REGISTRY").trim()).booleanValue();
      if (properties.getProperty("DASHBOARD_FROM_ADDRESS") != null) dashboardFromAddress = properties.getProperty("DASHBOARD_FROM_ADDRESS");
      if (properties.getProperty("DASHBOARD_MAIL_SERVER") != null) dashboardMailServer = properties.getProperty("DASHBOARD_MAIL_SERVER");
      if (properties.getProperty("DASHBOARD_URL") != null) dashboardUrl = properties.getProperty("DASHBOARD_URL");
      if (properties.getProperty("DATA_SOURCE") != null) dataSource = properties.getProperty("DATA_SOURCE");
      if (properties.getProperty("DATA_SOURCE_AUTO_COMMIT_CHECK") != null) dataSourceAutoCommitCheck = Boolean.valueOf(properties.getProperty("DATA_SOURCE_AUTO_COMMIT_CHECK").trim()).booleanValue();
      if (properties.getProperty("DATA_SOURCE_PASSWORD") != null) dataSourcePassword = properties.getProperty("DATA_SOURCE_PASSWORD");
      if (properties.getProperty("DATA_SOURCE_USER_TRANSACTIONS") != null) dataSourceUserTransactions = Boolean.valueOf(properties.getProperty("DATA_SOURCE_USER_TRANSACTIONS").trim()).booleanValue();
      if (properties.getProperty("DATA_SOURCE_USERNAME") != null) dataSourceUsername = properties.getProperty("DATA_SOURCE_USERNAME");
      // Prefixed keys are found by scanning keySet, which, unlike getProperty, does not see a
      // defaults list. Prefixed keys held only in defaults are ignored.
      if (hasPrefix(properties, "DATABASE_PROPERTIES.")) databaseProperties = subProperties(properties, "DATABASE_PROPERTIES.");
      if (properties.getProperty("DATABASE_TYPE") != null) databaseType = DatabaseType.getInstance(properties.getProperty("DATABASE_TYPE").trim());
      if (properties.getProperty("DRIVER") != null) driver = properties.getProperty("DRIVER");
      if (properties.getProperty("ENGINE_CONTENTS_SUMMARY_FREQUENCY") != null) engineContentsSummaryFrequency = properties.getProperty("ENGINE_CONTENTS_SUMMARY_FREQUENCY");
      if (properties.getProperty("FAILOVER_TIME_WINDOW") != null) failoverTimeWindow = properties.getProperty("FAILOVER_TIME_WINDOW");
      if (properties.getProperty("FAIRNESS_TIME_WINDOW") != null) fairnessTimeWindow = properties.getProperty("FAIRNESS_TIME_WINDOW");
      if (properties.getProperty("FILE_TRANSFER_DEBUG") != null) fileTransferDebug = Boolean.valueOf(properties.getProperty("FILE_TRANSFER_DEBUG").trim()).booleanValue();
      if (properties.getProperty("FLOW_CHART_DEADLINES_ENABLED") != null) flowChartDeadlinesEnabled = Boolean.valueOf(properties.getProperty("FLOW_CHART_DEADLINES_ENABLED").trim()).booleanValue();
      if (properties.getProperty("FLOW_CHART_LOGGER") != null) flowChartLogger = properties.getProperty("FLOW_CHART_LOGGER");
      if (properties.getProperty("HEARTBEAT_FREQUENCY") != null) heartbeatFrequency = properties.getProperty("HEARTBEAT_FREQUENCY");
      if (properties.getProperty("HOST") != null) host = properties.getProperty("HOST");
      if (properties.getProperty("INITIAL_CONTEXT_FACTORY") != null) initialContextFactory = properties.getProperty("INITIAL_CONTEXT_FACTORY");
      if (properties.getProperty("INITIAL_CONTEXT_PASSWORD") != null) initialContextPassword = properties.getProperty("INITIAL_CONTEXT_PASSWORD");
      if (properties.getProperty("INITIAL_CONTEXT_USERNAME") != null) initialContextUsername = properties.getProperty("INITIAL_CONTEXT_USERNAME");
      if (properties.getProperty("INTERNAL_LOGGER_FILE_DIRECTORY") != null) internalLoggerFileDirectory = properties.getProperty("INTERNAL_LOGGER_FILE_DIRECTORY");
      // Parsed as a long, so sizes beyond the int range are accepted.
      if (properties.getProperty("INTERNAL_LOGGER_FILE_ROTATION_SIZE") != null) internalLoggerFileRotationSize = Long.parseLong(properties.getProperty("INTERNAL_LOGGER_FILE_ROTATION_SIZE").trim());
      if (properties.getProperty("INTERNAL_LOGGER_LEVEL") != null) internalLoggerLevel = Level.getInstance(properties.getProperty("INTERNAL_LOGGER_LEVEL").trim());
      if (properties.getProperty("JDBC_CONNECTION_RECYCLE_FREQUENCY") != null) jdbcConnectionRecycleFrequency = properties.getProperty("JDBC_CONNECTION_RECYCLE_FREQUENCY");
      if (properties.getProperty("JDBC_PASSWORD") != null) jdbcPassword = properties.getProperty("JDBC_PASSWORD");
      if (properties.getProperty("JDBC_USERNAME") != null) jdbcUsername = properties.getProperty("JDBC_USERNAME");
      if (hasPrefix(properties, "JMS_INBOUND_MESSAGE_CONFIGURATION.")) jmsInboundMessageConfiguration = subProperties(properties, "JMS_INBOUND_MESSAGE_CONFIGURATION.");
      if (properties.getProperty("LISTENER_CLASS_LOADER_ENABLED") != null) listenerClassLoaderEnabled = Boolean.valueOf(properties.getProperty("LISTENER_CLASS_LOADER_ENABLED").trim()).booleanValue();
      if (properties.getProperty("LOG_EXPIRATION") != null) logExpiration = properties.getProperty("LOG_EXPIRATION");
      if (properties.getProperty("MAX_CONNECTIONS") != null) maxConnections = Integer.parseInt(properties.getProperty("MAX_CONNECTIONS").trim());
      if (properties.getProperty("MESSAGING_ENABLED") != null) messagingEnabled = Boolean.valueOf(properties.getProperty("MESSAGING_ENABLED").trim()).booleanValue();
      if (properties.getProperty("NAME") != null) name = properties.getProperty("NAME");
      if (properties.getProperty("ORACLE_LARGE_OBJECT_ADAPTER") != null) oracleLargeObjectAdapter = properties.getProperty("ORACLE_LARGE_OBJECT_ADAPTER");
      if (properties.getProperty("PROVIDER_URL") != null) providerUrl = properties.getProperty("PROVIDER_URL");
      if (properties.getProperty("REGISTRY_PORT") != null) registryPort = Integer.parseInt(properties.getProperty("REGISTRY_PORT").trim());
      if (properties.getProperty("RMI_PORT") != null) rmiPort = Integer.parseInt(properties.getProperty("RMI_PORT").trim());
      if (properties.getProperty("RMI_SERVER") != null) rmiServer = Boolean.valueOf(properties.getProperty("RMI_SERVER").trim()).booleanValue();
      if (properties.getProperty("RUN_HISTORY_ENABLED") != null) runHistoryEnabled = Boolean.valueOf(properties.getProperty("RUN_HISTORY_ENABLED").trim()).booleanValue();
      if (properties.getProperty("RUNTIME_CONFIGURATION_FILE") != null) runtimeConfigurationFile = properties.getProperty("RUNTIME_CONFIGURATION_FILE");
      if (properties.getProperty("RUNTIME_CONFIGURATION_FILE_REFRESH_FREQUENCY") != null) runtimeConfigurationFileRefreshFrequency = properties.getProperty("RUNTIME_CONFIGURATION_FILE_REFRESH_FREQUENCY");
      if (hasPrefix(properties, "SCRIPTING_LANGUAGES.")) scriptingLanguages = subProperties(properties, "SCRIPTING_LANGUAGES.");
      if (properties.getProperty("SECURITY_CONFIGURATION_FILE") != null) securityConfigurationFile = properties.getProperty("SECURITY_CONFIGURATION_FILE");
      if (properties.getProperty("SECURITY_CONFIGURATION_FILE_ENTRY") != null) securityConfigurationFileEntry = properties.getProperty("SECURITY_CONFIGURATION_FILE_ENTRY");
      if (properties.getProperty("SECURITY_ENABLED") != null) securityEnabled = Boolean.valueOf(properties.getProperty("SECURITY_ENABLED").trim()).booleanValue();
      if (properties.getProperty("SECURITY_MANAGER_BYPASS") != null) securityManagerBypass = Boolean.valueOf(properties.getProperty("SECURITY_MANAGER_BYPASS").trim()).booleanValue();
      if (properties.getProperty("SECURITY_POLICY_FILE") != null) securityPolicyFile = properties.getProperty("SECURITY_POLICY_FILE");
      if (properties.getProperty("SECURITY_POLICY_OVERRIDE_ENABLED") != null) securityPolicyOverrideEnabled = Boolean.valueOf(properties.getProperty("SECURITY_POLICY_OVERRIDE_ENABLED").trim()).booleanValue();
      if (properties.getProperty("SERVER_NAME") != null) serverName = properties.getProperty("SERVER_NAME");
      if (properties.getProperty("SYSTEM_DELAY") != null) systemDelay = properties.getProperty("SYSTEM_DELAY");
      if (properties.getProperty("SYSTEM_LOGGER") != null) systemLogger = properties.getProperty("SYSTEM_LOGGER");
      if (properties.getProperty("SYSTEM_RESOURCE_COMMAND") != null) systemResourceCommand = properties.getProperty("SYSTEM_RESOURCE_COMMAND");
      if (properties.getProperty("SYSTEM_RESOURCE_INTERVAL") != null) systemResourceInterval = properties.getProperty("SYSTEM_RESOURCE_INTERVAL");
      if (properties.getProperty("TABLE_PREFIX") != null) tablePrefix = properties.getProperty("TABLE_PREFIX");
      if (properties.getProperty("URL") != null) url = properties.getProperty("URL");
      // Replaces the default set. An empty value or one made only of commas leaves no logger types
      // at all.
      if (properties.getProperty("LOGGER_TYPES") != null) {
        loggerTypes = new HashSet();
        for (Iterator it = toSet(properties.getProperty("LOGGER_TYPES")).iterator(); it.hasNext();) {
          // Tokens arrive trimmed: "INTERNAL_ASYNCHRONOUS, " gives one type.
          loggerTypes.add(LoggerType.getInstance((String) it.next()));
        }
      }
      // Read independently of JDBC_PASSWORD; getActualJdbcPassword chooses between them.
      if (properties.getProperty("ENCRYPTED_JDBC_PASSWORD") != null) encryptedJdbcPassword = properties.getProperty("ENCRYPTED_JDBC_PASSWORD");
    }
    catch (IllegalArgumentException e) {
      // Covers malformed numbers too, NumberFormatException being an IllegalArgumentException.
      throw new EngineException(e);
    }
  }

  /**
   * Splits on commas, trims each token and drops empty ones, and duplicates collapse: " a, ,b,a "
   * gives {a, b}.
   */
  private static final Set toSet(String list) {
    Set result = new HashSet();
    StringTokenizer tokens = new StringTokenizer(list, ",");
    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken().trim();
      if (token.length() > 0) {
        result.add(token);
      }
    }
    return result;
  }

  /**
   * String.valueOf also copes with non-String keys put straight into the Properties.
   */
  private static final boolean hasPrefix(Properties properties, String prefix) {
    for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
      if (String.valueOf(it.next()).startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Strips the prefix: "SCRIPTING_LANGUAGES.javascript=x" becomes "javascript=x". A key equal to
   * the prefix alone gives an empty key.
   */
  private static final Properties subProperties(Properties properties, String prefix) {
    Properties result = new Properties();
    for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
      String key = String.valueOf(it.next());
      if (key.startsWith(prefix)) {
        result.setProperty(key.substring(prefix.length()), properties.getProperty(key));
      }
    }
    return result;
  }

  /**
   * The plain JDBC password when one is set, otherwise the decrypted ENCRYPTED_JDBC_PASSWORD.
   */
  public String getActualJdbcPassword() {
    // A non-empty plain password always wins, even when an encrypted one is also given. An empty
    // or null one falls back to the encrypted value if there is one.
    if (StringUtil.isNullOrEmpty(jdbcPassword) && encryptedJdbcPassword != null) {
      // Decrypted on every call; the result is not cached.
      return CryptUtil.decrypt(encryptedJdbcPassword, null);
    }
    return jdbcPassword;
  }

  /**
   * The sets and properties are copied, so changing the copy leaves this configuration as it is.
   */
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly. The collections are replaced below so the two
    // configurations do not share them.
    ConfigurationImpl copy = (ConfigurationImpl) super.clone();
    copy.loggerTypes = loggerTypes == null ? null : new HashSet(loggerTypes);
    copy.auditTrailFilter = auditTrailFilter == null ? null : new HashSet(auditTrailFilter);
    copy.publisherBootstrapConfiguration = publisherBootstrapConfiguration == null ? null : new HashSet(publisherBootstrapConfiguration);
    copy.databaseProperties = databaseProperties == null ? null : (Properties) databaseProperties.clone();
    copy.scriptingLanguages = scriptingLanguages == null ? null : (Properties) scriptingLanguages.clone();
    copy.jmsInboundMessageConfiguration = jmsInboundMessageConfiguration == null ? null : (Properties) jmsInboundMessageConfiguration.clone();
    // The runtime configuration node is not copied, so the copy shares it with the original.
    return copy;
  }

  /**
   * Without a runtime configuration of its own, the engine gets the default one.
   */
  public RuntimeConfigurationNode getRuntimeConfiguration() {
    // Built once, on the first call, and kept, so later calls return the same node.
    if (runtimeConfiguration == null) {
      try {
        // Loaded by name. Any failure, including a missing class, becomes an unchecked
        // NestedIllegalStateException.
        RuntimeConfigurationFactory factory = (RuntimeConfigurationFactory) ClassForName.forName(
            "prisato.runtimeconfiguration.RuntimeConfigurationFactoryImpl").newInstance();
        runtimeConfiguration = factory.makeDefaultRuntimeConfiguration();
      }
      catch (Exception e) {
        throw new NestedIllegalStateException(e);
      }
    }
    return runtimeConfiguration;
  }

  /**
   * A database is reached either through the JDBC driver and URL, or through a data source.
   */
  public void verify() throws EngineException {
    // A null type can come through setDatabaseType and fails here with EngineException.
    if (databaseType == null) {
      throw new EngineException(ErrorMessages.makeNullError("database type"));
    }
    // With a data source named, the driver and URL are not needed and are not checked.
    if (StringUtil.isNullOrEmpty(dataSource)) {
      StringUtil.verifyNotEmtpy(driver, "driver");
      StringUtil.verifyNotEmtpy(url, "url");
    }
  }

  public String getActiveDirectoryAdminPassword() {
    return activeDirectoryAdminPassword;
  }

  public String getActiveDirectoryAdminUsername() {
    return activeDirectoryAdminUsername;
  }

  public String getActiveDirectoryKdc() {
    return activeDirectoryKdc;
  }

  public String getActiveDirectoryKerberosRealm() {
    return activeDirectoryKerberosRealm;
  }

  public String getActiveDirectoryLdapUrl() {
    return activeDirectoryLdapUrl;
  }

  public String getActiveDirectorySearchBase() {
    return activeDirectorySearchBase;
  }

  public String getAgentFailoverTimeWindow() {
    return agentFailoverTimeWindow;
  }

  public String getAuditTrailExpiration() {
    return auditTrailExpiration;
  }

  /**
   * Returns the stored set itself, or null. Changes made through it change this configuration.
   */
  public Set getAuditTrailFilter() {
    return auditTrailFilter;
  }

  public String getAuditTrailLogger() {
    return auditTrailLogger;
  }

  public CacheType getCacheType() {
    return cacheType;
  }

  public void setCacheType(CacheType value) {
    this.cacheType = value;
  }

  public String getClientLogger() {
    return clientLogger;
  }

  public String getClusterAddress() {
    return clusterAddress;
  }

  public boolean getClusterEnabled() {
    return clusterEnabled;
  }

  public void setClusterEnabled(boolean value) {
    this.clusterEnabled = value;
  }

  public String getClusterName() {
    return clusterName;
  }

  public boolean getClusterNetworking() {
    return clusterNetworking;
  }

  public String getClusterNetworkingProperties() {
    return clusterNetworkingProperties;
  }

  public String getClusterNetworkingTcpHosts() {
    return clusterNetworkingTcpHosts;
  }

  public int getClusterPort() {
    return clusterPort;
  }

  public int getConcurrencyLevel() {
    return concurrencyLevel;
  }

  public boolean getCreateRegistry() {
    return createRegistry;
  }

  public void setCreateRegistry(boolean value) {
    this.createRegistry = value;
  }

  public String getDashboardFromAddress() {
    return dashboardFromAddress;
  }

  public String getDashboardMailServer() {
    return dashboardMailServer;
  }

  public String getDashboardUrl() {
    return dashboardUrl;
  }

  public String getDataSource() {
    return dataSource;
  }

  public boolean getDataSourceAutoCommitCheck() {
    return dataSourceAutoCommitCheck;
  }

  public String getDataSourcePassword() {
    return dataSourcePassword;
  }

  public boolean getDataSourceUserTransactions() {
    return dataSourceUserTransactions;
  }

  public String getDataSourceUsername() {
    return dataSourceUsername;
  }

  /**
   * The stored Properties itself, or null. A caller's changes show here.
   */
  public Properties getDatabaseProperties() {
    return databaseProperties;
  }

  public void setDatabaseProperties(Properties value) {
    this.databaseProperties = value;
  }

  public DatabaseType getDatabaseType() {
    return databaseType;
  }

  public void setDatabaseType(DatabaseType value) {
    this.databaseType = value;
  }

  public String getDriver() {
    return driver;
  }

  /**
   * The driver class is loaded only in the constructor, so a driver set here is not loaded by this
   * class.
   */
  public void setDriver(String value) {
    this.driver = value;
  }

  public String getEngineContentsSummaryFrequency() {
    return engineContentsSummaryFrequency;
  }

  public String getFailoverTimeWindow() {
    return failoverTimeWindow;
  }

  public String getFairnessTimeWindow() {
    return fairnessTimeWindow;
  }

  public boolean getFileTransferDebug() {
    return fileTransferDebug;
  }

  public boolean getFlowChartDeadlinesEnabled() {
    return flowChartDeadlinesEnabled;
  }

  public String getFlowChartLogger() {
    return flowChartLogger;
  }

  public String getHeartbeatFrequency() {
    return heartbeatFrequency;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String value) {
    this.host = value;
  }

  public String getInitialContextFactory() {
    return initialContextFactory;
  }

  public String getInitialContextPassword() {
    return initialContextPassword;
  }

  public String getInitialContextUsername() {
    return initialContextUsername;
  }

  public String getInternalLoggerFileDirectory() {
    return internalLoggerFileDirectory;
  }

  public long getInternalLoggerFileRotationSize() {
    return internalLoggerFileRotationSize;
  }

  public Level getInternalLoggerLevel() {
    return internalLoggerLevel;
  }

  public String getJdbcConnectionRecycleFrequency() {
    return jdbcConnectionRecycleFrequency;
  }

  public String getJdbcPassword() {
    return jdbcPassword;
  }

  public void setJdbcPassword(String value) {
    this.jdbcPassword = value;
  }

  public String getJdbcUsername() {
    return jdbcUsername;
  }

  public void setJdbcUsername(String value) {
    this.jdbcUsername = value;
  }

  public Properties getJmsInboundMessageConfiguration() {
    return jmsInboundMessageConfiguration;
  }

  public boolean getListenerClassLoaderEnabled() {
    return listenerClassLoaderEnabled;
  }

  public String getLogExpiration() {
    return logExpiration;
  }

  /**
   * The stored set is returned as is, and setLoggerTypes keeps the caller's set, so caller and
   * configuration share it.
   */
  public Set getLoggerTypes() {
    return loggerTypes;
  }

  public void setLoggerTypes(Set value) {
    this.loggerTypes = value;
  }

  public int getMaxConnections() {
    return maxConnections;
  }

  public void setMaxConnections(int value) {
    this.maxConnections = value;
  }

  public boolean getMessagingEnabled() {
    return messagingEnabled;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getOracleLargeObjectAdapter() {
    return oracleLargeObjectAdapter;
  }

  public void setOracleLargeObjectAdapter(String value) {
    this.oracleLargeObjectAdapter = value;
  }

  public String getProviderUrl() {
    return providerUrl;
  }

  public Set getPublisherBootstrapConfiguration() {
    return publisherBootstrapConfiguration;
  }

  public int getRegistryPort() {
    return registryPort;
  }

  public void setRegistryPort(int value) {
    this.registryPort = value;
  }

  public int getRmiPort() {
    return rmiPort;
  }

  public void setRmiPort(int value) {
    this.rmiPort = value;
  }

  public boolean getRmiServer() {
    return rmiServer;
  }

  public void setRmiServer(boolean value) {
    this.rmiServer = value;
  }

  public boolean getRunHistoryEnabled() {
    return runHistoryEnabled;
  }

  /**
   * Setting null makes the next getRuntimeConfiguration build the default again.
   */
  public void setRuntimeConfiguration(RuntimeConfigurationNode value) {
    this.runtimeConfiguration = value;
  }

  public String getRuntimeConfigurationFile() {
    return runtimeConfigurationFile;
  }

  public String getRuntimeConfigurationFileRefreshFrequency() {
    return runtimeConfigurationFileRefreshFrequency;
  }

  public Properties getScriptingLanguages() {
    return scriptingLanguages;
  }

  public String getSecurityConfigurationFile() {
    return securityConfigurationFile;
  }

  public String getSecurityConfigurationFileEntry() {
    return securityConfigurationFileEntry;
  }

  public boolean getSecurityEnabled() {
    return securityEnabled;
  }

  public boolean getSecurityManagerBypass() {
    return securityManagerBypass;
  }

  public String getSecurityPolicyFile() {
    return securityPolicyFile;
  }

  public boolean getSecurityPolicyOverrideEnabled() {
    return securityPolicyOverrideEnabled;
  }

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String value) {
    this.serverName = value;
  }

  public String getSystemDelay() {
    return systemDelay;
  }

  public String getSystemLogger() {
    return systemLogger;
  }

  public String getSystemResourceCommand() {
    return systemResourceCommand;
  }

  public String getSystemResourceInterval() {
    return systemResourceInterval;
  }

  public String getTablePrefix() {
    return tablePrefix;
  }

  public void setTablePrefix(String value) {
    this.tablePrefix = value;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String value) {
    this.url = value;
  }

  /**
   * Not read from the properties and without a setter, so it is always 20.
   */
  private int iteratorCacheSize = 20;

  public int getIteratorCacheSize() {
    return iteratorCacheSize;
  }

  public void setLogExpiration(String value) {
    this.logExpiration = value;
  }

  public void setAuditTrailExpiration(String value) {
    this.auditTrailExpiration = value;
  }

  public void setConcurrencyLevel(int value) {
    this.concurrencyLevel = value;
  }
}
