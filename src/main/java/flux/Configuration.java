package flux;

import flux.logging.Level;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import java.util.Properties;
import java.util.Set;

/**
    Holds the settings an engine is made with. A configuration is made by
    {@link Factory#makeConfiguration()}, or from a properties file by
    {@link Factory#makeConfigurationFromProperties(String)}. Each setting is read
    from the property named after it in upper case with underscores, for example
    <CODE>DATABASE_TYPE</CODE>, <CODE>RMI_SERVER</CODE> or <CODE>REGISTRY_PORT</CODE>.
    The defaults let an engine run on an embedded in-memory database.
*/
public interface Configuration extends Cloneable, java.io.Serializable
{
    /**
        Returns a copy of this configuration.
    */
    public Object clone() throws CloneNotSupportedException;

    /**
        Returns the password of the Active Directory administrator the engine signs in with.
        Property <CODE>ACTIVE_DIRECTORY_ADMIN_PASSWORD</CODE>.
    */
    public String getActiveDirectoryAdminPassword();

    /**
        Returns the Active Directory administrator the engine signs in with; when set, roles are looked up in Active Directory.
        Property <CODE>ACTIVE_DIRECTORY_ADMIN_USERNAME</CODE>.
    */
    public String getActiveDirectoryAdminUsername();

    /**
        Returns the Kerberos key distribution center of Active Directory.
        Property <CODE>ACTIVE_DIRECTORY_KDC</CODE>.
    */
    public String getActiveDirectoryKdc();

    /**
        Returns the Kerberos realm of Active Directory.
        Property <CODE>ACTIVE_DIRECTORY_KERBEROS_REALM</CODE>.
    */
    public String getActiveDirectoryKerberosRealm();

    /**
        Returns the LDAP URL of Active Directory.
        Property <CODE>ACTIVE_DIRECTORY_LDAP_URL</CODE>.
    */
    public String getActiveDirectoryLdapUrl();

    /**
        Returns the LDAP search base for users and groups in Active Directory.
        Property <CODE>ACTIVE_DIRECTORY_SEARCH_BASE</CODE>.
    */
    public String getActiveDirectorySearchBase();

    /**
        Returns the time expression after which an agent that stopped answering is failed over.
        Property <CODE>AGENT_FAILOVER_TIME_WINDOW</CODE>.
    */
    public String getAgentFailoverTimeWindow();

    /**
        Returns the time expression after which audit trail entries are removed.
        Property <CODE>AUDIT_TRAIL_EXPIRATION</CODE>.
    */
    public String getAuditTrailExpiration();

    /**
        Returns the names of the audit trail events recorded; null records all of them, an empty set none.
        Property <CODE>AUDIT_TRAIL_FILTER</CODE>.
    */
    public Set getAuditTrailFilter();

    /**
        Returns the name of the logger the audit trail is written to.
        Property <CODE>AUDIT_TRAIL_LOGGER</CODE>.
    */
    public String getAuditTrailLogger();

    /**
        Returns the name of the logger that client calls are logged to.
        Property <CODE>CLIENT_LOGGER</CODE>.
    */
    public String getClientLogger();

    /**
        Returns the multicast address the engines of a cluster talk over.
        Property <CODE>CLUSTER_ADDRESS</CODE>.
    */
    public String getClusterAddress();

    /**
        Returns whether the engine works in a cluster with other engines on the same database.
        Property <CODE>CLUSTER_ENABLED</CODE>.
    */
    public boolean getClusterEnabled();

    /**
        Sets whether the engine works in a cluster with other engines on the same database.
    */
    public void setClusterEnabled(boolean value);

    /**
        Returns the name of the engine's cluster.
        Property <CODE>CLUSTER_NAME</CODE>.
    */
    public String getClusterName();

    /**
        Returns whether the engines of a cluster talk over the network.
        Property <CODE>CLUSTER_NETWORKING</CODE>.
    */
    public boolean getClusterNetworking();

    /**
        Returns the protocol properties of the cluster's network channel.
        Property <CODE>CLUSTER_NETWORKING_PROPERTIES</CODE>.
    */
    public String getClusterNetworkingProperties();

    /**
        Returns the hosts of the cluster when it talks over TCP rather than multicast.
        Property <CODE>CLUSTER_NETWORKING_TCP_HOSTS</CODE>.
    */
    public String getClusterNetworkingTcpHosts();

    /**
        Returns the port the engines of a cluster talk over.
        Property <CODE>CLUSTER_PORT</CODE>.
    */
    public int getClusterPort();

    /**
        Returns the number of flowcharts the engine runs at once.
        Property <CODE>CONCURRENCY_LEVEL</CODE>.
    */
    public int getConcurrencyLevel();

    /**
        Returns whether an RMI server engine creates its own registry.
        Property <CODE>CREATE_REGISTRY</CODE>.
    */
    public boolean getCreateRegistry();

    /**
        Sets whether an RMI server engine creates its own registry.
    */
    public void setCreateRegistry(boolean value);

    /**
        Returns the sender address of reminder mails.
        Property <CODE>DASHBOARD_FROM_ADDRESS</CODE>.
    */
    public String getDashboardFromAddress();

    /**
        Returns the mail server reminder mails are sent through.
        Property <CODE>DASHBOARD_MAIL_SERVER</CODE>.
    */
    public String getDashboardMailServer();

    /**
        Returns the address of the dashboard that reminder mails link to.
        Property <CODE>DASHBOARD_URL</CODE>.
    */
    public String getDashboardUrl();

    /**
        Returns the JNDI name of a data source that the engine takes its database connections from; when empty, the engine opens them through the JDBC driver and URL.
        Property <CODE>DATA_SOURCE</CODE>.
    */
    public String getDataSource();

    /**
        Returns whether connections from the data source are checked for auto commit.
        Property <CODE>DATA_SOURCE_AUTO_COMMIT_CHECK</CODE>.
    */
    public boolean getDataSourceAutoCommitCheck();

    /**
        Returns the password for the data source.
        Property <CODE>DATA_SOURCE_PASSWORD</CODE>.
    */
    public String getDataSourcePassword();

    /**
        Returns whether the engine uses the application server's user transactions with the data source.
        Property <CODE>DATA_SOURCE_USER_TRANSACTIONS</CODE>.
    */
    public boolean getDataSourceUserTransactions();

    /**
        Returns the user name for the data source.
        Property <CODE>DATA_SOURCE_USERNAME</CODE>.
    */
    public String getDataSourceUsername();

    /**
        Returns properties that remap the database's column types.
        Property <CODE>DATABASE_PROPERTIES</CODE>.
    */
    public Properties getDatabaseProperties();

    /**
        Sets properties that remap the database's column types.
    */
    public void setDatabaseProperties(Properties value);

    /**
        Returns the kind of database the engine keeps its data in.
        Property <CODE>DATABASE_TYPE</CODE>.
    */
    public DatabaseType getDatabaseType();

    /**
        Sets the kind of database the engine keeps its data in.
    */
    public void setDatabaseType(DatabaseType value);

    /**
        Returns the JDBC driver class.
        Property <CODE>DRIVER</CODE>.
    */
    public String getDriver();

    /**
        Sets the JDBC driver class.
    */
    public void setDriver(String value);

    /**
        Returns the time expression that sets how often a summary of the engine's contents is recorded.
        Property <CODE>ENGINE_CONTENTS_SUMMARY_FREQUENCY</CODE>.
    */
    public String getEngineContentsSummaryFrequency();

    /**
        Returns the time expression after which flowcharts of an engine that stopped are failed over to another.
        Property <CODE>FAILOVER_TIME_WINDOW</CODE>.
    */
    public String getFailoverTimeWindow();

    /**
        Returns the time expression within which flowcharts ready to run are chosen fairly.
        Property <CODE>FAIRNESS_TIME_WINDOW</CODE>.
    */
    public String getFairnessTimeWindow();

    /**
        Returns whether file transfers log their protocol.
        Property <CODE>FILE_TRANSFER_DEBUG</CODE>.
    */
    public boolean getFileTransferDebug();

    /**
        Returns whether flowchart deadlines are checked.
        Property <CODE>FLOW_CHART_DEADLINES_ENABLED</CODE>.
    */
    public boolean getFlowChartDeadlinesEnabled();

    /**
        Returns the name of the logger that flowcharts log to.
        Property <CODE>FLOW_CHART_LOGGER</CODE>.
    */
    public String getFlowChartLogger();

    /**
        Returns the time expression that sets how often the engine records its heartbeat.
        Property <CODE>HEARTBEAT_FREQUENCY</CODE>.
    */
    public String getHeartbeatFrequency();

    /**
        Returns the host of the RMI registry.
        Property <CODE>HOST</CODE>.
    */
    public String getHost();

    /**
        Sets the host of the RMI registry.
    */
    public void setHost(String value);

    /**
        Returns the JNDI initial context factory for the data source.
        Property <CODE>INITIAL_CONTEXT_FACTORY</CODE>.
    */
    public String getInitialContextFactory();

    /**
        Returns the JNDI password for the data source.
        Property <CODE>INITIAL_CONTEXT_PASSWORD</CODE>.
    */
    public String getInitialContextPassword();

    /**
        Returns the JNDI user name for the data source.
        Property <CODE>INITIAL_CONTEXT_USERNAME</CODE>.
    */
    public String getInitialContextUsername();

    /**
        Returns the directory of the internal logger's files.
        Property <CODE>INTERNAL_LOGGER_FILE_DIRECTORY</CODE>.
    */
    public String getInternalLoggerFileDirectory();

    /**
        Returns the size in bytes after which the internal logger starts a new file.
        Property <CODE>INTERNAL_LOGGER_FILE_ROTATION_SIZE</CODE>.
    */
    public long getInternalLoggerFileRotationSize();

    /**
        Returns the level from which the internal logger records messages.
        Property <CODE>INTERNAL_LOGGER_LEVEL</CODE>.
    */
    public Level getInternalLoggerLevel();

    /**
        Returns the time expression after which a JDBC connection is closed and opened again.
        Property <CODE>JDBC_CONNECTION_RECYCLE_FREQUENCY</CODE>.
    */
    public String getJdbcConnectionRecycleFrequency();

    /**
        Returns the database password.
        Property <CODE>JDBC_PASSWORD</CODE>.
    */
    public String getJdbcPassword();

    /**
        Sets the database password.
    */
    public void setJdbcPassword(String value);

    /**
        Returns the database user name.
        Property <CODE>JDBC_USERNAME</CODE>.
    */
    public String getJdbcUsername();

    /**
        Sets the database user name.
    */
    public void setJdbcUsername(String value);

    /**
        Returns the configuration of the JMS destinations the engine takes messages from; empty for none.
        Property <CODE>JMS_INBOUND_MESSAGE_CONFIGURATION</CODE>.
    */
    public Properties getJmsInboundMessageConfiguration();

    /**
        Returns whether each flowchart loads its listeners through a class loader of its own.
        Property <CODE>LISTENER_CLASS_LOADER_ENABLED</CODE>.
    */
    public boolean getListenerClassLoaderEnabled();

    /**
        Returns the time expression after which log entries are removed.
        Property <CODE>LOG_EXPIRATION</CODE>.
    */
    public String getLogExpiration();

    /**
        Returns the kinds of loggers the engine logs through, as LoggerType objects.
        Property <CODE>LOGGER_TYPES</CODE>.
    */
    public Set getLoggerTypes();

    /**
        Sets the kinds of loggers the engine logs through, as LoggerType objects.
    */
    public void setLoggerTypes(Set value);

    /**
        Returns the largest number of database connections the engine opens.
        Property <CODE>MAX_CONNECTIONS</CODE>.
    */
    public int getMaxConnections();

    /**
        Sets the largest number of database connections the engine opens.
    */
    public void setMaxConnections(int value);

    /**
        Returns whether the engine publishes and delivers messages.
        Property <CODE>MESSAGING_ENABLED</CODE>.
    */
    public boolean getMessagingEnabled();

    /**
        Returns the engine's name.
        Property <CODE>NAME</CODE>.
    */
    public String getName();

    /**
        Sets the engine's name.
    */
    public void setName(String value);

    /**
        Returns the class that stores large objects in Oracle.
        Property <CODE>ORACLE_LARGE_OBJECT_ADAPTER</CODE>.
    */
    public String getOracleLargeObjectAdapter();

    /**
        Sets the class that stores large objects in Oracle.
    */
    public void setOracleLargeObjectAdapter(String value);

    /**
        Returns the JNDI provider URL for the data source.
        Property <CODE>PROVIDER_URL</CODE>.
    */
    public String getProviderUrl();

    /**
        Returns the publishers made when the engine starts.
        Property <CODE>PUBLISHER_BOOTSTRAP_CONFIGURATION</CODE>.
    */
    public Set getPublisherBootstrapConfiguration();

    /**
        Returns the port of the RMI registry.
        Property <CODE>REGISTRY_PORT</CODE>.
    */
    public int getRegistryPort();

    /**
        Sets the port of the RMI registry.
    */
    public void setRegistryPort(int value);

    /**
        Returns the port the RMI server engine is exported on; 0 picks a free one.
        Property <CODE>RMI_PORT</CODE>.
    */
    public int getRmiPort();

    /**
        Sets the port the RMI server engine is exported on; 0 picks a free one.
    */
    public void setRmiPort(int value);

    /**
        Returns whether the engine is made as an RMI server that remote clients look up.
        Property <CODE>RMI_SERVER</CODE>.
    */
    public boolean getRmiServer();

    /**
        Sets whether the engine is made as an RMI server that remote clients look up.
    */
    public void setRmiServer(boolean value);

    /**
        Returns whether the runs of flowcharts are recorded.
        Property <CODE>RUN_HISTORY_ENABLED</CODE>.
    */
    public boolean getRunHistoryEnabled();

    /**
        Returns the runtime configuration tree of the engine.
        Property <CODE>RUNTIME_CONFIGURATION</CODE>.
    */
    public RuntimeConfigurationNode getRuntimeConfiguration();

    /**
        Sets the runtime configuration tree of the engine.
    */
    public void setRuntimeConfiguration(RuntimeConfigurationNode value);

    /**
        Returns the file the runtime configuration is read from.
        Property <CODE>RUNTIME_CONFIGURATION_FILE</CODE>.
    */
    public String getRuntimeConfigurationFile();

    /**
        Returns the time expression that sets how often the runtime configuration file is read again.
        Property <CODE>RUNTIME_CONFIGURATION_FILE_REFRESH_FREQUENCY</CODE>.
    */
    public String getRuntimeConfigurationFileRefreshFrequency();

    /**
        Returns the scripting languages of prescripts and postscripts, each mapped to the class that runs it.
        Property <CODE>SCRIPTING_LANGUAGES</CODE>.
    */
    public Properties getScriptingLanguages();

    /**
        Returns the JAAS configuration file of a secured engine.
        Property <CODE>SECURITY_CONFIGURATION_FILE</CODE>.
    */
    public String getSecurityConfigurationFile();

    /**
        Returns the entry of the JAAS configuration file that users sign in through.
        Property <CODE>SECURITY_CONFIGURATION_FILE_ENTRY</CODE>.
    */
    public String getSecurityConfigurationFileEntry();

    /**
        Returns whether the engine checks the permissions of its callers.
        Property <CODE>SECURITY_ENABLED</CODE>.
    */
    public boolean getSecurityEnabled();

    /**
        Returns whether the engine runs without installing a security manager.
        Property <CODE>SECURITY_MANAGER_BYPASS</CODE>.
    */
    public boolean getSecurityManagerBypass();

    /**
        Returns the security policy file of a secured engine.
        Property <CODE>SECURITY_POLICY_FILE</CODE>.
    */
    public String getSecurityPolicyFile();

    /**
        Returns whether roles are taken from the engine's own security policy.
        Property <CODE>SECURITY_POLICY_OVERRIDE_ENABLED</CODE>.
    */
    public boolean getSecurityPolicyOverrideEnabled();

    /**
        Returns the name the RMI server engine is bound under in the registry.
        Property <CODE>SERVER_NAME</CODE>.
    */
    public String getServerName();

    /**
        Sets the name the RMI server engine is bound under in the registry.
    */
    public void setServerName(String value);

    /**
        Returns the time expression that sets how long the engine waits between its checks.
        Property <CODE>SYSTEM_DELAY</CODE>.
    */
    public String getSystemDelay();

    /**
        Returns the name of the logger that the engine logs its own events to.
        Property <CODE>SYSTEM_LOGGER</CODE>.
    */
    public String getSystemLogger();

    /**
        Returns the command that reports the system's resources.
        Property <CODE>SYSTEM_RESOURCE_COMMAND</CODE>.
    */
    public String getSystemResourceCommand();

    /**
        Returns the time expression that sets how often the system's resources are read.
        Property <CODE>SYSTEM_RESOURCE_INTERVAL</CODE>.
    */
    public String getSystemResourceInterval();

    /**
        Returns the prefix of the engine's database tables.
        Property <CODE>TABLE_PREFIX</CODE>.
    */
    public String getTablePrefix();

    /**
        Sets the prefix of the engine's database tables.
    */
    public void setTablePrefix(String value);

    /**
        Returns the JDBC URL of the database; the default, jdbc:hsqldb:mem:, is an embedded in-memory database of the engine's own.
        Property <CODE>URL</CODE>.
    */
    public String getUrl();

    /**
        Sets the JDBC URL of the database; the default, jdbc:hsqldb:mem:, is an embedded in-memory database of the engine's own.
    */
    public void setUrl(String value);

    /**
        Checks that the settings are complete and consistent.
    */
    public void verify() throws EngineException;
}
