/*
 * Implements the engine facade. Most public operations build a command object bound to the shared
 * Master, run it with or without security checks, and cast the command's result to the return
 * type. The private constructor is reached through makeEngine. It clones and adjusts the
 * configuration, reserves a unique engine name in a registry, and creates the Master and network
 * publisher. It then sets up security, messaging, agents, helper threads and the transaction
 * handler. internalStart and internalStop create and tear down the Chooser and ThreadPool while
 * holding the Master's monitor, and record the cluster state in the database. dispose stops the
 * helper threads before it runs the Dispose command last.
 */
package prisato;

import flux.Action;
import flux.ActionHistoryIterator;
import flux.CacheType;
import flux.CatalogNode;
import flux.Configuration;
import flux.DatabaseType;
import flux.DelayTrigger;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.FlowChartElementIterator;
import flux.FlowChartIterator;
import flux.FlowChartRunIterator;
import flux.FlowContextStatus;
import flux.ForecastIterator;
import flux.SubState;
import flux.SuperState;
import flux.TimerTrigger;
import flux.TransactionalSession;
import flux.Version;
import flux.agent.AgentAdministrator;
import flux.audittrail.AuditTrailIterator;
import flux.bpm.BusinessProcess;
import flux.bpm.BusinessProcessAdministrator;
import flux.logging.Level;
import flux.logging.LogIterator;
import flux.logging.Logger;
import flux.logging.LoggerType;
import flux.messaging.MessageAdministrator;
import flux.messaging.Publisher;
import flux.messaging.PublisherAdministrator;
import flux.repository.RepositoryAdministrator;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryElementType;
import flux.repository.RepositoryIterator;
import flux.runtimeconfiguration.RuntimeConfigurationNode;
import flux.security.Group;
import flux.security.SecurityAdministrator;
import flux.security.User;
import flux.xml.XmlEngineHelper;
import flux.xml.XmlFactory;

import prisato.agent.AgentAdministratorImpl;
import prisato.audittrail.AuditTrailNetworkReceiver;
import prisato.audittrail.AuditTrailNetworkReceiverImpl;
import prisato.audittrail.AuditTrailReceiverStarter;
import prisato.audittrail.FlowChartInfo;
import prisato.audittrail.FlowContextInfo;
import prisato.businessprocessmanagement.BPTJoinResult;
import prisato.businessprocessmanagement.BusinessProcessAdministratorImpl;
import prisato.core.Chooser;
import prisato.core.LazyRemoveThread;
import prisato.core.MessagingThread;
import prisato.core.ThreadPool;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.enginecommands.Clear;
import prisato.enginecommands.ClearAuditTrail;
import prisato.enginecommands.ClearLogs;
import prisato.enginecommands.ClearRunHistory;
import prisato.enginecommands.ClearSignal;
import prisato.enginecommands.ClearSignals;
import prisato.enginecommands.Dispose;
import prisato.enginecommands.Expedite;
import prisato.enginecommands.Forecast;
import prisato.enginecommands.GetActionCatalog;
import prisato.enginecommands.GetActionHistoryDetails;
import prisato.enginecommands.GetAllEnginesInTheCluster;
import prisato.enginecommands.GetAverageRuntime;
import prisato.enginecommands.GetAverageWaitTime;
import prisato.enginecommands.GetBoundedActionHistory;
import prisato.enginecommands.GetByNameSpace;
import prisato.enginecommands.GetByState;
import prisato.enginecommands.GetClusterId;
import prisato.enginecommands.GetConcurrencyLevel;
import prisato.enginecommands.GetConfiguration;
import prisato.enginecommands.GetFCElements;
import prisato.enginecommands.GetFCElementsWithSubStates;
import prisato.enginecommands.GetFlowChartRunIterator;
import prisato.enginecommands.GetLocallyRunningFlowChartElements;
import prisato.enginecommands.GetLongestRuntime;
import prisato.enginecommands.GetMetricReport;
import prisato.enginecommands.GetOneFlowChart;
import prisato.enginecommands.GetOpenRunCount;
import prisato.enginecommands.GetRunAverage;
import prisato.enginecommands.GetRunCount;
import prisato.enginecommands.GetRuntimeConfig;
import prisato.enginecommands.GetSeal;
import prisato.enginecommands.GetUnsuccessfulRunCount;
import prisato.enginecommands.GetUserPermissionLevel;
import prisato.enginecommands.GetVersion;
import prisato.enginecommands.Interrupt;
import prisato.enginecommands.IsDisposed;
import prisato.enginecommands.IsRunning;
import prisato.enginecommands.Join;
import prisato.enginecommands.MakeJ2seSession;
import prisato.enginecommands.NamespaceCommand;
import prisato.enginecommands.NontransactionalCommand;
import prisato.enginecommands.Pause;
import prisato.enginecommands.Put;
import prisato.enginecommands.PutWithJoin;
import prisato.enginecommands.RaiseSignal;
import prisato.enginecommands.Recover;
import prisato.enginecommands.Remove;
import prisato.enginecommands.Rename;
import prisato.enginecommands.Resume;
import prisato.enginecommands.ScanAuditTrail;
import prisato.enginecommands.ScanLogs;
import prisato.enginecommands.SetAuditTrailExpiration;
import prisato.enginecommands.SetConcurrencyLevel;
import prisato.enginecommands.SetLogExpiration;
import prisato.enginecommands.SetRuntimeConfig;
import prisato.enginecommands.SizeByNameSpace;
import prisato.enginecommands.SizeByState;
import prisato.enginecommands.Start;
import prisato.enginecommands.Stop;
import prisato.enginecommands.TransactionalCommand;
import prisato.enginecommands.WriteReport;
import prisato.jmsadapter.JmsAdapterFactory;
import prisato.jmsadapter.JmsAdapterInterface;
import prisato.logging.Loggers;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;
import prisato.logging.messages.SystemMessages;
import prisato.messaging.MessageAdminImpl;
import prisato.messaging.PublisherAdminImpl;
import prisato.messaging.commands.Get;
import prisato.net.NetworkFactory;
import prisato.net.NetworkPublisher;
import prisato.repository.RepositoryAdministratorImpl;
import prisato.rmi.EngineRmiServer;
import prisato.runtimeconfiguration.RuntimeConfigurationNodeImpl;
import prisato.runtimeconfiguration.RuntimeConfigurationRefresherThread;
import prisato.security.EngineNameAndMasterRegistry;
import prisato.security.FluxPolicy;
import prisato.security.Secured;
import prisato.security.SecurityAdministratorImpl;
import prisato.security.SubjectManager;
import prisato.security.WrappedSubject;
import prisato.security.commands.GetOneGroup;
import prisato.security.commands.GetOneUser;
import prisato.store.sql.DatabaseUtils;
import prisato.store.sql.PossibleState;
import prisato.util.ArgVerifier;
import prisato.util.XmlUtil;
import prisato.xml.five_zero_converter.FlowChartToXml5_0;

import java.awt.Image;
import java.beans.BeanInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.Policy;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.swing.ImageIcon;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves both the internal engine contract and Secured. isSecured answers from a configuration
 * copy, so no login is needed to ask it.
 */
public class EngineImpl implements InternalEngine, Secured {

	/**
	 * Counter shared by every engine in the JVM. getHsqlInstanceNumber increments it before
	 * returning, so the first in-memory HSQL URL gets suffix 1 and the next gets 2.
	 */
	private static int hsqlInstanceNumber = 0;

	/**
	 * Created lazily by internalStart together with pool, and set back to null by internalStop
	 * after its thread has died. isRunning hands the current reference, possibly null, to the
	 * IsRunning command.
	 */
	private Chooser chooser;

	/**
	 * Handed to each new Chooser. interruptLocally asks it to interrupt one flow chart, and
	 * internalStop refuses to proceed when called from one of its threads.
	 */
	private ThreadPool pool;

	/**
	 * Created only when the configuration names a non-empty runtime configuration file.
	 * internalRuntimeConfigLoaderStop destroys it and clears the reference.
	 */
	private RuntimeConfigurationRefresherThread runtimeConfigRefresherThread;

	/**
	 * Created in the constructor and passed to every command and helper thread. internalStart,
	 * internalStop and interruptLocally also use it as the monitor to synchronize and notify on.
	 */
	private Master master;

	/**
	 * Read by ping, checkDisposed and isDisposed. Within this class, only setDisposed changes it.
	 */
	private boolean disposed = false;

	/**
	 * Copied from the configuration's cluster-enabled flag in the constructor, after
	 * cloneConfiguration may have forced it off for in-memory HSQL. Passed to each new Chooser.
	 */
	private boolean clusterOn = true;

	/**
	 * Built by NetworkFactory in the constructor. Passed to the commands that change stored flow
	 * charts (Clear, Put, PutWithJoin, Expedite, Interrupt, Dispose) and to the security
	 * administrator.
	 */
	private NetworkPublisher net;

	/**
	 * Holds the current Subject. login, logout, getSubject, the business process administrator and
	 * the cluster name, start and stop commands all go through it.
	 */
	private final SubjectManager subjectManager;

	/**
	 * Assigned only when messaging is enabled. isJmsAdapterListNotEmpty and
	 * isPublisherUsedByJmsAdatpre dereference it directly, so they expect messaging to be on.
	 */
	private JmsAdapterInterface jmsAdapters;

	/**
	 * Cluster control thread created in the constructor. internalStart polls it until this
	 * engine's entry exists, and dispose quits and joins it before anything else.
	 */
	private final ClusterControl cluster;

	/**
	 * Created near the end of the constructor. join and the cluster-state updates run their
	 * database work through it, so they depend on construction having finished.
	 */
	private TransactionHandler transactionHandler;

	/**
	 * Background remover created in the constructor. The runDeleteThread and
	 * deleteFlowChartByNamespace methods delegate to it only when it is non-null.
	 */
	private LazyRemoveThread lazyRemove;

	/**
	 * Created by reflection only when cluster networking is on. It stays null if class loading or
	 * construction fails, and dispose checks for that.
	 */
	private EngineContactInfoProvider engineContactInfoProvider;

	/**
	 * Created only when flow chart deadlines are enabled. dispose interrupts it but does not wait
	 * for it.
	 */
	private DeadlineChecker deadlineChecker;

	/**
	 * Created only when messaging is enabled, from the caller's configuration flag. dispose asks
	 * it to quit without joining.
	 */
	private MessagingThread messagingThread;

	/**
	 * Null unless cluster networking is on and its construction succeeded. getAgentAdministrator
	 * then throws, while getAgentAdministratorInternally returns the null as is.
	 */
	private AgentAdministratorImpl agentAdministrator;

	/**
	 * Set only when security is enabled and the policy override flag is on. Otherwise
	 * getSecurityAdministrator returns null.
	 */
	private SecurityAdministrator securityAdmin;

	/**
	 * Source of the CPU and memory figures, created near the end of the constructor. The resource
	 * getters call it directly without running any command.
	 */
	private SystemResourceMonitorThread systemResourceMonitor;

	/**
	 * Injected through setAuditTrailReceiverThread. The real-time monitor methods report an error
	 * or return null when it is missing, and dispose and the first monitor update cast it to
	 * AuditTrailNetworkReceiverImpl.
	 */
	private AuditTrailNetworkReceiver auditTrailNetworkReceiver;
	
    private AuditTrailReceiverStarter starter;

	/**
	 * Optional. When set, subject logins refresh the subject's last access time and dispose calls
	 * its dispose.
	 */
	private RemoteSecurityImpl remoteSecurity;
	
    /**
     * Optional. When set, dispose unexports it before running the Dispose command.
     */
    private EngineRmiServer rmiServer;    

	/**
	 * Cached Class for Master, filled on the first reflective constructor lookup through loadClass
	 * and reused afterwards.
	 */
	private static Class masterClass;

	/**
	 * Create a new engine with a specified configuration.
	 * 
	 * @param config
	 *            the configuration
	 * @throws EngineException
	 */
	public static EngineImpl makeEngine(Configuration config)
			throws EngineException {
		EngineImpl engine = new EngineImpl(config);
        // The audit trail receiver starter is created and started only after the constructor has
        // returned, so it receives a fully built engine.
        AuditTrailReceiverStarter starter = new AuditTrailReceiverStarter(engine);
        starter.start();
		return engine;
	}

	/**
	 * Only logs warnings. It runs last in the constructor because it needs the master's
	 * configuration and system logger.
	 */
	private final void verifySystemProeprties() {
		// check that the array syntax is set for the class loader, only applies
		// jdk 6+
		String vers = java.lang.System.getProperty("java.version");
		// Keeps the first two dot-separated parts of java.version. With fewer than two parts,
		// version stays empty, which compares below "1.5" as a string, so the array-syntax check
		// is skipped.
		java.util.StringTokenizer st = new java.util.StringTokenizer(vers, ".",
				false);
		String version = "";
		if (st.countTokens() >= 2) {
			version += st.nextToken();
			version += ".";
			version += st.nextToken();
		}
		if (version.compareTo("1.5") > 0) {
			// The array-syntax warning applies only to engines with cluster networking on, and
			// only when the property is missing or not "true" ignoring case.
			if (master.getConfiguration().getClusterNetworking()) {
				String allowArraySyntax = java.lang.System
						.getProperty("sun.lang.ClassLoader.allowArraySyntax");
				if (allowArraySyntax == null
						|| !allowArraySyntax.equalsIgnoreCase("true")) {
					master.getSystemLogger().log(
							Level.WARNING,
							ErrorMessages.makeAllowArraySyntaxNotSet());
				}
			}
		}
		// Warn if the protocol handlers are not registered.
			String property = System.getProperty("java.protocol.handler.pkgs");
			// Warns unless the protocol handler package list contains "prisato". This check runs
			// whatever the Java version is.
			if (property == null || property.indexOf("prisato") < 0) {
				master.getSystemLogger().log(
						Level.WARNING, 
                        ErrorMessages.makeURLProtocolHandlersNotRegistered());
			}
	}

	/**
	 * Failure here does not stop construction. Missing classes or any other throwable leave
	 * agentAdministrator null and only log a warning, which later makes getAgentAdministrator
	 * throw.
	 */
	private final void makeAgentAdministrator() {
		try {
			agentAdministrator = new AgentAdministratorImpl(master);
		} catch (ClassNotFoundException cnfe) {
			master.getSystemLogger().log(Level.WARNING,
                    ErrorMessages.makeJbossAndJGroupDependentFilesAreNotAvailable(),
                    cnfe);
		} catch (NoClassDefFoundError ncdfe) {
			master.getSystemLogger().log(Level.WARNING,
                    ErrorMessages.makeJbossAndJGroupDependentFilesAreNotAvailable(),
                    ncdfe);
		} catch (Throwable t) {
			Util.printOutOfMemoryError(t);
			master.getSystemLogger().log(Level.WARNING,
                    ErrorMessages.makeAgentAdministratorInstantiationErrorMessage(),
                    t);
		}
	}

	// allows an class internal to the prisato package to get the agent
	// administrator
	// without security checks
	public AgentAdministrator getAgentAdministratorInternally() {
		return agentAdministrator;
	}

	/**
	 * Falls back from host name to host address to the literal "unknown". The constructor
	 * therefore gets a base name for the engine and the network publisher even when the lookup
	 * fails.
	 */
	private final String determinLocalhostName() {
		String name = null;
		InetAddress localhost = null;
		try {
			localhost = InetAddress.getLocalHost();
			try {
				name = localhost.getHostName();
			} catch (Exception e1) {
				try {
					name = localhost.getHostAddress();
				} catch (Exception e2) {
					name = "unknown";
				}
			}
		} catch (UnknownHostException e) {
			name = "unknown";
		}
		return name;
	}

	/**
	 * Does nothing when a data source is named. Otherwise it recognises HSQL from the driver
	 * class, normalises the driver and URL, and sets the HSQL column type properties.
	 */
	private final void updateConfigurationForHsql(Configuration config) {
		if (isUsingDatasource(config)) {
			return;
		}
		if ("org.hsqldb.jdbcDriver"
				.equals(config
						.getDriver())) {
			config.setDatabaseType(DatabaseType.HSQL);
		} else if ("prisato.store.inmemory.JdbcDriver".equals(config
				.getDriver())) {
			// The in-memory driver alias is marked as HSQL and swapped for the real HSQL driver
			// class, so later steps see only the standard driver name.
			config.setDatabaseType(DatabaseType.HSQL);
			config.setDriver("org.hsqldb.jdbcDriver");
		} else if (config
				.getDriver().startsWith("org.hsql")) {
			// Any other driver beginning with org.hsql also counts as HSQL. getDriver must be
			// non-null to reach this test.
			config.setDatabaseType(DatabaseType.HSQL);
		}
		// Also covers configurations that already declared HSQL as their database type with
		// another driver.
		if (config.getDatabaseType() == DatabaseType.HSQL) {
			// A bare in-memory URL gets the process-wide counter as a suffix. The first such
			// engine gets jdbc:hsqldb:mem:1 and the second gets jdbc:hsqldb:mem:2, which keeps
			// their databases apart.
			if ("jdbc:hsqldb:mem:".equals(config.getUrl())
					|| "jdbc:flux:in_memory".equals(config.getUrl())) {
				config.setUrl("jdbc:hsqldb:mem:" + getHsqlInstanceNumber());
			}
            // Replaces any configured database properties with just the BLOB and CLOB column type
            // mappings.
            Properties props = new Properties();
			props.put("BLOB", "VARBINARY(10000)");
			props.put("CLOB", "LONGVARCHAR");
            config.setDatabaseProperties(props);
		}
	}

	private static final int getHsqlInstanceNumber() {
		hsqlInstanceNumber++;
		return hsqlInstanceNumber;
	}

	/**
	 * init gives the adapters the master and this engine before configure runs, so the order
	 * matters. Called from the constructor only when messaging is enabled; a failure there
	 * disposes the engine.
	 */
	private final void configureJmsAdapters() throws EngineException,
			RemoteException {
		jmsAdapters = JmsAdapterFactory.makeJmsAdapter(master
				.getConfiguration());
		jmsAdapters.init(master, this);
		jmsAdapters.configure();
	}

	/**
	 * Shows the common pattern: build the command with master and net, run it through security
	 * checks, then read its result, here the number of items deleted.
	 */
	@Override
    public long clear() throws EngineException {
		Clear clear = new Clear(master, net);
		clear.runWithSecurityChecks();
		return clear.getNumberDeleted();
	}

	@Override
    public void clearAuditTrail() throws EngineException, RemoteException {
		ClearAuditTrail clearAuditTrail = new ClearAuditTrail(master);
		clearAuditTrail.runWithSecurityChecks();
	}

	@Override
    public void clearLogs() throws EngineException, RemoteException {
		ClearLogs clearLogs = new ClearLogs(master);
		clearLogs.runWithSecurityChecks();
	}

	/**
	 * Run-history operations first throw when run history is disabled, before any security check
	 * is made.
	 */
	@Override
    public void clearRunHistory() throws EngineException, RemoteException {
		checkRunHistoryEnabled();
		ClearRunHistory clearRunHistory = new ClearRunHistory(master);
		clearRunHistory.runWithSecurityChecks();
	}

	@Override
    public void clearRunHistory(String namespace) throws EngineException,
			RemoteException {
		checkRunHistoryEnabled();
		ClearRunHistory clearRunHistory = new ClearRunHistory(master, namespace);
		clearRunHistory.runWithSecurityChecks();
	}

    public void setDisposed(boolean disposed) {
		this.disposed = disposed;
	}

	/**
	 * The public form enforces security. The constructor's failure path calls dispose(false)
	 * instead.
	 */
	@Override
    public void dispose() throws EngineException {
		dispose(true);
	}

	@Override
    public int getUserPermissionLevel() throws EngineException,
			RemoteException {
		GetUserPermissionLevel level = new GetUserPermissionLevel(master);
		level.runWithSecurityChecks();
		return level.getResultAsInteger();
	}


	@Override
    public BPTJoinResult putWithJoin(FlowChart flowChart)
			throws EngineException, RemoteException {
		// Applies the same listener class loader preparation as put before the join command sees
		// the flow chart.
		doPreProcessingForPut(flowChart);
		PutWithJoin put = new PutWithJoin(master, flowChart, net);
		put.runWithSecurityChecks();
		BPTJoinResult bptJoinResult = (BPTJoinResult) put.getCommandResult();
		bptJoinResult.setReady();
		bptJoinResult.getBpt(true);
		return bptJoinResult;
	}

	// Not supported; always returns null.
	@Override
    public FlowChartElementIterator getFlowChartElements(String namespace,
			SuperState superState, SubState subState, String engineName)
			throws EngineException, RemoteException {
		return null;

	}

	@Override
    public AgentAdministrator getAgentAdministrator() throws EngineException,
			RemoteException {
		if (agentAdministrator == null) {
			throw new EngineException(
					ErrorMessages
							.makeAgentsDisabledErrorMessage());
		}
		return agentAdministrator;
	}

	@Override
    public String getAuditTrailExpiration() throws EngineException,
			RemoteException {
		return master.getConfiguration().getAuditTrailExpiration();
	}

	public void setRemoteSecurity(RemoteSecurityImpl remoteSecurity) {
		this.remoteSecurity = remoteSecurity;
	}	
    
    public void setRmiServer(EngineRmiServer rmiServer) {
        this.rmiServer = rmiServer;
    }        

    /**
     * The cluster thread is stopped first and only then is master flagged as disposing. The other
     * helper threads, the adapters, the receiver, remote security and the RMI server follow, and
     * the Dispose command runs last.
     */
    public void dispose(boolean enforceSecurity) throws EngineException {
		disposeClusterThread();
		master.setDisposing(true);
		// The lazy remove, resource monitor and agent threads are joined, so dispose waits for
		// them. The messaging thread and deadline checker are only signalled.
		disposeLazyRemoveThread();
		disposeSystemResourceMonitorThread();
		disposeAgentFailoverThread();
		if (messagingThread != null) {
			messagingThread.quit();
		}
		if (deadlineChecker != null) {
			deadlineChecker.interrupt();
		}
		if (engineContactInfoProvider != null) {
			engineContactInfoProvider.disposeThread();
		}
		if (jmsAdapters != null) {
			jmsAdapters.dispose(master.getSystemLogger());
		}
		// Any exception from shutting down the receiver is swallowed so the remaining steps still
		// run.
		if (auditTrailNetworkReceiver != null) {
			try {
				((AuditTrailNetworkReceiverImpl)auditTrailNetworkReceiver).dispose();
			} catch (Exception e) {
			}
		}
		// The command is built here but runs only after remote security and the RMI server are
		// torn down.
		Dispose dispose = new Dispose(master, net, enforceSecurity);
		// A RemoteException from remote security disposal is ignored so disposal continues.
		if (remoteSecurity != null) {
	        try {
                remoteSecurity.dispose();
            } catch (RemoteException e) {
            } 
			
		}
		if (rmiServer != null) {
		    rmiServer.unexport();
		}
		// having the dispose command be the last thing
		// ensures that no one can do anything 
		// with the engine
		if (enforceSecurity) {
			dispose.runWithSecurityChecks();
		} else {
			dispose.run();
		}
		// Reached only if the Dispose command did not throw. The freed engine name can then be
		// registered again by a new engine.
		EngineNameAndMasterRegistry.unregisterMaster(this.getEngineName());
	}

	/**
	 * Calls quit and then join. An interrupt while joining is ignored, and disposal continues
	 * without waiting further.
	 */
	private final void disposeLazyRemoveThread() {
		if (lazyRemove != null) {
			lazyRemove.quit();
			try {
				lazyRemove.join();
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Uses interrupt rather than quit to stop the monitor, then joins it and ignores an
	 * interrupted join.
	 */
	private final void disposeSystemResourceMonitorThread() {
		if (systemResourceMonitor != null) {
			systemResourceMonitor.interrupt();
			try {
				systemResourceMonitor.join();
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Called first in dispose. The null check covers a constructor that failed before cluster was
	 * assigned.
	 */
	private final void disposeClusterThread() {
		if (cluster != null) {
			cluster.quit();
			try {
				cluster.join();
			} catch (InterruptedException ie) {
			}
		}
	}

	private final void disposeMessagingThread() {
		if (messagingThread != null) {
			messagingThread.quit();
			try {
				messagingThread.join();
			} catch (InterruptedException ie) {
			}
		}
	}

	private final void disposeAgentFailoverThread() {
		if (agentAdministrator != null) {
			agentAdministrator.quit();
			agentAdministrator.join();
		}
	}

	@Override
    public long expedite(String nameSpace) throws EngineException {
		Expedite expedite = new Expedite(master, nameSpace, net);
		expedite.runWithSecurityChecks();
		// The result is read as a Number, so longValue works whether the command returns an
		// Integer or a Long.
		return ((Number) expedite.getCommandResult()).longValue();
	}

	@Override
    public ForecastIterator forecast(String namespace, Date lowerBound,
			Date upperBound) throws EngineException {
		Forecast forecast = new Forecast(master, namespace, lowerBound,
				upperBound);
		forecast.runWithSecurityChecks();
		return (ForecastIterator) forecast.getCommandResult();
	}

	@Override
    public FlowChartElementIterator getFlowChartElements(String namespace)
			throws EngineException, RemoteException {
		// Delegates with null super and sub state. The cast on the last null picks the
		// three-argument SubState overload rather than the Set one.
		return getFlowChartElements(namespace, null, (SubState) null);
	}

	@Override
    public FlowChartElementIterator getFlowChartElements(String namespace,
			SuperState superState, SubState subState) throws EngineException,
			RemoteException {
		GetFCElements get = new GetFCElements(master, namespace, subState,
				superState);
		get.runWithSecurityChecks();
		return (FlowChartElementIterator) get.getCommandResult();
	}
	
	@Override
    public FlowChartElementIterator getFlowChartElements(
			String namespace, SuperState superState, Set subStates, String engineName, int limit)
			throws IllegalArgumentException, EngineException, RemoteException {
		// The limit goes to the command to cap the results. The variant below builds the same
		// command without one.
		GetFCElementsWithSubStates get = new GetFCElementsWithSubStates(master,
				namespace, superState, subStates, limit);
		get.runWithSecurityChecks();
		return (FlowChartElementIterator) get.getCommandResult();
	}

	@Override
    public FlowChartElementIterator getFlowChartElements(
			String namespace, SuperState superState, Set subStates, String engineName)
			throws IllegalArgumentException, EngineException, RemoteException {
		GetFCElementsWithSubStates get = new GetFCElementsWithSubStates(master,
				namespace, superState, subStates);
		get.runWithSecurityChecks();
		return (FlowChartElementIterator) get.getCommandResult();
	}

	@Override
    public FlowChart get(String flowChartName) throws EngineException,
			IllegalArgumentException {
		
		// Rejects wildcard characters before delegating with no group name. getAndAllowDollarSign
		// skips this validation.
		FlowChartNameValidator
				.validateFlowChartNameNoWildcardCharacters(flowChartName);		
		return get(flowChartName, null);
	}
	
	@Override
    public FlowChart getAndAllowDollarSign(String flowChartName) throws EngineException,
	IllegalArgumentException, RemoteException {
		return getAndAllowDollarSign(flowChartName, null);
	}

    public FlowChart getAndAllowDollarSign(String flowChartName, String groupname)
	throws EngineException {
		ArgVerifier.verifyAndThrowEngineException("flowChartName",
				flowChartName);
		// Names must be absolute: "/reports/daily" passes, while "reports/daily" throws an
		// EngineException before any command runs.
		if (!flowChartName.startsWith("/")) {
			throw new EngineException(ErrorMessages
					.makeFlowChartNameMustStartWithSlash());
		}
		// Same checks as get(name, group). The only difference is the true flag passed to
		// GetOneFlowChart in place of false.
		GetOneFlowChart get = new GetOneFlowChart(master, flowChartName,
				groupname, true);
		get.runWithSecurityChecks();
		return (FlowChart) get.getCommandResult();
	}
	
	@Override
    public FlowChart get(String flowChartName, String groupname)
			throws EngineException {
		ArgVerifier.verifyAndThrowEngineException("flowChartName",
				flowChartName);
		if (!flowChartName.startsWith("/")) {
			throw new EngineException(ErrorMessages
					.makeFlowChartNameMustStartWithSlash());
		}
		GetOneFlowChart get = new GetOneFlowChart(master, flowChartName,
				groupname, false);
		get.runWithSecurityChecks();
		return (FlowChart) get.getCommandResult();
	}

	/**
	 * Lists every flow chart by asking for the root namespace "/".
	 */
	@Override
    @SuppressWarnings("deprecation")
	public FlowChartIterator get() throws EngineException {
		return getFlowCharts("/");
	}

	@Override
    public FlowChartIterator getByState(String namespace, SuperState superState, SubState subState)
			throws EngineException {
		GetByState getByState = new GetByState(master, namespace, superState, subState);
		getByState.runWithSecurityChecks();
		return (FlowChartIterator) getByState.getCommandResult();
	}

	/**
	 * Reads straight from the monitor thread with no command or security check, as do the memory
	 * getters.
	 */
	@Override
    public float getCpuUsage() throws EngineException, RemoteException {
		return systemResourceMonitor.getCpuUsage();
	}

	@Override
    public long getAverageRuntime(String namespace) throws EngineException,
			RemoteException {
		checkRunHistoryEnabled();
		GetRunAverage getRunAverage = new GetRunAverage(master, namespace);
		getRunAverage.runWithSecurityChecks();
		return ((Long) getRunAverage.getCommandResult()).longValue();
	}

	@Override
    public long getAverageRuntime(String namespace, Date lowerBound,
			Date upperBound) throws EngineException, RemoteException {
		checkRunHistoryEnabled();
		verifyLowerAndUpperBound(lowerBound, upperBound);
		// The same command class serves the action variant, which passes a different method name
		// and a non-null action name. Here the action is null and both bounds were checked first.
		GetAverageRuntime getAverageRuntime = new GetAverageRuntime(master,
				"flux.Engine.getAverageRuntime", namespace, null, lowerBound,
				upperBound);
		getAverageRuntime.runWithSecurityChecks();
		return ((Long) getAverageRuntime.getCommandResult()).longValue();
	}

	@Override
    public FlowChartRunIterator getRuns(String namespace, Date lowerBound,
			Date upperBound) throws EngineException, RemoteException {
		checkRunHistoryEnabled();
		verifyLowerAndUpperBound(lowerBound, upperBound);
		GetFlowChartRunIterator getFlowChartRunIterator = new GetFlowChartRunIterator(
				master, namespace, lowerBound, upperBound);
		getFlowChartRunIterator.runWithSecurityChecks();
		return (FlowChartRunIterator) getFlowChartRunIterator
				.getCommandResult();
	}

	@Override
    public long getTotalPhysicalMemory() throws EngineException,
			RemoteException {
		return systemResourceMonitor.getTotalPhysicalMemory();
	}

	@Override
    public long getTotalVirtualMemory() throws EngineException, RemoteException {
		return systemResourceMonitor.getTotalVirtualMemory();
	}

	@Override
    public long getUnsuccessfulRunCount(String namespace)
			throws IllegalArgumentException, EngineException, RemoteException {
		checkRunHistoryEnabled();
		GetUnsuccessfulRunCount command = new GetUnsuccessfulRunCount(master,
				namespace);
		command.runWithSecurityChecks();
		return ((Long) command.getCommandResult()).longValue();
	}

	@Override
    public long getUnsuccessfulRunCount(String namespace, Date lowerBound,
			Date upperBound) throws IllegalArgumentException, EngineException,
			RemoteException {
		checkRunHistoryEnabled();
		verifyLowerAndUpperBound(lowerBound, upperBound);
		GetUnsuccessfulRunCount command = new GetUnsuccessfulRunCount(master,
				namespace, lowerBound, upperBound);
		command.runWithSecurityChecks();
		return ((Long) command.getCommandResult()).longValue();
	}

	/**
	 * Guard used by the run-history queries. It throws EngineException, while the bound checks
	 * throw IllegalArgumentException.
	 */
	private final void checkRunHistoryEnabled() throws EngineException {
		if (!master.getConfiguration().getRunHistoryEnabled()) {
			throw new EngineException(
					ErrorMessages
							.makeCannotInvokeMethodBecauseRunHistoryIsDisabled());
		}
	}

	/**
	 * Returns a clone of the engine's configuration without running any command, so callers need
	 * no login.
	 */
	@Override
    public Configuration getConfigurationWithOutLogIn() {
		try {
			return (Configuration) master.getConfiguration().clone();
		} catch (CloneNotSupportedException e) {
			// The checked clone exception becomes an unchecked one, because the signature declares
			// none.
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	
	@Override
    public long getInstanceId() throws RemoteException {
		return master.getInstance();	
	}

	/**
	 * Unlike getConfigurationWithOutLogIn, this goes through security checks. A failed check
	 * surfaces as IllegalStateException carrying the message.
	 */
	@Override
    public Configuration getConfiguration() {
		NontransactionalCommand command = new GetConfiguration(master);
		try {
			command.runWithSecurityChecks();
		} catch (EngineException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return (Configuration) command.getCommandResult();
	}

	@Override
    public String getLogExpiration() throws EngineException, RemoteException {
		return master.getConfiguration().getLogExpiration();
	}

	@Override
    public long getSeal(String namespace) throws EngineException,
			RemoteException {
		GetSeal getSeal = new GetSeal(master, namespace);
		getSeal.runWithSecurityChecks();
		return ((Long) getSeal.getCommandResult()).longValue();
	}

	@Override
    public SecurityAdministrator getSecurityAdministrator()
			throws EngineException, RemoteException {
		return securityAdmin;
	}

	// nontransactional
	@Override
    public Version getVersion() {
		NontransactionalCommand command = new GetVersion(master);
		try {
			command.runWithSecurityChecks();
		} catch (EngineException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return (Version) command.getCommandResult();
	}

	/**
	 * Reads the bpm-module entry of the license key file and falls back to false.
	 */
	@Override
    public boolean isBpmModuleEnabled() {
		return getBooleanProperty("bpm-module");
	}
	

	/**
	 * The key file name comes from the running version: major M and minor N give fluxkey-M-N.txt,
	 * loaded without the second loader option.
	 */
	private final boolean getBooleanProperty(String propertyName) {
		Version version = Factory.makeInstance().getVersion();
		String licenseKeyName = "fluxkey-" + version.getMajorVersionNumber()
				+ "-" + version.getMinorVersionNumber() + ".txt";
		Loader loader = new Loader();
		Loaded loaded = loader.load(licenseKeyName, false);
		InputStream resource = loaded != null ? loaded.getResource() : null;
		boolean propertyValue = false;
		// Both the loaded handle and its stream must exist, otherwise the result stays false.
		if (loaded != null && resource != null) {
			Properties properties = new Properties();
			try {
				properties.load(resource);
				String enabled = properties.getProperty(propertyName);
				// Only the exact lowercase "true" enables the property; "TRUE" or " true" leave it
				// false.
				if (enabled != null && enabled.equals("true")) {
					propertyValue = (new Boolean(enabled)).booleanValue();
				}
			} catch (IOException ioe) {

			} finally {
				// The stream is closed whether or not loading failed. A read error leaves the
				// value false.
				try {
					resource.close();
				} catch (IOException e) {
				}
			}
		}
		return propertyValue;
	}

	@Override
    public AuditTrailIterator scanAuditTrail(String namespace, Date lowerBound,
			Date upperBound, Set auditTrailEventNames, String messageFilter)
			throws EngineException, RemoteException {
		// All three audit-trail scans go through internalScanAuditTrail with the same method name.
		// The By variants first require their user or group name through ArgVerifier.
		return internalScanAuditTrail("flux.NonStreamable.scanAuditTrail",
				namespace, lowerBound, upperBound, auditTrailEventNames,
				messageFilter, null, null);
	}

	@Override
    public AuditTrailIterator scanAuditTrailByGroup(String namespace,
			Date lowerBound, Date upperBound, Set auditTrailEventNames,
			String messageFilter, String groupname) throws EngineException,
			RemoteException {
		ArgVerifier.verifyAndThrowEngineException("groupname", groupname);
		return internalScanAuditTrail("flux.NonStreamable.scanAuditTrail",
				namespace, lowerBound, upperBound, auditTrailEventNames,
				messageFilter, null, groupname);
	}

	@Override
    public AuditTrailIterator scanAuditTrailByUser(String namespace,
			Date lowerBound, Date upperBound, Set auditTrailEventNames,
			String messageFilter, String username) throws EngineException,
			RemoteException {
		ArgVerifier.verifyAndThrowEngineException("username", username);
		return internalScanAuditTrail("flux.NonStreamable.scanAuditTrail",
				namespace, lowerBound, upperBound, auditTrailEventNames,
				messageFilter, username, null);
	}

	/**
	 * Requires an internal logger type and valid bounds. Namespace and message filter pass through
	 * DatabaseUtils.replacePattern before reaching the command, and null values are passed on
	 * unchanged.
	 */
	public AuditTrailIterator internalScanAuditTrail(String methodName,
			String namespace, Date lowerBound, Date upperBound,
			Set auditTrailEventNames, String messageFilter, String username,
			String groupname) throws EngineException, RemoteException {
		verifyCorrectLoggerConfiguration();
		verifyLowerAndUpperBound(lowerBound, upperBound);
		if (namespace != null) {
			namespace = DatabaseUtils.replacePattern(namespace);
		}
		if (messageFilter != null) {
			messageFilter = DatabaseUtils.replacePattern(messageFilter);
		}
		ScanAuditTrail scanAuditTrail = new ScanAuditTrail(master, methodName,
				namespace, lowerBound, upperBound, auditTrailEventNames,
				messageFilter, username, groupname);
		scanAuditTrail.runWithSecurityChecks();
		return (AuditTrailIterator) scanAuditTrail.getCommandResult();
	}

	@Override
    public LogIterator scanLogs(String namespace, Date lowerBound,
			Date upperBound, Level loggingLevel, String logger,
			String messageFilter, String engineName) throws EngineException,
			RemoteException {
		// Unlike the audit-trail scans, each log scan variant passes its own method name to the
		// shared command.
		return internalScanLogs("flux.NonStreamable.scanLogs", namespace,
				lowerBound, upperBound, loggingLevel, logger, messageFilter,
				engineName, null, null);
	}

	@Override
    public LogIterator scanLogsByGroup(String namespace, Date lowerBound,
			Date upperBound, Level loggingLevel, String logger,
			String messageFilter, String engineName, String groupname)
			throws EngineException, RemoteException {
		ArgVerifier.verifyAndThrowEngineException("groupname", groupname);
		return internalScanLogs("flux.NonStreamable.scanLogsByGroup",
				namespace, lowerBound, upperBound, loggingLevel, logger,
				messageFilter, engineName, null, groupname);
	}

	@Override
    public LogIterator scanLogsByUser(String namespace, Date lowerBound,
			Date upperBound, Level loggingLevel, String logger,
			String messageFilter, String engineName, String username)
			throws EngineException, RemoteException {
		ArgVerifier.verifyAndThrowEngineException("username", username);
		return internalScanLogs("flux.NonStreamable.scanLogsByUser", namespace,
				lowerBound, upperBound, loggingLevel, logger, messageFilter,
				engineName, username, null);
	}

	/**
	 * Equal bounds are allowed. Only a lower bound strictly after the upper bound throws, and
	 * nulls are reported by name, with lowerBound checked first.
	 */
	private final void verifyLowerAndUpperBound(Date lowerBound, Date upperBound) {
		if (lowerBound == null) {
			throw new IllegalArgumentException(ErrorMessages
					.makeNullError("lowerBound"));
		} else if (upperBound == null) {
			throw new IllegalArgumentException(ErrorMessages
					.makeNullError("upperBound"));
		} else if (lowerBound.compareTo(upperBound) > 0) {
			throw new IllegalArgumentException(
					ErrorMessages
							.makeUpperBoundCannotBeLessThanLowerBound(
									lowerBound, upperBound));
		}
	}

	/**
	 * Both names are checked by StringUtil.verifyString, and the flow chart name also may not
	 * contain wildcard characters.
	 */
	private final void verifyFlowChartNameAndActionName(String namespace,
			String actionName) {
		verifyFlowChartName(namespace);
		StringUtil.verifyString(actionName, "action name");
	}

	private final void verifyFlowChartName(String namespace) {
		StringUtil.verifyString(namespace, "namespace");
		FlowChartNameValidator.validateNameNoWildcardCharacters(namespace,
				"namespace");
	}

	/**
	 * Throws unless the configured logger types include INTERNAL_SYNCHRONOUS or
	 * INTERNAL_ASYNCHRONOUS. Both scan paths call this before checking bounds.
	 */
	private final void verifyCorrectLoggerConfiguration()
			throws EngineException {
		if (!master.getConfiguration().getLoggerTypes().contains(
				LoggerType.INTERNAL_SYNCHRONOUS)
				&& !master.getConfiguration().getLoggerTypes().contains(
						LoggerType.INTERNAL_ASYNCHRONOUS)) {
			throw new EngineException(ErrorMessages
					.makeInvalidUseOfExternalLoggerTypes());
		}
	}

	public LogIterator internalScanLogs(String methodName, String namespace,
			Date lowerBound, Date upperBound, Level loggingLevel,
			String logger, String messageFilter, String engineName,
			String userName, String groupName) throws EngineException {
		verifyCorrectLoggerConfiguration();
		verifyLowerAndUpperBound(lowerBound, upperBound);
		if (namespace != null) {
			namespace = DatabaseUtils.replacePattern(namespace);
		}
		if (messageFilter != null) {
			messageFilter = DatabaseUtils.replacePattern(messageFilter);
		}
		ScanLogs scanLogs = new ScanLogs(master, methodName, namespace,
				lowerBound, upperBound, loggingLevel, logger, messageFilter,
				engineName, userName, groupName);
		scanLogs.runWithSecurityChecks();
		return (LogIterator) scanLogs.getCommandResult();
	}

    public Master getMaster() {
		return master;
	}

	@Override
    public String getActionHistoryDetails(String flowChartName,
			long fkRunHistoryPk) throws EngineException, RemoteException {
		// Dollar signs are allowed in the flow chart name here; other wildcard characters are not.
		StringUtil.verifyString(flowChartName, "flow chart name");
		FlowChartNameValidator
				.validateFlowChartNameNoWildcardCharactersExceptDollarSign(flowChartName);
		GetActionHistoryDetails details = new GetActionHistoryDetails(master,
				flowChartName, fkRunHistoryPk);
		details.runWithSecurityChecks();
		return (String) details.getCommandResult();
	}

	@Override
    public SerializableReport writeReport(String namespace, Date lowerBound,
			Date upperBound) throws EngineException {
		StringUtil.verifyString(namespace, "namespace");
		verifyLowerAndUpperBound(lowerBound, upperBound);
		WriteReport command = new WriteReport(master, namespace, lowerBound,
				upperBound);
		command.runWithSecurityChecks();
		SerializableReport serializableReport = (SerializableReport) command
				.getCommandResult();
		// With security on, the report carries this engine and the caller's current Subject.
		// Without security neither is set.
		if (master.getConfiguration().getSecurityEnabled()) {
			serializableReport.setEngine(this);
			serializableReport.setSubject(getSubject());
		}
		return serializableReport;
	}

	@Override
    public MetricReport getMetricReport(String namespace, Date lowerBound,
			Date upperBound, int limit) throws EngineException, RemoteException {
		// will throw an argument exception if either is null, which is what is
		// wanted
		// if only one is null but not the other, throws an argument exception
		if (lowerBound != null || upperBound != null) {
			verifyLowerAndUpperBound(lowerBound, upperBound);
		}
		// Both bounds null means no time range. limit is passed through unchanged.
		GetMetricReport command = new GetMetricReport(master, namespace,
				lowerBound, upperBound, limit);
		command.runWithSecurityChecks();
		return (MetricReport) command.getCommandResult();
	}

	// nontransactional
	@Override
    public int getConcurrencyLevel() throws EngineException {
		// The configured concurrency level is handed to the command, which returns it as an
		// Integer.
		NontransactionalCommand command = new GetConcurrencyLevel(master,
				master.getConfiguration().getConcurrencyLevel());
		command.runWithSecurityChecks();
		return ((Integer) command.getCommandResult()).intValue();
	}

	@Override
    public long interrupt(String nameSpace) throws EngineException {
		Interrupt interrupt = new Interrupt(master, nameSpace, net);
		interrupt.runWithSecurityChecks();
		return ((Number) interrupt.getCommandResult()).longValue();
	}

    /**
     * Acts only while the engine runs. It first wakes every thread waiting on master, then asks
     * the pool to interrupt the given flow chart. The context pushed on the client logger is
     * popped and removed on every exit.
     */
    public void interruptLocally(long flowChartId) throws EngineException {
		Loggers log = master.getClientLogger();
		log.push(ClientNdcMessages.interruptLocallyNdc());
		log.finest(ClientMessages.begin());
		try {
			if (isRunning()) {
				synchronized (master) {
					master.notifyAll();
				}
				pool.interruptFlowChart(flowChartId);
			}
		} finally {
			log.pop();
			log.remove();
		}
	}

	// NONTRANSACTIONAL
	@Override
    public boolean isDisposed() throws EngineException {
		// The command only performs the security check; the returned value is read from the field.
		NontransactionalCommand isDisposedCmd = new IsDisposed(master, disposed);
		isDisposedCmd.runWithSecurityChecks();
		return disposed;
	}

	// nontransactional command
	// present state
	@Override
    public boolean isRunning() throws EngineException {
		// The Chooser may be null when the engine is stopped; IsRunning receives it as it is.
		NontransactionalCommand isRunningCmd = new IsRunning(master, chooser);
		isRunningCmd.runWithSecurityChecks();
		return ((Boolean) isRunningCmd.getCommandResult()).booleanValue();
	}

	@Override
    public boolean join(String namespace, String maximumWaitTimeExpression)
			throws EngineException {
		// Uses the configured system delay as the polling interval.
		return join(namespace, maximumWaitTimeExpression, getConfiguration()
				.getSystemDelay());
	}

	@Override
    public boolean join(String namespace, String maximumWaitTimeExpression,
			String pollingDelayTimeExpression) throws EngineException {
		// The timeout and the polling delay must each reach at least 500 ms, and the timeout must
		// not be shorter than the polling delay.
		final int MINIMUM_TIME_EXPRESSION_DIFF = 500;
		EngineHelper engineHelper = Factory.makeInstance().makeEngineHelper();
		NamespaceCommand.verifyNamespaceThrowEngineException(namespace);
		if (maximumWaitTimeExpression == null) {
			throw new EngineException(ErrorMessages
					.makeNullError("maximumWaitTimeExpression"));
		}
		if (pollingDelayTimeExpression == null) {
			throw new EngineException(ErrorMessages
					.makeNullError("pollingDelayTimeExpression"));
		}
		// the task of the following code is to ensure that the timing
		// expressions
		// make sense
		Date now = new Date();
		// Each expression is measured by applying it to one fixed now. An expression meaning ten
		// seconds yields 10000 ms, which passes the 500 ms minimum.
		Date timeout = engineHelper.applyTimeExpression(now,
				maximumWaitTimeExpression, null, null);
		long timeExpressionDiff = timeout.getTime() - now.getTime();
		long maximumWaitTime = timeout.getTime() - now.getTime();
		if (timeExpressionDiff < MINIMUM_TIME_EXPRESSION_DIFF) {
			throw new EngineException(ErrorMessages.timeExpressionTooSmall(
					"timeoutTimeExpression", maximumWaitTimeExpression,
					MINIMUM_TIME_EXPRESSION_DIFF));
		}
		// timeout is reused for the polling delay. timeExpressionDiff now holds the polling
		// interval in milliseconds, which later becomes the sleep time.
		timeout = engineHelper.applyTimeExpression(now,
				pollingDelayTimeExpression, null, null);
		timeExpressionDiff = timeout.getTime() - now.getTime();
		// A 2000 ms timeout with a 5000 ms polling delay fails here, before the 500 ms polling
		// check.
		if (maximumWaitTime < timeExpressionDiff) {
			throw new EngineException(
					ErrorMessages
                    .makeJoinTimeoutExpressionLowerThanPollingDelay(maximumWaitTimeExpression,
                            pollingDelayTimeExpression));
		}
		if (timeExpressionDiff < MINIMUM_TIME_EXPRESSION_DIFF) {
			throw new EngineException(ErrorMessages.timeExpressionTooSmall(
					"pollingDelayTimeExpression", pollingDelayTimeExpression,
					MINIMUM_TIME_EXPRESSION_DIFF));
		}
		boolean joined = false;
		// The deadline is computed afresh from the current time once validation is done.
		final Date maximumWaitDate = engineHelper.applyTimeExpression(
				new Date(), maximumWaitTimeExpression, null, null);
		Join join = null;
		try {
			join = new Join(master, namespace, getEngineName());
			join.startLoggingAndAuditEvent();
			// Loops while the Join command's result is true, running it in a transaction on each
			// pass. joined becomes true only when the deadline passes while the loop is still
			// running. If the command's result turns false, the loop ends with joined still false.
			while (join.getResult()) {
				transactionHandler.executeAndThrowEngineException(join);
				if (maximumWaitDate.before(new Date())) {
					joined = true;
					break;
				}
				try {
					// Interrupts are ignored, so only the command result or the deadline ends the
					// loop.
					Thread.sleep(timeExpressionDiff);
				} catch (InterruptedException e) {
                    /**
                     * intentionally ignored. 
                     */
				}
			}
		} finally {
			// The logging and audit event is finished even when the command throws.
			if (join != null) {
				join.finishLoggingAndAuditEvent();
			}
		}
		return joined;
	}

	@Override
    public void setAuditTrailExpiration(String auditTrailExpiration)
			throws EngineException, RemoteException {
		new SetAuditTrailExpiration(master, auditTrailExpiration)
				.runWithSecurityChecks();
	}

	@Override
    public TransactionalSession makeJ2seSession() throws EngineException {
		TransactionalCommand command = new MakeJ2seSession(master, this);
		command.runWithSecurityChecks();
		return (TransactionalSession) command.getCommandResult();
	}

	@Override
    public long clearSignals(String namespace) throws EngineException,
			RemoteException {
		ClearSignals clear = new ClearSignals(master, namespace);
		clear.runWithSecurityChecks();
		return clear.getResultAsLong();
	}

	@Override
    public long clearSignal(String namespace, String signal)
			throws EngineException, RemoteException {
		ClearSignal clear = new ClearSignal(master, namespace, signal);
		clear.runWithSecurityChecks();
		return clear.getResultAsLong();
	}

	@Override
    public long pause(String nameSpace) throws EngineException {
		Pause pause = new Pause(master, nameSpace);
		pause.runWithSecurityChecks();
		return pause.getResultAsLong();
	}

	// Does not use authentication, so can be used by non logged in users
	@Override
    public void ping() throws EngineException {
		if (disposed) {
			throw new EngineException(ErrorMessages.makeDisposedError());
		}
	}

	@Override
    public long raiseSignal(String namespace, String signal)
			throws EngineException, RemoteException {
		RaiseSignal clear = new RaiseSignal(master, namespace, signal);
		clear.runWithSecurityChecks();
		return clear.getResultAsLong();
	}

	/**
	 * Defaults to not skipping the offending action.
	 */
	@Override
    public long recover(String namespace) throws EngineException {
		return recover(namespace, false);
	}

	@Override
    public long recover(String namespace, boolean skipOffendingAction)
			throws EngineException {
		Recover recover = new Recover(master, namespace, skipOffendingAction);
		recover.runWithSecurityChecks();
		return ((Long) recover.getCommandResult()).longValue();
	}

	@Override
    public long resume(String nameSpace) throws EngineException {
		Resume resume = new Resume(master, nameSpace);
		resume.runWithSecurityChecks();
		return resume.getResultAsLong();
	}

	/**
	 * putFlowChart passes the returned string to getSeal as a namespace.
	 */
	@Override
    public String put(FlowChart flowChart) throws EngineException {
		doPreProcessingForPut(flowChart);
		Put put = new Put(master, flowChart, net);
		put.runWithSecurityChecks();
		return (String) put.getCommandResult();
	}

	/**
	 * A null flow chart skips this step and reaches the command as is. A non-null chart is cast to
	 * FlowChartImpl. When listener class loading is on and the chart names no listener classpath,
	 * the reloadable classes directory found for its name in the runtime configuration is used.
	 */
	private final void doPreProcessingForPut(FlowChart flowChart) {
		if (flowChart != null) {
			((FlowChartImpl) flowChart).setListenerClassLoaderEnabled(master
					.getConfiguration().getListenerClassLoaderEnabled());
			if (master.getConfiguration().getListenerClassLoaderEnabled()
					&& flowChart.getListenerClasspath() == null) {
				((FlowChartImpl) flowChart)
						.setRuntimeListenerClasspath(RuntimeConfigurationNodeImpl
								.findReloadableClassesDirectory(flowChart
										.getName(), master.getConfiguration().getRuntimeConfiguration()));
			}
		}
	}

	@Override
    public void setConcurrencyLevel(int level) throws EngineException {
		new SetConcurrencyLevel(master, level).runWithSecurityChecks();
	}

	@Override
    public void setLogExpiration(String logExpiration) throws EngineException,
			RemoteException {
		new SetLogExpiration(master, logExpiration).runWithSecurityChecks();
	}

	@Override
    public RepositoryAdministrator getRepositoryAdministrator()
			throws EngineException, RemoteException {
		// Each call makes a new administrator bound to this engine, as do the publisher, message
		// and business process getters.
		return new RepositoryAdministratorImpl(this);
	}

	@Override
    public RuntimeConfigurationNode getRuntimeConfiguration()
			throws EngineException {
		GetRuntimeConfig command = new GetRuntimeConfig(master);
		command.runWithSecurityChecks();
		return (RuntimeConfigurationNode) command.getCommandResult();
	}

	@Override
    public void setRuntimeConfiguration(
			RuntimeConfigurationNode runtimeConfiguration)
			throws EngineException {
		new SetRuntimeConfig(master, runtimeConfiguration)
				.runWithSecurityChecks();
	}

	@Override
    public long size() throws EngineException {
		// Counts everything under the root namespace.
		return size("/");
	}

	@Override
    public long size(String namespace) throws EngineException {
		SizeByNameSpace size = new SizeByNameSpace(master, namespace);
		size.runWithSecurityChecks();
		return size.getResultAsLong();
	}

	@Override
    public long sizeByState(String namespace, SuperState superState,
			SubState subState) throws EngineException {
		SizeByState size = new SizeByState(master, namespace, superState,
				subState);
		size.runWithSecurityChecks();
		return size.getResultAsLong();
	}

	/**
	 * The public start and stop run their commands through security checks. startForCluster and
	 * stopForCluster build them with false and call run directly.
	 */
	@Override
    public void start() throws EngineException {
		new Start(master, true).runWithSecurityChecks();
	}

	/**
	 * master.start and the lazy creation of pool and chooser happen under master's monitor, so
	 * concurrent starts build at most one Chooser. A restart after internalStop, which nulls both,
	 * builds fresh ones.
	 */
	public void internalStart() throws EngineException {
		synchronized (master) {
			master.start();
			if (chooser == null) {
				pool = new ThreadPool(master);
				chooser = new Chooser(master, pool, clusterOn);
			}
		}
		// wait until this engine's cluster entry has been added
		while (!cluster.isEntryAdded()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
                /**
                 * intentionally ignored. 
                 */
			}
		}
		// Reached only after the cluster entry exists. The wait loop above sleeps 500 ms per
		// check, outside master's monitor and with no timeout, and then the database state is set
		// to RUNNING.
		setClusterStateToRunning();
	}

	/**
	 * Database task that writes this engine instance's cluster state using the connection it is
	 * handed. setClusterStateToRunning and setClusterStateToStopped run it through
	 * transactionHandler.
	 */
	private static class SetClusterState extends
			UseAndCloseConnectionExternal {

		private final PossibleState state;

		@Override
		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws EngineException, SQLException {
			master.getStore().getClusterStore().setClusterState(con,
					master.getInstance(), state);
		}

		public SetClusterState(PossibleState state) {
			this.state = state;
		}

	}

	@Override
    public void stop() throws EngineException {
		new Stop(master, true).runWithSecurityChecks();
	}

	/**
	 * Holds master's monitor throughout. It stops master, refuses to run on a pool thread, signals
	 * the Chooser and waits until its thread dies, and only then drops chooser and pool.
	 */
	public void internalStop() throws EngineException {
		synchronized (master) {
			master.stop();
			if (pool != null && pool.containsCurrentThread()) {
				master.getClientLogger().warning(
						ErrorMessages.makeInvalidThreadError());
				throw new EngineException(ErrorMessages
						.makeInvalidThreadError());
			}
			Chooser thisChooser = chooser;
			// When the engine is already stopped or was never started, it returns early from
			// inside the block, so the cluster state is not written as STOPPED.
			if ((thisChooser == null) || !thisChooser.isAlive()) {
				return;
			}
			thisChooser.stopChoser();
			synchronized (master) {
				master.notifyAll();
			}
			while (thisChooser.isAlive()) {
				try {
					// wait releases master's monitor while it sleeps, so other threads can take
					// it; the nested synchronized on master is reentrant. Each wait lasts at most
					// one second before isAlive is checked again.
					master.wait(1000);
				} catch (InterruptedException e) {
                    /**
                     * intentionally ignored. 
                     */
				}
			}
			chooser = null;
			pool = null;
		}
		setClusterStateToStopped();
	}
	
	public void internalRuntimeConfigLoaderStop() {
		if(runtimeConfigRefresherThread != null) {
			runtimeConfigRefresherThread.destroy();
		}
		
		runtimeConfigRefresherThread = null;
	}

	@Override
    public long remove(String nameSpace) throws EngineException {
		Remove remove = new Remove(master, nameSpace);
		remove.runWithSecurityChecks();
		return remove.getResultAsLong();
	}

	@Override
    public long rename(String oldNamespace, String newNamespace)
			throws EngineException, RemoteException {
		NamespaceCommand.verifyNamespaceThrowEngineException(oldNamespace);
		NamespaceCommand.verifyNamespaceThrowEngineException(newNamespace);
		// Both namespaces are verified first and must differ, so renaming /a to /a throws before
		// any command runs.
		if (oldNamespace.equals(newNamespace)) {
			throw new EngineException(ErrorMessages
					.makeOldAndNewNamespacesAreSame());
		}
		Rename rename = new Rename(master, oldNamespace, newNamespace);
		rename.runWithSecurityChecks();
		return rename.getResultAsLong();
	}

	public NetworkPublisher getNetworkPublisher() {
		return net;
	}

	/**
	 * Unlike ping, it also logs a warning on the client logger before throwing.
	 */
	public void checkDisposed() throws EngineException {
		if (disposed) {
			String message = ErrorMessages.makeDisposedError();
			master.getClientLogger().warning(message);
			throw new EngineException(message);
		}
	}

	/**
	 * Does nothing if a refresher already exists or the file setting is null or empty.
	 */
	private final void makeRuntimeConfigurationLoader() throws EngineException {
		if (runtimeConfigRefresherThread == null) {
			Configuration config = master.getConfiguration();
			String runtimeConfigurationFile = config
					.getRuntimeConfigurationFile();
			if (runtimeConfigurationFile != null
					&& !runtimeConfigurationFile.equals("")) {
				runtimeConfigRefresherThread = new RuntimeConfigurationRefresherThread(
						master);
			}
		}
	}

	/**
	 * Works on a clone, so the adjustments below and in updateConfigurationForHsql change the copy
	 * and not the caller's object.
	 */
	private final Configuration cloneConfiguration(Configuration config)
			throws EngineException {
		Configuration privateConfig = null;
		try {
			privateConfig = (Configuration) config.clone();
		} catch (CloneNotSupportedException e) {
			throw new EngineException(e);
		}
		// For the HSQL driver without a data source, any cache type other than NONE is an error.
		// Otherwise clustering is forced off and the cache type is set to NONE.
		if ((privateConfig.getDataSource() == null || privateConfig
				.getDataSource().equals(""))
				&& "org.hsqldb.jdbcDriver".equals(privateConfig.getDriver())) {
			if (!privateConfig.getCacheType().toString().equals("NONE")) {
				throw new EngineException(
						ErrorMessages.makeCacheTypeSetWithInMemoryDatabase());
			}
			privateConfig.setClusterEnabled(false);
			privateConfig.setCacheType(CacheType.NONE);
		}
		return privateConfig;
	}

    public String getEngineName() {
		return master.getEngineName();
	}

	@Override
    public FlowChartIterator getFlowCharts(String namespace)
			throws EngineException {
		GetByNameSpace getByNameSpace = new GetByNameSpace(master, namespace);
		getByNameSpace.runWithSecurityChecks();
		return (FlowChartIterator) getByNameSpace.getCommandResult();
	}

	@Override
    public long getFreePhysicalMemory() throws EngineException, RemoteException {
		return systemResourceMonitor.getFreePhysicalMemory();
	}

	@Override
    public long getFreeVirtualMemory() throws EngineException, RemoteException {
		return systemResourceMonitor.getFreeVirtualMemory();
	}

	/**
	 * Without bounds the whole history is read. This variant requires both a namespace and an
	 * action name.
	 */
	@Override
    public ActionHistoryIterator getActionHistory(String namespace,
			String actionName) throws IllegalArgumentException,
			EngineException, RemoteException {
		checkRunHistoryEnabled();
		verifyFlowChartNameAndActionName(namespace, actionName);
		GetBoundedActionHistory actionHistory = 
			new GetBoundedActionHistory(master, 
					namespace, actionName, null, null);
		actionHistory.runWithSecurityChecks();
		return (ActionHistoryIterator) actionHistory.getCommandResult();
	}

	/**
	 * This variant has no action name. The flow chart name is validated directly and both bounds
	 * must be given.
	 */
	@Override
    public ActionHistoryIterator getActionHistory(String flowChartName,
			Date lowerBound, Date upperBound) throws IllegalArgumentException,
			EngineException, RemoteException {
		checkRunHistoryEnabled();
		StringUtil.verifyString(flowChartName, "flow chart name");
		FlowChartNameValidator.validateNameNoWildcardCharacters(flowChartName,
				"flow chart name");
		verifyLowerAndUpperBound(lowerBound, upperBound);
		GetBoundedActionHistory actionHistory = 
			new GetBoundedActionHistory(
					master, flowChartName, null, lowerBound, upperBound);
		actionHistory.runWithSecurityChecks();
		return (ActionHistoryIterator) actionHistory.getCommandResult();
	}

	@Override
    public ActionHistoryIterator getActionHistory(String namespace,
			String actionName, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		checkRunHistoryEnabled();
		verifyFlowChartNameAndActionName(namespace, actionName);
		verifyLowerAndUpperBound(lowerBound, upperBound);
		GetBoundedActionHistory actionHistory = 
			new GetBoundedActionHistory(
					master, namespace, actionName, lowerBound, upperBound);
		actionHistory.runWithSecurityChecks();
		return (ActionHistoryIterator) actionHistory.getCommandResult();
	}

	@Override
    public long getAverageRuntimeForAction(String namespace, String actionName)
			throws IllegalArgumentException, EngineException, RemoteException {
		checkRunHistoryEnabled();
		verifyFlowChartNameAndActionName(namespace, actionName);
		GetAverageRuntime getAverageRuntime = new GetAverageRuntime(master,
				"flux.Engine.getAverageRuntimeForAction", namespace,
				actionName, null, null);
		getAverageRuntime.runWithSecurityChecks();
		return getAverageRuntime.getResultAsLong();
	}

	@Override
    public long getAverageRuntimeForAction(String namespace,
			String actionName, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		checkRunHistoryEnabled();
		verifyFlowChartNameAndActionName(namespace, actionName);
		verifyLowerAndUpperBound(lowerBound, upperBound);
		GetAverageRuntime getAverageRuntime = new GetAverageRuntime(master,
				"flux.Engine.getAverageRuntimeForAction", namespace,
				actionName, lowerBound, upperBound);
		getAverageRuntime.runWithSecurityChecks();
		return getAverageRuntime.getResultAsLong();
	}

	/**
	 * Trigger names are validated by the same rules as action names.
	 */
	@Override
    public long getAverageWaitTimeForTrigger(String namespace,
			String triggerName) throws IllegalArgumentException,
			EngineException, RemoteException {
		checkRunHistoryEnabled();
		verifyFlowChartNameAndActionName(namespace, triggerName);
		GetAverageWaitTime getAverageWaitTime = new GetAverageWaitTime(master,
				"flux.Engine.getAverageWaitTimeForTrigger", namespace,
				triggerName, null, null);
		getAverageWaitTime.runWithSecurityChecks();
		return getAverageWaitTime.getResultAsLong();
	}

	@Override
    public long getAverageWaitTimeForTrigger(String namespace,
			String triggerName, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		checkRunHistoryEnabled();
		verifyFlowChartNameAndActionName(namespace, triggerName);
		verifyLowerAndUpperBound(lowerBound, upperBound);
		GetAverageWaitTime getAverageWaitTime = new GetAverageWaitTime(master,
				"flux.Engine.getAverageWaitTimeForTrigger", namespace,
				triggerName, lowerBound, upperBound);
		getAverageWaitTime.runWithSecurityChecks();
		return getAverageWaitTime.getResultAsLong();
	}

	/**
	 * All four longest-runtime methods go through verifyAndRunLongestRuntime. The last flag says
	 * whether an action name must also be validated.
	 */
	@Override
    public long getLongestRuntime(String namespace)
			throws IllegalArgumentException, EngineException, RemoteException {
		return verifyAndRunLongestRuntime(namespace, null, null, null, false);
	}

	@Override
    public long getLongestRuntime(String namespace, Date lowerBound,
			Date upperBound) throws IllegalArgumentException, EngineException,
			RemoteException {
		return verifyAndRunLongestRuntime(namespace, null, lowerBound,
				upperBound, false);
	}

	@Override
    public long getLongestRuntimeForAction(String flowChartName,
			String actionName) throws IllegalArgumentException,
			EngineException, RemoteException {
		return verifyAndRunLongestRuntime(flowChartName, actionName, null,
				null, true);
	}

	@Override
    public long getLongestRuntimeForAction(String flowChartName,
			String actionName, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		return verifyAndRunLongestRuntime(flowChartName, actionName,
				lowerBound, upperBound, true);
	}

	@Override
    public long getOpenRunCount(String namespace)
			throws IllegalArgumentException, EngineException, RemoteException {
		checkRunHistoryEnabled();
		GetOpenRunCount command = new GetOpenRunCount(master, namespace);
		command.runWithSecurityChecks();
		return ((Long) command.getCommandResult()).longValue();
	}

	@Override
    public long getOpenRunCount(String namespace, Date lowerBound,
			Date upperBound) throws IllegalArgumentException, EngineException,
			RemoteException {
		checkRunHistoryEnabled();
		verifyLowerAndUpperBound(lowerBound, upperBound);
		GetOpenRunCount command = new GetOpenRunCount(master, namespace,
				lowerBound, upperBound);
		command.runWithSecurityChecks();
		return ((Long) command.getCommandResult()).longValue();
	}

	@Override
    public long getRunCount(String namespace) throws IllegalArgumentException,
			EngineException, RemoteException {
		checkRunHistoryEnabled();
		GetRunCount command = new GetRunCount(master, namespace);
		command.runWithSecurityChecks();
		return ((Long) command.getCommandResult()).longValue();
	}

	@Override
    public long getRunCount(String namespace, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		checkRunHistoryEnabled();
		verifyLowerAndUpperBound(lowerBound, upperBound);
		GetRunCount command = new GetRunCount(master, namespace, lowerBound,
				upperBound);
		command.runWithSecurityChecks();
		return ((Long) command.getCommandResult()).longValue();
	}

	/**
	 * Null bounds from the unbounded variants go straight to the command along with a null action
	 * name where none applies.
	 */
	private final long verifyAndRunLongestRuntime(String flowChartName,
			String actionName, Date lowerBound, Date upperBound,
			boolean verifyActionName) throws EngineException {
		checkRunHistoryEnabled();
		if (verifyActionName) {
			verifyFlowChartNameAndActionName(flowChartName, actionName);
		} else {
			verifyFlowChartName(flowChartName);
		}
		GetLongestRuntime getLongestRuntime = new GetLongestRuntime(master,
				"flux.Engine.getLongestRuntime", flowChartName, actionName,
				lowerBound, upperBound);
		getLongestRuntime.runWithSecurityChecks();
		return getLongestRuntime.getResultAsLong();
	}

	@Override
    public List getLocallyFiringFlowCharts() throws EngineException, RemoteException {
		GetLocallyRunningFlowChartElements getLocallyRunningFlowChartElements = new GetLocallyRunningFlowChartElements(master);
		getLocallyRunningFlowChartElements.runWithSecurityChecks();
		return (List) getLocallyRunningFlowChartElements.getCommandResult();
	}

	@Override
    public PublisherAdministrator getPublisherAdministrator() {
		return new PublisherAdminImpl(this);
	}

	@Override
    public MessageAdministrator getMessageAdministrator() {
		return new MessageAdminImpl(this);
	}

	@Override
    public BusinessProcessAdministrator getBusinessProcessAdministrator() throws EngineException {
		return new BusinessProcessAdministratorImpl(this, subjectManager);
	}

	/**
	 * Each bootstrap publisher is looked up by name without security checks and stored only if
	 * absent. Starting again on the same database keeps existing publishers and just logs a skip.
	 */
	private final void configurePublishers() throws EngineException {
		Iterator it = master.getConfiguration()
				.getPublisherBootstrapConfiguration().iterator();
		while (it.hasNext()) {
			Publisher publisher = (Publisher) it.next();
			Get command = new Get(master, publisher.getName(), false, false);
			command.run();
			if (command.getCommandResult() == null) {
				new prisato.messaging.commands.Put(master, publisher, false,
						false).run();
			} else {
				master.getSystemLogger().info(
						SystemMessages.skippingPublisher(publisher.getName()));
			}
		}
	}

	@Override
    public Subject getSubject() throws EngineException {
		return subjectManager.getSubject();
	}

    public boolean isJmsAdapterListNotEmpty() {
		return !jmsAdapters.isJmsAdapterListEmpty();
	}

    public boolean isPublisherUsedByJmsAdatpre(long publisherPk) {
		return jmsAdapters.isPublisherUsedByJmsAdapter(publisherPk);
	}

    /**
     * Runs without security checks, since login calls it before authenticating. Unknown users and
     * groups with no expiration count as not expired; otherwise the group is expired when now is
     * after its expiration date. The user's group must exist, because the lookup result is used
     * directly.
     */
    public boolean isGroupExpired(String username) throws EngineException {

		GetOneUser getOneUser = new GetOneUser(master, username);
		getOneUser.runWithoutSecurityChecks();
		User user = (User) getOneUser.getCommandResult();
		if (user != null) {
			GetOneGroup getOneGroup = new GetOneGroup(master, user.getGroup());
			getOneGroup.runWithoutSecurityChecks();
			Group group = (Group) getOneGroup.getCommandResult();
			if (group.getExpiration() == null)
				return false;

			Date now = new Date();
			return now.after(group.getExpiration());
		}

		return false;
	}

	/**
	 * Expiry is checked before the password, so an expired group is reported even when the
	 * password is wrong.
	 */
	@Override
    public void login(String username, String password) throws EngineException {

		if (isGroupExpired(username)) {
			throw new EngineException(ErrorMessages
					.makeGroupHasExpiredError());
		}

		subjectManager.login(username, password);
	}

	@Override
    public void logout() throws EngineException {
		subjectManager.logout();
	}

	/**
	 * Runs without security checks, so it works without a login.
	 */
	@Override
    public Set getAllEnginesInThecluster() throws EngineException,
			RemoteException {
		GetAllEnginesInTheCluster getAllEngines = new GetAllEnginesInTheCluster(
				master);
		getAllEngines.runWithoutSecurityChecks();
		return (Set) getAllEngines.getCommandResult();
	}

	@Override
    public String getClusterName() throws EngineException, RemoteException {
		// Runs with security checks. This engine and the subject manager are passed along, as they
		// are for the set, start and stop cluster commands.
		GetClusterName getClusterName = new GetClusterName(
				master, this, subjectManager);
		getClusterName.runWithSecurityChecks();
		return (String) getClusterName.getCommandResult();
	}
	
	@Override
    public String getClusterId() throws EngineException, RemoteException {
		GetClusterId getClusterId = new GetClusterId(master);
		getClusterId.runWithSecurityChecks();
		return (String) getClusterId.getCommandResult();
	}

    /**
     * After a successful login, the remote session's last access time is refreshed when remote
     * security is set.
     */
    public void login(Subject subject) throws EngineException {
		subjectManager.login(subject);
		if (remoteSecurity != null) {
			remoteSecurity.updateLastAccessTime(subject);
		}
	}
	
    /**
     * Same as login(Subject), but the wrapper is unwrapped for the access-time update.
     */
    public void remoteLogin(WrappedSubject subject) throws EngineException {
		subjectManager.login(subject);
		if (remoteSecurity != null) {
			remoteSecurity.updateLastAccessTime(subject.getSubject());
		}
	}


	public SubjectManager getSubjectManager() {
		return subjectManager;
	}

	public ThreadPool getPool() {
		return pool;
	}

    public void stopForCluster() throws EngineException {
		new Stop(master, false).run();
	}

    public void startForCluster() throws EngineException {
		new Start(master, false).run();
	}

	/**
	 * Sets the policy and login configuration properties only when they are not already set, and
	 * installs a SecurityManager if there is none. It then either installs FluxPolicy with a
	 * security administrator, or sets the Kerberos realm and KDC properties. A SecurityException
	 * from a JVM that forbids these changes is swallowed, leaving whatever was already set up.
	 */
	private final void configureSecurity(Configuration config)
			throws EngineException {
		if (!config.getSecurityEnabled()) {
			return;
		}
		try {
			setSystemPropety("java.security.policy", config
					.getSecurityPolicyFile());
			setSystemPropety("java.security.auth.login.config", config
					.getSecurityConfigurationFile());

			if (System.getSecurityManager() == null) {
				System.setSecurityManager(new SecurityManager());
				System.getProperty("java.security.policy");
			}

			if (config.getSecurityPolicyOverrideEnabled()) {
				try {
					Policy.setPolicy(new FluxPolicy(master));
				} catch (Exception e) {
					throw new EngineException(e);
				}
				securityAdmin = new SecurityAdministratorImpl(master, net);
			} else {
				setSystemPropety("java.security.krb5.realm", config
						.getActiveDirectoryKerberosRealm());
				setSystemPropety("java.security.krb5.kdc", config
						.getActiveDirectoryKdc());
			}
		} catch (SecurityException se) {
			/*
             * Ignored when the security settings may not be changed.
             */
		}
	}

	/**
	 * Existing non-empty system properties take precedence, and null or empty values are not
	 * written. If java.security.policy is already set, the configured policy file is ignored.
	 */
	private final void setSystemPropety(String name, String value) {
		if (StringUtil.isNullOrEmpty(System.getProperty(name))
				&& !StringUtil.isNullOrEmpty(value)) {
			System.setProperty(name, value);
		}
	}

	public Chooser getChooser() {
		return chooser;
	}

	/**
	 * executeAndLogExceptions logs a failed update instead of throwing, so start and stop still
	 * complete.
	 */
	private final void setClusterStateToRunning() {
		transactionHandler
				.executeAndLogExceptions(new SetClusterState(PossibleState.RUNNING));
	}

	private final void setClusterStateToStopped() {
		transactionHandler
				.executeAndLogExceptions(new SetClusterState(PossibleState.STOPPED));
	}

	/**
	 * A null or empty data source means the engine connects through a JDBC driver.
	 */
	public static boolean isUsingDatasource(Configuration config) {
		return !StringUtil.isNullOrEmpty(config.getDataSource());
	}

	/**
	 * True only with a data source whose user transactions flag is off.
	 */
	public static boolean isFluxManagingTransactions(Configuration config) {
		return (isUsingDatasource(config) && !config
				.getDataSourceUserTransactions());
	}

	/**
	 * Uses the configuration clone, so it works without a login.
	 */
	@Override
	public boolean isSecured() throws RemoteException {
		return getConfigurationWithOutLogIn().getSecurityEnabled();
	}


	/**
	 * Steps run in dependency order. The configuration is verified, cloned and adjusted, and the
	 * engine name is reserved with a placeholder before the Master exists, then replaced by the
	 * Master. Security, messaging, agents, helper threads and the transaction handler follow.
	 */
	private EngineImpl(Configuration config) throws EngineException {
		config.verify();
		Configuration privateConfig = cloneConfiguration(config);
		updateConfigurationForHsql(privateConfig);
		String name = determinLocalhostName();
		String placeholder = "Placeholder for master";
		if (privateConfig.getName() == null) {
			String possibleName = name;
			int counter = 1;
			// Without a configured name, collisions get a counter: the host name, then host:1,
			// host:2 and so on until registration succeeds.
			while (!EngineNameAndMasterRegistry.registerMaster(possibleName,
					placeholder)) {
				possibleName = name + ":" + counter;
				counter++;
			}
			privateConfig.setName(possibleName);
		} else {
			// An explicit name must be free; a duplicate throws before the Master is created.
			if (!EngineNameAndMasterRegistry.registerMaster(
					privateConfig.getName(), placeholder)) {
				throw new EngineException(ErrorMessages
						.makeEnginesHaveSameNameError());
			}
		}
		master = new Master(this, privateConfig);
		// The network publisher gets the plain host name, not the possibly suffixed engine name.
		net = NetworkFactory.makeNetworkPublisher(master, privateConfig, name);
		EngineNameAndMasterRegistry.updateMaster(privateConfig.getName(),
				master);
		// Security is only configured when the bypass flag is off. The SubjectManager comes first:
		// the security administrator made there runs a command that reads the user name from it.
		subjectManager = new SubjectManager(master.getConfiguration());
		if (!master.getConfiguration().getSecurityManagerBypass()) {
			configureSecurity(privateConfig);
        }
		Logger systemLogger = master.getSystemLogger();
		systemLogger.config(SystemMessages.setClusteringEnabled(privateConfig));
		clusterOn = privateConfig.getClusterEnabled();
		makeRuntimeConfigurationLoader();
		// If messaging setup fails, the partly built engine is disposed without security checks
		// before rethrowing, with a RemoteException wrapped. cluster and the later threads are
		// still null then, so dispose skips them.
		try {
			if (privateConfig.getMessagingEnabled()) {
				configurePublishers();
				configureJmsAdapters();
			}
		} catch (EngineException ee) {
			dispose(false);
			throw ee;
		} catch (RemoteException re) {
			dispose(false);
			throw new EngineException(re);
		}
		if (master.getConfiguration().getClusterNetworking()) {
			makeAgentAdministrator();
		}
		cluster = new ClusterControl(master);
		lazyRemove = new LazyRemoveThread(master);
		// These flags are read from the caller's configuration; the adjustments made to the clone
		// do not touch them.
		if (config.getMessagingEnabled()) {
			messagingThread = new MessagingThread(master);
		}
		if (config.getFlowChartDeadlinesEnabled()) {
			deadlineChecker = new DeadlineChecker(master);
		}
		systemResourceMonitor = new SystemResourceMonitorThread(
				config.getSystemResourceCommand(), config
						.getSystemResourceInterval(), master.getSystemLogger());
		try {
			if (config.getClusterNetworking()) {
				// The contact info provider is loaded by class name and built through its Master
				// constructor. Any failure only logs a warning and leaves the field null.
				engineContactInfoProvider = (EngineContactInfoProvider) ClassForName
						.forName("prisato.EngineContactInfoProviderThread")
						.getConstructor(
								new Class[] { masterClass != null ? masterClass
										: (masterClass = loadClass("prisato.Master")) })
						.newInstance(new Object[] { master });
			}
		} catch (Exception e) {
			master.getSystemLogger().log(Level.WARNING, e);
		}
		// Created near the end; internalStart, join and the cluster-state updates rely on it.
		transactionHandler = new TransactionHandler(master, master.getSystemLogger());
		// Runs last, once master and its system logger exist.
		verifySystemProeprties();
	}


	/**
	 * Database task that writes cluster table information for a secured engine from the given
	 * configuration. updateClusterInfoForSecureEngine runs it.
	 */
	private class ClusterInfoUpdater extends UseAndCloseConnectionInternal {

		private Configuration config;

		public ClusterInfoUpdater(Configuration config) {
			this.config = config;
		}

		@Override
		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws Exception {
			master.getStore().getTableValidator().CLUSTER_TABLE
					.updateClusterInfoForSecureEngine(con,
							master.getInstance(), config);
		}
	}

	/**
	 * The cluster name, start and stop operations are commands built with this engine and the
	 * subject manager and run through security checks.
	 */
	@Override
    public void setClusterName(String clusterName) throws EngineException {
		ClusterSetName clusterSetName = new ClusterSetName(
				master, this, subjectManager, clusterName);
		clusterSetName.runWithSecurityChecks();
	}

	@Override
    public void startCluster() throws EngineException {
		ClusterStart clusterStart = new ClusterStart(
				master, this, subjectManager);
		clusterStart.runWithSecurityChecks();
	}

	@Override
    public void stopCluster() throws EngineException {
		ClusterStop clusterStop = new ClusterStop(
				master, this, subjectManager);
		clusterStop.runWithSecurityChecks();
	}

	public void setAuditTrailReceiverThread(
			AuditTrailNetworkReceiver auditTrailNetworkReceiver) {
		this.auditTrailNetworkReceiver = auditTrailNetworkReceiver;
	}
	
	/**
	 * Names are sorted. Because they come from a TreeSet, two principals with the same name appear
	 * only once.
	 */
	public List getSecurityPrincipalsForLoggedInUser() throws EngineException {
		Set principals = getSecurityPrincipalsForLoggedInUserAsSet();
		List result = new ArrayList(principals);
		Collections.sort(result);
		return result;
	}
	
	/**
	 * getSubject must return a Subject here, which means the caller must be logged in.
	 */
	public Set getSecurityPrincipalsForLoggedInUserAsSet() throws EngineException {
		Subject subject = getSubject();
		Set result = new TreeSet();
		Iterator it = subject.getPrincipals().iterator();
		while (it.hasNext()) {
			result.add(((Principal)it.next()).getName());
		}		
		return result;
	}
	
	/**
	 * Does nothing without a LazyRemoveThread. SQL errors go to standard error rather than the
	 * engine logger.
	 */
	public void runDeleteThread() {
		if (lazyRemove != null) {
		    try {
		        lazyRemove.retrieveAndDeleteJob();
		    } catch (SQLException sqle) {
		        sqle.printStackTrace();
		    }
		}
	}
	
	/**
	 * 
	 * @param namespace  the namespace to delete
	 * 
	 */
	public void runDeleteThread(String namespace) {
		if (lazyRemove != null) {
		    try {
		        lazyRemove.retrieveAndDeleteJob(namespace);
		    } catch (SQLException sqle) {
		        sqle.printStackTrace();
		    }
		}
	}
	
	/**
	 * Here SQL errors are logged as SEVERE on the system logger instead.
	 */
	public void deleteFlowChartByNamespace(String namespace) {
		if (lazyRemove != null) {
			try {
				lazyRemove.deleteFlowChartByNamespace(namespace);
			} catch (SQLException sqle) {
				master.getSystemLogger().log(Level.SEVERE, sqle);
			}
		}
	}
	
	/**
	 * Uses its own TransactionHandler rather than the shared one; failures are logged, not thrown.
	 */
	public void updateClusterInfoForSecureEngine(Configuration config) {
	    TransactionHandler handler = 
	        new TransactionHandler(master, master.getSystemLogger());
	    ClusterInfoUpdater clusterInfoUpdater = 
	        new ClusterInfoUpdater(config);
	    handler.executeAndLogExceptions(clusterInfoUpdater);
	}
	
	/**
	 * Returns true when the filter exists but is empty, when no logger types are set, or when
	 * neither internal logger type is configured. An empty filter gives true even with internal
	 * loggers on. A null filter with INTERNAL_SYNCHRONOUS gives false.
	 */
	public boolean isAuditTrailDisabled() {
		if (master == null) {
			return false;
		}
		Configuration config = master.getConfiguration();
		Set loggerTypes = config.getLoggerTypes();
		boolean notLoggingAuditTrail = 
			(master.getConfiguration().getAuditTrailFilter() != null
			&& master.getConfiguration().getAuditTrailFilter().size() == 0
			|| loggerTypes == null
			|| !loggerTypes.contains(LoggerType.INTERNAL_ASYNCHRONOUS) && !loggerTypes
					.contains(LoggerType.INTERNAL_SYNCHRONOUS));
		if (notLoggingAuditTrail) {
			return true;
		}
		return false;
	}
	
	public MessagingThread getMessagingThread() {
		return messagingThread;
	}
	
	/**
	 * An EngineException from getSubject is treated the same as a missing subject: not logged in.
	 */
	public boolean isLoggedIn() {
		Subject subject = null;
	        try {
		    subject = getSubject();
		} catch (EngineException ee) {
	        }
	        if (subject == null) {
	        	return false;
	        }
	        return true;
	}
	
	/**
	 * Parses the XML bytes in the platform default charset. Any parse exception means false, while
	 * a failure closing the stream throws.
	 */
	@Override
    public boolean verifyFlowChartXml(String xml) throws EngineException, RemoteException {
		ByteArrayInputStream xmlInputStream = null;
        try {
			try {
				XmlFactory xmlFactory = XmlFactory.makeInstance();
				XmlEngineHelper xmlHelper = xmlFactory.makeXmlEngineHelper();

				xmlInputStream = new ByteArrayInputStream(xml.getBytes());
				xmlHelper.makeFlowChartsFromXml(xmlInputStream, true);
			} catch (Exception e) {
				return false;
			} 
			return true;
		} finally {
			try {
				if (xmlInputStream != null) {
					xmlInputStream.close();
				}
			} catch (Exception e) {
				throw new EngineException(e);
			}
		}
	}
	
	public Document getActionsCatalog() throws EngineException {
		GetActionCatalog getActionCatalog = new GetActionCatalog(master);
		getActionCatalog.runWithSecurityChecks();
		return (Document) getActionCatalog.getCommandResult();
	}
	
	/**
	 * Searches the whole action catalog from the engine helper and returns null when no node has
	 * that name.
	 */
	public CatalogNode getActionCatalog(String name) throws EngineException {
		EngineHelper engineHelper = Factory.makeInstance()
				.makeEngineHelper();
		CatalogNode rootNode = engineHelper.getActionCatalog();
		return findCatalogNode(rootNode, name);
	}
	
    /**
     * Builds a document whose root element is named nodeName. It holds a type attribute from the
     * bean descriptor, the bean's properties converted by FlowChartToXml5_0, and a result-infos
     * child. With no display name, the bean comes from the named catalog node. Otherwise the info
     * is looked up by display name, and Flow Chart or Business Process override both the node name
     * and the info.
     */
    public Document getBeanInfo(String displayName, String catalogNode, String nodeName) throws EngineException,
			RemoteException {

		Document beanInfoXmlDoc = null;
		try {
			BeanInfo beanInfo = null;
			Object beanObject = null;

			EngineHelper engineHelper = Factory.makeInstance()
					.makeEngineHelper();
			CatalogNode actionCatalogNode = engineHelper.getActionCatalog();

			if (displayName == null) {
				actionCatalogNode = findCatalogNode(actionCatalogNode,
						catalogNode);
				beanInfo = actionCatalogNode.getBeanInfo();

				beanObject = actionCatalogNode.makeAction(engineHelper
						.makeFlowChart());

			} else {
				// For display names other than the two below, beanObject stays null, and
				// buildResultInfo then yields an empty result-infos element.
				beanInfo = BuiltInBeanInfoCatalog
						.findBeanInfoForDisplayName(displayName);

				if (displayName.equals("Flow Chart")) {
					nodeName = "flow-chart";
					beanObject = engineHelper.makeFlowChart();
					beanInfo = EngineHelperImpl.getBeanInfoForFlowChart();
				} else if (displayName.equals("Business Process")) {
					nodeName = "business-process";
					beanObject = engineHelper.makeBusinessProcess();
					beanInfo = EngineHelperImpl.getBeanInfoForBusinessProcess();
				}
			}

			FlowChartToXml5_0 converter = new FlowChartToXml5_0();
			beanInfoXmlDoc = new DocumentImpl();
			converter.setDocument(beanInfoXmlDoc);
			Element actionElement = beanInfoXmlDoc.createElement(nodeName);

			actionElement.setAttribute("type", beanInfo.getBeanDescriptor()
					.getDisplayName());

			actionElement.appendChild(converter.transformProperties(beanObject,
					beanInfo, true));

			Element resultInfoNode = buildResultInfo(beanObject, actionElement
					.getOwnerDocument());
			actionElement.appendChild(resultInfoNode);

			beanInfoXmlDoc.appendChild(actionElement);

			return beanInfoXmlDoc;
		} catch (Exception e) {
			throw new EngineException(e);
		}
	}

	@Override
    public Document getFlowChartBeanInfo(String displayName) throws EngineException,
			RemoteException {
		// The four wrappers differ only in the root element name and in whether they look up by
		// display name or by catalog node.
		return getBeanInfo(displayName, null, "flow-chart");
	}

	@Override
    public Document getBeanInfo(String displayName) throws EngineException,
			RemoteException {
		return getBeanInfo(displayName, null, "bean");
	}

	@Override
    public Document getActionBeanInfoByDisplayName(String displayName)
			throws EngineException, RemoteException {
		return getBeanInfo(displayName, null, "action");
	}

	@Override
    public Document getActionBeanInfoByCatalog(String catalogNode)
			throws EngineException, RemoteException {
		return getBeanInfo(null, catalogNode, "action");
	}

	/**
	 * An empty display name also selects the catalog lookup here. null is returned when there is
	 * no bean info or no icon of that size.
	 */
	@Override
    public ImageIcon getBeanIcon(String displayName, String catalogNode, int size)
			throws EngineException, RemoteException {
		BeanInfo beanInfo = null;
		try {
			EngineHelper engineHelper = Factory.makeInstance()
					.makeEngineHelper();
			CatalogNode actionCatalogNode = engineHelper.getActionCatalog();

			if (StringUtil.isNullOrEmpty(displayName)) {
				actionCatalogNode = findCatalogNode(actionCatalogNode,
						catalogNode);
				beanInfo = actionCatalogNode.getBeanInfo();
			} else {
				beanInfo = BuiltInBeanInfoCatalog
						.findBeanInfoForDisplayName(displayName);
			}

			Image icon = null;

			if (beanInfo != null) {
				icon = beanInfo.getIcon(size);
			}					

			
			if (icon != null) {
				return new ImageIcon(icon);
			}
		} catch (Exception e) {
			throw new EngineException(e);
		}
		return null;
	}

	/**
	 * Serializes a new flow chart holding one action of the catalog type. It then keeps the text
	 * from the first "<action " to the end of the last "</action>".
	 */
	@Override
    public String getActionXml(String catalogNode) throws EngineException,
			RemoteException {

		try {
			EngineHelper engineHelper = Factory.makeInstance()
					.makeEngineHelper();
			CatalogNode actionCatalogNode = engineHelper.getActionCatalog();

			actionCatalogNode = findCatalogNode(actionCatalogNode,
					catalogNode);
			actionCatalogNode.getBeanInfo();

			FlowChart flowChart = engineHelper.makeFlowChart();

			actionCatalogNode.makeAction(flowChart);

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			List flowCharts = new ArrayList();
			flowCharts.add(flowChart);

			XmlFactory.makeInstance().makeXmlEngineHelper()
					.makeXmlFromFlowCharts(flowCharts, out, false);
			// Decoded in the default charset. If no "<action " start marker is found, substring
			// throws and the error is wrapped.
			String xmlString = new String(out.toByteArray());
			String startIdentifier = "<action ";
			String endIdentifier = "</action>";
			xmlString = xmlString.substring(xmlString
					.indexOf(startIdentifier), xmlString
					.lastIndexOf(endIdentifier)
					+ endIdentifier.length());

			return xmlString;
		} catch (Exception e) {
			throw new EngineException(e);
		}
	}

	/**
	 * Only the first flow chart in the XML is used. With replace, the existing chart is removed
	 * first. Otherwise an existing chart of the same name is compared action by action, and a
	 * difference becomes a ChangedFlowChartException. The seal of the stored namespace is
	 * returned.
	 */
	@Override
    public long putFlowChart(String flowChartXml, boolean isBusinessProcess,
			boolean replace) throws EngineException, RemoteException,
			ChangedFlowChartException {

		ByteArrayInputStream fluxXmlInputStream = null;
		try {
			fluxXmlInputStream = new ByteArrayInputStream(flowChartXml
					.getBytes());

			FlowChart fc = (FlowChart) XmlFactory.makeInstance().makeXmlEngineHelper()
					.makeFlowChartsFromXml(fluxXmlInputStream).get(0);
			String name = fc.getName();

			if (replace)
				remove(name);
			else {
				FlowChart originalFc = get(name);
				if (originalFc != null) {
					try {
						FlowChartComparator.compareActions(originalFc, fc,
								master.getSystemLogger());
					} catch (EngineException ee) {
						throw new ChangedFlowChartException(ee.getMessage());
					}
				}
			}

			// With the flag set, the parsed chart must be a BusinessProcess; a plain chart causes
			// a ClassCastException.
			String nameSP = put(isBusinessProcess ? (BusinessProcess)fc :  fc);
			return getSeal(nameSP);
		} finally {
			try {
				if (fluxXmlInputStream != null) {
					fluxXmlInputStream.close();
				}
			} catch (Exception e) {
			}
		}

	}

	@Override
    public void putFlowChartInRepository(String flowChartXml,
			String description, RepositoryElementType type, boolean overwrite)
			throws EngineException, RemoteException {

		// Stores the raw XML in the repository with the given description, type and overwrite
		// flag, through security checks.
		prisato.repository.commands.Put put = new prisato.repository.commands.Put(
				master, null, description, type, overwrite, flowChartXml);
		put.runWithSecurityChecks();
	}

	/**
	 * Returns null when get finds no chart. get's validation applies, so names with wildcards
	 * throw.
	 */
	@Override
    public String getFlowChart(String namespace) throws EngineException,
			RemoteException {
		FlowChart fc = get(namespace);
		if (fc != null) {
			return XmlUtil.flowChartToXmlString(fc);
		}
		return null;
	}

	/**
	 * Builds an update XML string for the monitor. The first call loads the chart from the
	 * database, emits each flow context's action and sub-state, seeds the receiver with contexts
	 * it does not already track, and starts listening. Later calls emit each live context's stop
	 * action if set, otherwise its current action, and prefix a refresh element when the receiver
	 * holds a newer refresh.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public String getRealTimeMonitorActionUpdateXml(String flowChartName,
			String groupName, boolean firstUpdate, Long lastRefreshTimeReceived)
			throws EngineException, RemoteException {

		boolean enginePingFailed;

		// Without a receiver, an error update is returned at once.
		if (auditTrailNetworkReceiver != null) {
			enginePingFailed = false;
		} else {
			return "<update><error message=\""
					+ ErrorMessages.makeAuditTrailReceiverWasNotInitialized()
					+ "\"/></update>";
		}

		String ajaxString = "<update>";
		if (enginePingFailed) {
			ajaxString += "<noEngine />";
			enginePingFailed = false;
		}

		else {
			if (flowChartName == null) {
				flowChartName = "";
			}

			if (flowChartName == null) {
				flowChartName = "";
			}

			String secureFcName;
			// A group name prefixes the chart name: group ops and chart /daily give /ops/daily,
			// the key used with the receiver. The database lookup uses the unprefixed name.
			if (groupName == null || groupName.equalsIgnoreCase("")) {
				secureFcName = flowChartName;
			} else {
				secureFcName = "/" + groupName + flowChartName;
			}

			try {
				if (firstUpdate) {
					FlowChart flowChart = getAndAllowDollarSign(flowChartName);
					ajaxString += "<lastUpdateFromDB />";

					FlowChartInfo maybeEmpty = null;
					try {
						// Existing receiver data is fetched only if the receiver is already
						// listening. Lookup errors leave it null, so every context is added.
						if (auditTrailNetworkReceiver
								.isListeningForFlowChart(secureFcName)) {
							maybeEmpty = auditTrailNetworkReceiver
									.getFlowChartInfo(secureFcName);
						}
					} catch (Exception e) {
					}

					FlowChartInfo flowChartInfo = new FlowChartInfo();

					flowChartInfo.setRegularUnsecureFlowChartName(secureFcName);
					flowChartInfo.setFlowChart(flowChart);
					flowChartInfo.setLastUpdated(System.currentTimeMillis());

					for (Iterator iterator = flowChart.getFlowContextStatuses()
							.iterator(); iterator.hasNext();) {
						FlowContextStatus flowContextStatus = (FlowContextStatus) iterator
								.next();

						ajaxString += "<action actionName=\""
								+ flowContextStatus.getName() + "\" state=\""
								+ flowContextStatus.getSubState() + "\"/>";

						FlowContextInfo flowContextInfo = new FlowContextInfo();
						flowContextInfo.setFlowContextStatus(flowContextStatus);
						flowContextInfo.setFlowContextId(new Long(
								flowContextStatus.getId()));
						flowContextInfo.setLastUpdated(System
								.currentTimeMillis());

						// Contexts the receiver already holds are not added to the new info.
						if (maybeEmpty != null) {
							// Only add the flowContextInfo if it is not
							// duplicate.
							if (!maybeEmpty.getFlowContextInfos().containsKey(
									new Long(flowContextStatus.getId()))) {
								flowChartInfo.addFlowContextInfoById(new Long(
										flowContextStatus.getId()),
										flowContextInfo);
							}
						} else {
							flowChartInfo.addFlowContextInfoById(new Long(
									flowContextStatus.getId()), flowContextInfo);
						}
					}
					((AuditTrailNetworkReceiverImpl) auditTrailNetworkReceiver)
							.updateFlowChartInfo(flowChartInfo);
					auditTrailNetworkReceiver
							.listenForFlowChart(secureFcName);
				} else {

					FlowChartInfo flowChartInfo = null;

					// Listening is requested on each later call before the info is read.
					auditTrailNetworkReceiver
							.listenForFlowChart(secureFcName);

					flowChartInfo = auditTrailNetworkReceiver
							.getFlowChartInfo(secureFcName);

					// With no info yet, the result is just an empty update element.
					if (flowChartInfo != null) {

						long lastRefreshTime = flowChartInfo.getRefreshTime();

						// A deleted or finished chart yields a deleted element instead of actions.
						if (!flowChartInfo.isDeleted()
								&& !flowChartInfo.isFinished()) {

							Map flowContextInfos = flowChartInfo
									.getFlowContextInfos();
							String stopActionName = null;
							String stopActionState = null;

							for (Iterator iterator = flowContextInfos
									.entrySet().iterator(); iterator.hasNext();) {
								Map.Entry entry = (Map.Entry) iterator.next();

								FlowContextInfo fcInfo = (FlowContextInfo) entry
										.getValue();
								FlowContextStatus fcs = fcInfo
										.getFlowContextStatus();
								String currentActionName = null;
								String currentActionState = null;

								if (fcs != null) {
									currentActionName = fcs.getName();
									currentActionState = fcs.getSubState()
											.toString();
								}
								stopActionName = fcInfo.getStopActionName();
								stopActionState = null;
								if (fcInfo.getStopState() != null) {
									stopActionState = fcInfo.getStopState()
											.toString();
								}

								// Finished or deleted contexts are left out. A stop action, when
								// set, is shown instead of the current one.
								if (!fcInfo.isFinished()
										&& !fcInfo.isDeleted()) {
									if (stopActionName != null) {
										ajaxString += "<action actionName=\""
												+ stopActionName
												+ "\" state=\""
												+ stopActionState + "\"/>";
									}

									else {
										ajaxString += "<action actionName=\""
												+ currentActionName
												+ "\" state=\""
												+ currentActionState + "\"/>";
									}
								}
							}

							// A refresh time of 5000 with lastRefreshTimeReceived 4000 prefixes a
							// refresh element with lastTimeRefreshed 5000; equal values add
							// nothing. lastRefreshTimeReceived must be non-null here.
							if (flowChartInfo.isRefresh()
									&& lastRefreshTime > lastRefreshTimeReceived
											.longValue()) {
								ajaxString = "<refresh lastTimeRefreshed=\""
										+ flowChartInfo.getRefreshTime()
										+ "\"/>" + ajaxString;
							}
						} else {
							ajaxString += "<deleted/>";
						}
					}
				}
			} catch (Exception e) {
				// The error update replaces everything built so far, and the closing tag is still
				// appended below.
				getMaster().getSystemLogger().log(
						Level.INFO,
						ErrorMessages
								.makeCouldNotRetrieveUpdateForRealTimeMonitor(e));
				ajaxString = "<update><error message=\"" + e.getMessage()
						+ ":\n" + Util.getStackTrace(e) + "\"/>";
				master.getSystemLogger().log(Level.SEVERE, e);
			}
		}
		ajaxString += "</update>";
		return ajaxString;
	}

	/**
	 * Returns null with a warning when no receiver is set.
	 */
	@Override
    public FlowChartInfo getFlowChartInfo(String flowChartName)
			throws RemoteException, EngineException {
		if (auditTrailNetworkReceiver != null) {
			return auditTrailNetworkReceiver.getFlowChartInfo(flowChartName);
		} else {
			master.getSystemLogger().log(
					Level.WARNING,
					ErrorMessages.makeAuditTrailReceiverWasNotInitialized());
			return null;
		}
	}

	/**
	 * Puts every repository element found for the namespace and counts them. A failing put ends
	 * the loop and the exception propagates, leaving earlier charts stored.
	 */
	@Override
    public int exportFlowChartFromRepositoryToEngine(String flowChartNamespace)
			throws RemoteException, EngineException {

		int exported = 0;
		RepositoryIterator repositoryIterator = getRepositoryAdministrator()
				.get(flowChartNamespace);
		while (repositoryIterator.hasNext()) {
			RepositoryElement repositoryFlowChart = repositoryIterator
					.next();
			FlowChart fc = (FlowChart) repositoryFlowChart.get();
			put(fc);
			exported++;
		}

		return exported;
	}

	@Override
    public byte[] getFlowChartXmlFromRepository(String flowChartName)
			throws IOException, EngineException {

		RepositoryElement element = getRepositoryAdministrator().getElement(
				flowChartName);

		FlowChart flowChart;

		// Type names are compared ignoring case. Only flow charts and business processes produce
		// XML.
		if (element.getType().toString().equalsIgnoreCase("FLOW_CHART")) {
			flowChart = element.getFlowChart();
		} else if (element.getType().toString()
				.equalsIgnoreCase("BUSINESS_PROCESS")) {
			flowChart = element.getBusinessProcess();
		} else {
			// other element types yield an empty array
			return new byte[0];
		}

		XmlEngineHelper xmlHelper = XmlFactory.makeInstance()
				.makeXmlEngineHelper();

		List fcList = new ArrayList();
		fcList.add(flowChart);

		ByteArrayOutputStream bout = null;
		try {
			bout = new ByteArrayOutputStream();
			xmlHelper.makeXmlFromFlowCharts(fcList, bout, false);

			return bout.toByteArray();
		} finally {
			if (bout != null) {
				bout.close();
			}
		}
	}

	/**
	 * Without an action name, the chart comes from the repository and its single start action is
	 * rescheduled. With one, the chart is read from the engine and the named action is used. Only
	 * timer and delay triggers can be rescheduled, and the changed chart is put back into the
	 * engine.
	 */
	@Override
    public void rescheduleFlowChartFromRepository(String flowChart,
			String action, String timeExpression, String startDate,
			String endDate, boolean isOneShot) throws RemoteException,
			EngineException {

		// Month names are parsed in the default locale because no locale is given.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"d MMM yyyy HH:mm:ss");
		FlowChart fc = null;
		Action actionToReschedule = null;

		if (action == null) {
			RepositoryAdministrator repositoryAdministrator = getRepositoryAdministrator();

			RepositoryIterator repositoryIterator = repositoryAdministrator
					.get(flowChart);
			// When the repository has no match, fc stays null, which leads to the does-not-exist
			// error.
			if (repositoryIterator.hasNext()) {
				RepositoryElement repositoryFlowChart = repositoryIterator
						.next();
				fc = (FlowChart) repositoryFlowChart.get();
				Set startActions = getStartActions(fc);
				// Zero start actions and several start actions both throw.
				if (startActions.size() != 1) {
					throw new EngineException("FlowChart \"" + flowChart
							+ "\" does not have a single start action.");
				}
				actionToReschedule = (Action) startActions.iterator().next();
			}
		} else {
			fc = get(flowChart);
			if (fc != null) {
				actionToReschedule = fc.getAction(action);
			}
		}

		if (fc != null) {
			// A null action, or one that is not a timer or delay trigger, falls to the last branch
			// and throws.
			if (actionToReschedule instanceof TimerTrigger) {
				try {
					TimerTrigger tt = (TimerTrigger) actionToReschedule;

					// A one-shot trigger just moves to the next time given by the expression. A
					// recurring trigger also gets its start and end dates parsed and the
					// expression stored. Without a given start date, the start date is computed
					// from the expression.
					if (isOneShot) {
						tt.setScheduledTriggerDate(Factory.makeInstance()
								.makeEngineHelper().applyTimeExpression(
										timeExpression, null, null));
					} else {
						if (startDate != null)
							tt.setScheduledTriggerDate(simpleDateFormat
									.parse(startDate));
						if (endDate != null)
							tt.setEndDate(simpleDateFormat.parse(endDate));

						if (startDate == null)
							tt.setScheduledTriggerDate(Factory.makeInstance()
								.makeEngineHelper().applyTimeExpression(
										timeExpression, null, null));
						tt.setTimeExpression(timeExpression);
					}

					put(fc);

				}

				catch (Exception e) {
					// Parse and put failures are rewrapped with their message and cause.
					throw new EngineException(e.getMessage(), e);
				}
			}

			else if (actionToReschedule instanceof DelayTrigger) {
				try {
					DelayTrigger dt = (DelayTrigger) actionToReschedule;
					dt.setDelayTimeExpression(timeExpression);
					put(fc);
				} catch (Exception e) {
					throw new EngineException(e.getMessage(), e);
				}

			} else {
				throw new EngineException(
						"This flow chart cannot be scheduled because its start action is not a Timer Trigger or Delay Trigger.");
			}
		} else {
			throw new EngineException("Flow Chart \"" + flowChart
					+ "\" does not exist.");
		}
	}

	/**
	 * Returns every action flagged as a start action; the caller requires exactly one.
	 */
	private final Set getStartActions(FlowChart fc) {

		Set retVal = new HashSet();
		for (Iterator iterator = fc.getActions().iterator(); iterator.hasNext();) {
			Action action = (Action) iterator.next();
			if (action.isStartAction()) {
				retVal.add(action);
			}
		}

		return retVal;
	}

	/**
	 * Depth-first search by node name that returns the first match in iteration order. A node
	 * whose children cannot be read is treated as a leaf. With root A, children B and C, and D
	 * under B, a search for D visits A, B and D if B is iterated first.
	 */
	public static CatalogNode findCatalogNode(CatalogNode rootNode,
			String catalogNodePart) throws EngineException {
		if (rootNode == null) {
			return null;
		}

		if (rootNode.getName().equals(catalogNodePart)) {
			return rootNode;
		}

		Set children = null;
		try {
			children = rootNode.getChildren();
		} catch (Exception e) {
		}
		if (children != null) {
			for (Iterator it = children.iterator(); it.hasNext();) {
				CatalogNode childNode = (CatalogNode) it.next();
				CatalogNode matchedCatalogNode = findCatalogNode(
						childNode, catalogNodePart);

				if (matchedCatalogNode != null) {
					return matchedCatalogNode;
				}
			}

		}

		return null;
	}

	/**
	 * Lists each public field of the action's result-info class, inherited ones included, as a
	 * result-info element with name and type. A public String field named result gives name
	 * "result" and type "java.lang.String". Non-actions, and actions without a result class, get
	 * an empty result-infos element.
	 */
	public Element buildResultInfo(Object beanObject, Document beanInfoXmlDoc)
			throws EngineException {

		Element resultInfos = beanInfoXmlDoc.createElement("result-infos");
		if (beanObject instanceof Action) {
			Class result = ((Action) beanObject).getResultInfo();
			if (result != null) {

				Field[] fields = result.getFields();
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					Element resultInfo = beanInfoXmlDoc
							.createElement("result-info");
					resultInfo.setAttribute("name", field.getName());
					resultInfo.setAttribute("type", field.getType().getName());
					resultInfos.appendChild(resultInfo);
				}

				return resultInfos;
			}
		}

		return resultInfos;
	}

	// Loads a class by name, turning a missing class into a NoClassDefFoundError.
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

}
