/*
 * Builds and holds one engine's shared back end and its teardown. The constructor sets up logger
 * factories, an optional message post office, a connection pool, a transaction manager and a store
 * class chosen by database type. It then runs per-database setup, an optional license check, takes
 * an instance id from the store's key generator and can check the stored cluster name. After that,
 * other components reach the store, pool, configuration, loggers and adapters through this
 * object's getters. Teardown is split: dispose() releases the network cache, the store's parts and
 * the pool, and separate methods interrupt and join the logger, policy and audit threads.
 */
package prisato;

import flux.Configuration;
import flux.DatabaseType;
import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.agent.AgentAdministratorImpl;
import prisato.audittrail.AuditTrailNetworkOperations;
import prisato.core.MessagePostOffice;
import prisato.database.ConnectionPool;
import prisato.database.ConnectionPoolFactory;
import prisato.database.DatabaseComponentFactory;
import prisato.database.TransactionHandler;
import prisato.database.TransactionManager;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.database.UserTransaction;
import prisato.file.CachedFileTransferMonitor;
import prisato.file.LocalCachedFileTransferMonitor;
import prisato.file.NetworkCachedFileTransferMonitor;
import prisato.logging.LoggerFactory;
import prisato.logging.Loggers;
import prisato.logging.internal.DbLoggerThread;
import prisato.logging.internal.EventBroadcastThread;
import prisato.logging.internal.FileLoggerThread;
import prisato.logging.internal.InternalFactory;
import prisato.logging.internal.LogPrunerThread;
import prisato.logging.messages.SystemMessages;
import prisato.security.PolicyCacheUpdaterThread;
import prisato.security.SubjectManager;
import prisato.store.sql.DatabaseInfo;
import prisato.store.sql.SqlStore;
import prisato.store.sql.db2.Db2Store;
import prisato.store.sql.generic.DefaultSqlStore;
import prisato.store.sql.mysql.MySqlStore;
import prisato.store.sql.oracle.OracleStore;
import prisato.store.sql.sqlserver.SqlServerStore;
import prisato.store.sql.sybaseasa.SybaseASAStore;
import prisato.util.UUIDGenerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class Master {
	
	/**
	 * Static, so it is shared by every Master in the class loader; license() sets it to null only
	 * after the checker class constructs without error, so later instances skip the check.
	 */
	private static String driver = "jdbc:hsqldb:.";//driver needs to be set in order to activate the license.
	
	/**
	 * Type codes read by getTypeAsString and getTypeAsBoolean.
	 */
	public static final int USER_TYPE = 0;
	public static final int ROLE_TYPE = 1;
	public static final int GROUP_TYPE = 2;
	public static final long LOCK_TIMEOUT_INTERVAL = 600000;    //10 minutes, in milliseconds	

	private Loader loader = new Loader();

    /**
     * Stays null until near the end of the constructor; while null or empty, getSystemDelayTime
     * returns its 180000 ms default.
     */
    private String delayTimeExpression = null;

	private EngineImpl engine;

    /**
     * Set by stop() and cleared by start(); plain field with no synchronization.
     */
    private boolean stopping;
	
	private boolean disposing;

	private String failOverTimeFrame;

	/**
	 * Assigned once in the constructor from configureStore; getConnectionPool and getNextPk both
	 * go through it.
	 */
	private final SqlStore store;

	/**
	 * Holds the first key the store's generator hands out during construction.
	 */
	private long instance;
    private LoggerFactory loggerFactory;
   /**
    * Shared by every Loggers object the logger getters build.
    */
   private Set loggerFactories;
    private Configuration config;
	/**
	 * Cleared only after the constructor's database setup, license check and instance key all
	 * succeed.
	 */
	private boolean initializing = true;
	private MessagePostOffice postOffice;
	
    private final TransactionManager transactionManager;
    
    /**
     * Public and starts true; the constructor clears it when the JVM system properties contain one
     * particular key.
     */
    public boolean exit = true;

	// internal loggers...
	private DbLoggerThread dbLoggerThread;
	private FileLoggerThread fileLoggerThread;
	private LogPrunerThread logPrunerThread;
	private EventBroadcastThread eventBroadcastThread;
	private AuditTrailNetworkOperations auditTrailNetworkBroadcaster;
	private PolicyCacheUpdaterThread policyCacheUpdaterThread;
    private FluxNetworkCache fluxNetworkCache;

	private RoleMembershipAdapter roleMembershipAdapter;

    private CachedFileTransferMonitor fileTransferMonitor;
	
	private boolean jbossCacheMismatch = false;

	/**
	 * Returns true only when the pool reports a database version above 4, e.g. 5 gives true and 4
	 * gives false; a SQLException while asking also gives false. The constructor calls it only for
	 * MySQL and passes the result on to MySqlStore.
	 */
	private final boolean modifyDbInfoIfNeeded(ConnectionPool pool){
		try {
			if(pool.getDBVersion(getSystemLogger())>4){return true;}
		}catch(SQLException se){
			// ignore
		}
		return false;
	}
	
    /**
     * The whole body holds this Master's monitor, so concurrent callers run one at a time and a
     * later caller skips the work once the cache field is set. The wait releases the monitor, so a
     * notify on this Master ends it early. Otherwise it returns after the system delay time, and a
     * still-running initializer is interrupted and its exception logged at INFO.
     */
    public void initFluxNetworkCache() {
        synchronized (this) {
            if (fluxNetworkCache == null) {
                NetworkCacheInitializer initializer = new NetworkCacheInitializer(this);
                initializer.start();
                // wait up to the system delay time for network cache initializer, then time out
                try {
                    // By Object.wait rules, a delay of 0 waits with no time limit and a negative
                    // delay throws IllegalArgumentException.
                    wait(getSystemDelayTime());
                } catch (InterruptedException ex) {
                    // nothing to do here
                }
                if (!initializer.getExited()) {
                    synchronized (initializer) {
                        initializer.interrupt();
                    }
                    getSystemLogger().log(Level.INFO, ErrorMessages.makeNetworkCacheTimedOut(initializer.getException()));
                }
            }
        }
    }

    public FluxNetworkCache getFluxNetworkCache() {
        return fluxNetworkCache;
    }

    public void setFluxNetworkCache(FluxNetworkCache fluxNetworkCache) {
        this.fluxNetworkCache = fluxNetworkCache;
    }

    public CachedFileTransferMonitor getFileTransferMonitor() {
        return fileTransferMonitor;
    }

    public boolean isInitializing() {
        return initializing;
    }

    
    /**
     * Returns -1 when the engine or its agent administrator is null, so callers can tell
     * "unavailable" apart from zero agents.
     */
    public int getAllAgentsForThisMachine() throws Exception{
        if (engine != null) {
            AgentAdministratorImpl aa = (AgentAdministratorImpl)engine.getAgentAdministratorInternally();
            if (aa != null) {
                return aa.getAllAgentsForThisMachine().size();
            }
        }

        return -1;
    }
    
    /**
     * Same -1 rule as getAllAgentsForThisMachine, but counts agents from getAll(false).
     */
    public int getAllAgents() throws EngineException, RemoteException {
        if (engine != null) {
            AgentAdministratorImpl aa = (AgentAdministratorImpl)engine.getAgentAdministratorInternally();
            if (aa != null) {
                return aa.getAll(false).size();
            }
        }
        
        return -1;
    }
    
	/**
	 * Passes an EngineException through unchanged and wraps anything else, so the original
	 * exception is kept as the cause.
	 */
	private final EngineException convertToEngineException(Exception e) {
        EngineException ee;
        if (e instanceof EngineException) {
            ee = (EngineException) e;
        } else {
            ee = new EngineException(e);
        }
        return ee;
	}
	
	/**
	 * Picks the store class from the configured database type. Sybase and HSQL share the generic
	 * store and differ only in the identity query. MySQL alone takes the rename flag. Oracle also
	 * writes a default large-object adapter into the shared configuration when none is set. Any
	 * other type throws EngineException.
	 */
	private final SqlStore configureStore(Configuration config, ConnectionPool pool, DatabaseInfo dbInfo,boolean isRenameColumnNeeded)
		throws EngineException
	{
		if (config.getDatabaseType().equals(DatabaseType.SYBASE_ASA)) {
			return new SybaseASAStore(this, pool, dbInfo, config.getTablePrefix());
		} else if (config.getDatabaseType().equals(DatabaseType.SYBASE)) {
			DefaultSqlStore defaultSqlStore = new DefaultSqlStore(this, pool, dbInfo, config.getTablePrefix());
			defaultSqlStore.setIdentitySQL("SELECT @@IDENTITY");
			return defaultSqlStore;
		} else if (config.getDatabaseType().equals(DatabaseType.HSQL)) {
			getSystemLogger().config(SystemMessages.inMemoryStore());
			DefaultSqlStore defaultSqlStore = new DefaultSqlStore(this, pool, dbInfo, config.getTablePrefix());
			defaultSqlStore.setIdentitySQL("CALL IDENTITY()");
			return defaultSqlStore;
		} else if (config.getDatabaseType().equals(DatabaseType.MYSQL)) {
			 getSystemLogger().config(SystemMessages.mySqlDatabase());
			return new MySqlStore(this, pool, dbInfo, config.getTablePrefix(),isRenameColumnNeeded);
		} else if (config.getDatabaseType().equals(DatabaseType.ORACLE)) {
			// This mutates the configuration itself, so later readers of the adapter setting see
			// the default.
			if (config.getOracleLargeObjectAdapter() == null) {
			    config.setOracleLargeObjectAdapter("flux.OracleAdapter");
			}
			getSystemLogger().config(SystemMessages.oracleDatabase());
			return new OracleStore(this, pool, dbInfo, config.getTablePrefix());
		} else if (config.getDatabaseType().equals(DatabaseType.DB2)) {
			getSystemLogger().config(SystemMessages.db2Database());
			return new Db2Store(this, pool, dbInfo, config.getTablePrefix());
		}else if (config.getDatabaseType().equals(DatabaseType.SQL_SERVER)) {
			getSystemLogger().config(SystemMessages.sqlServerDatabase());
			return new SqlServerStore(this, pool, dbInfo, config.getTablePrefix());
		}else {
			throw new EngineException(ErrorMessages.makeInvalidDatabaseType(config.getDatabaseType().toString()));
		}
	}

	public Configuration getConfiguration() {
	    return this.config;
	}
	
	public EngineImpl getEngine() {
	    return this.engine;
	}
	
	public String getFailOverTimeFrame() {
	    return this.failOverTimeFrame;
	}
	
	public long getInstance() {
	    return this.instance;
	}
	
	public ConnectionPool getConnectionPool() {
	    return this.store.getConnectionPool();
	}
	
	public Loader getLoader() {
	    return this.loader;
	}

	public SqlStore getStore() {
	    return this.store;
	}
	
	public TransactionManager getTransactionManager() {
	    return this.transactionManager;
	}
	
	public long getNextPk() throws SQLException {
	    return getStore().getNextPk();
	}

    /**
     * Example: with no system delay configured, calculateTeInMillis gets null and returns 180000
     * ms, i.e. three minutes.
     */
    public long getSystemDelayTime() {
        return calculateTeInMillis(delayTimeExpression, 180000L);
    }

    public boolean isStopping() {
        return stopping;
    }

    public void stop() {
        stopping = true;
    }

	public boolean isDisposing() {
		return disposing;
	}

	public void setDisposing(boolean disposing) {
		this.disposing = disposing;
	}

    public void start() {
        stopping = false;
    }

    /**
     * Uses notify() only to test whether the calling thread holds this object's monitor. Without
     * it, notify throws IllegalMonitorStateException and the method returns quietly. With it,
     * notify wakes one thread waiting on this Master, such as initFluxNetworkCache, and a stack
     * trace is printed to show where the lock was held.
     */
    public void assertNotLocked() {
    	try{
		notify();
	}catch(IllegalMonitorStateException imse){
		return;
	}
	    	ErrorMessages.displayStackTrace(new Exception());
	}
	

	/**
	 * Each call builds a new Loggers over the shared factory set and the logger name taken from
	 * the configuration.
	 */
	public Loggers getClientLogger() {
	    return new Loggers(loggerFactories,config.getClientLogger());
	}
	/**
	 * Returns the flow chart logger.
	 */
	public Loggers getFlowChartLogger() {
	    //returns a flowChartLogger with no name and no
        //internal connection
        return new Loggers(loggerFactories,config.getFlowChartLogger());
	}
	/**
	 * Returns the flow chart logger for the given flow chart name and internal connection.
	 */
    public Loggers getFlowChartLogger(String flowChartName, Connection internalConnection) {
        return new Loggers(loggerFactories,config.getFlowChartLogger(),flowChartName,internalConnection);
    }
    
    /**
     * Usable from the start of the constructor, because it needs only config and loggerFactories,
     * which are set first.
     */
    public Loggers getSystemLogger() {
	   return new Loggers(loggerFactories,config.getSystemLogger());
	}
    
    public Loggers getAuditTrailLogger() {
        return new Loggers(loggerFactories,config.getAuditTrailLogger());
    }
    
    /**
     * Returns the audit trail logger for the given flow chart name and internal connection.
     */
    public Loggers getAuditTrailLogger(String flowChartName, Connection internalConnection) {
        return new Loggers(loggerFactories,config.getAuditTrailLogger(),flowChartName,internalConnection);
    }
    
	/**
	 * Null or empty input returns the default unchanged; anything else is parsed by
	 * ConfigurationHelper, and the default is then ignored.
	 */
	public static long calculateTeInMillis(String timeExpression, long defaultInMillis) {
		if (StringUtil.isNullOrEmpty(timeExpression)) {
			return defaultInMillis;
		} else {
			return ConfigurationHelper.getTimeExpressionAsMillisecondOffset(timeExpression);
		}
	}

	public void setDbLoggerThread(DbLoggerThread dbLoggerThread) {
		this.dbLoggerThread = dbLoggerThread;
	}
	public DbLoggerThread getDbLoggerThread(){
		return dbLoggerThread;
	}
		
	public void setFileLoggerThread(FileLoggerThread fileLoggerThread) {
		this.fileLoggerThread = fileLoggerThread;
	}
	public FileLoggerThread getFileLoggerThread(){
		return fileLoggerThread;
	}
    
    public void setEventBroadcastThread(EventBroadcastThread eventBroadcastThread) {
        this.eventBroadcastThread = eventBroadcastThread;
    }

	public void setLogPrunerThread(LogPrunerThread logPrunerThread) {
		this.logPrunerThread = logPrunerThread;
	}

	public void setPolicyCacheUpdaterThread(PolicyCacheUpdaterThread policyCacheUpdaterThread) {
		this.policyCacheUpdaterThread = policyCacheUpdaterThread;
	}

	public void setAuditTrailNetworkBroadcaster(AuditTrailNetworkOperations auditTrailNetworkBroadcaster) {
		this.auditTrailNetworkBroadcaster = auditTrailNetworkBroadcaster;
	}
	public AuditTrailNetworkOperations getAuditTrailNetworkBroadcaster(){
		return auditTrailNetworkBroadcaster;
	}
	
	/**
	 * Releases the network cache, then the store's key generator, signal handler and adapter, and
	 * closes the pool last. A SQLException from the pool is logged at WARNING and rethrown
	 * wrapped. Logger, policy and audit threads are not stopped here.
	 */
	public void dispose() throws EngineException {
        if (fluxNetworkCache != null) {
            fluxNetworkCache.dispose();
        }


		getSystemLogger().finer(SystemMessages.disposingPkGen());
		getStore().disposePkGenerator();
        getStore().disposeSignalHandler();
        getStore().disposeStoreAdapter();
		try {
			disposeConnectionPool();
		} catch (SQLException e) {
			getSystemLogger().log(Level.WARNING, e);
			throw new EngineException(e);
		} 
	}

    /**
     * Delegates to the engine; license() also reaches this overload by reflection when exiting the
     * JVM fails.
     */
    public void dispose(boolean enforceSecurity) throws Exception {
        engine.dispose(enforceSecurity);
    }

	/**
	 * join blocks until the thread ends; an InterruptedException during the join ends the wait
	 * early and is dropped without restoring the interrupt flag.
	 */
	public void disposePolicyCacheUpdaterThread() {
		if(policyCacheUpdaterThread != null) {
			policyCacheUpdaterThread.interrupt();
			try {
				policyCacheUpdaterThread.join();
			} catch (InterruptedException e) {
				// nothing to do 
			}
		}	
	}

    /**
     * Stops the database logger, log pruner, file logger and event broadcaster in that order. Each
     * one is interrupted and then joined before the next, so a thread that ignores interrupts
     * holds up the rest.
     */
    public void disposeLoggerThreads() {
		if(dbLoggerThread != null){
			dbLoggerThread.interrupt();
			try {
				if(dbLoggerThread != null){
					dbLoggerThread.join();
				}
			} catch (InterruptedException e) {
			}
		}
		if(logPrunerThread != null){
			logPrunerThread.interrupt();
			try {
				logPrunerThread.join();
			} catch (InterruptedException e) {
			}
		}
		// The thread clears the field itself as it ends, so it is read once.
		FileLoggerThread fileLogger = fileLoggerThread;
		if(fileLogger != null){
			fileLogger.interrupt();
			try {
				fileLogger.join();
			} catch (InterruptedException e) {
			}
		}
        if (eventBroadcastThread != null) {
            eventBroadcastThread.interrupt();
            try {
            	eventBroadcastThread.join();
            } catch (InterruptedException e) {
            }
        }
	}
	
	/**
	 * Any exception from the broadcaster's dispose is swallowed, so callers can go on with the
	 * rest of shutdown.
	 */
	public void disposeAuditTrailBroadcaster(){
		if(auditTrailNetworkBroadcaster != null){
			try {
				auditTrailNetworkBroadcaster.dispose();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A null pool is skipped, so calling this twice or before a pool exists is harmless.
	 */
	private final void disposeConnectionPool()
	throws SQLException
	{
		ConnectionPool local = getConnectionPool();
		if (local != null) {
			local.dispose();
		}
	}
	
	   public String getTransactionId() {
        return getConnectionPool().getTransactionId();
        }



   public String getEngineName() { return config.getName();   }

   /**
    * Returns an empty string, not null, when the engine has no subject manager.
    */
   public String getUserName() {
   	String retVal="";
   	SubjectManager subjectManager = getEngine().getSubjectManager();
   	if(subjectManager!=null){
   		retVal= subjectManager.getUsername();
   	}
   return retVal;
   }

   public long getGlobalIncreasingPk() throws SQLException {
return store.getAlwaysIncreasingPk();
}

    public RoleMembershipAdapter getRoleMembershipAdapter() {
		return roleMembershipAdapter;
	}
    
    public MessagePostOffice getPostOffice(){
    	return postOffice;
    }

    /**
     * Returns null for any code other than the three constants, e.g. 3.
     */
    public static String getTypeAsString(int type) {
		switch (type) {
		case Master.USER_TYPE:
			return "user";
		case Master.ROLE_TYPE:
			return "role";
		case Master.GROUP_TYPE:
			return "group";
		default:
			return null;
		}
	}

    /**
     * True only for USER_TYPE (0); role, group and unknown codes all give false.
     */
    public static boolean getTypeAsBoolean(int type) {
		boolean retVal = false;
		if (type == Master.USER_TYPE) {
			retVal = true;
		}
		return retVal;
	}
    
 

	/**
	 * Runs only while the static driver field is non-null. It loads a checker class by name and
	 * constructs it with this Master; success clears the field. Any failure prints a message to
	 * standard error, then asks an installed SecurityManager's checkExit and calls System.exit,
	 * all by reflection. If exiting throws, it calls dispose(false) on this Master instead and
	 * ignores further errors.
	 */
	private final void license() {
			if(driver != null){
			try{
			Class clazz= ClassForName.forName("prisato.util.LicenseChecker");
		      
	    	    Class[] types = new Class[] {Master.class};
	    	    Constructor construct = clazz.getConstructor(types);
	    	    Object[] arg = new Object[] {this};
	    	    
	    	    construct.newInstance(arg);
	    	    driver = null;
			}catch(Exception exception){  				// Load the class using reflection.		    		    
	    			try{
						Class util = Class.forName("prisato.Util");
				    	Method utilMethod = util.getMethod("printToStandartError", new Class[]{String.class});
				    	utilMethod.invoke(null, new Object[]{"Your Flux license has expired. Please contact support@vendor.example for an updated license key. 4500"});
			    		Object[] args;
				    	Class system = Class.forName("java.lang.System");
				    	Class[] argClass;
						Method m;
						Object manager;
						args = new Object[0];
				    	argClass = new Class[0];
						m = system.getMethod("getSecurityManager",argClass);
						manager = m.invoke(null, args);
						args = new Object[1];
						// Exit status 0 is boxed because Method.invoke takes object arguments for
						// the int parameter.
						args[0] = new Integer(0);
						argClass = new Class[1];
						argClass[0] = int.class;
						if(manager != null){
				    	m = manager.getClass().getMethod("checkExit", argClass);
					    m.invoke(manager, args);
						}
						m = system.getMethod("exit", argClass);
					    m.invoke(null, args);
				    	}catch(Exception e){
					    // exiting failed, so dispose the engine instead
					    try{
					    	Method dispose =  this.getClass().getMethod("dispose", new Class[]{boolean.class});
							dispose.invoke(this, new Object[]{Boolean.FALSE});
				    	}catch(Exception exp){
				    	}
						}
                    }

			    }                  
	}
	    
	/**
	 * When no cluster name is stored, the configured one is inserted in its own transaction. When
	 * one is stored, it must match the configured name ignoring case, e.g. "Prod" and "prod" pass,
	 * or an EngineException stops startup.
	 */
	private final void configureClusterName()
	throws EngineException
	{
	    String clusterName = Util.getClusterName(this);
	    if (clusterName == null) {
	        TransactionHandler handler = new TransactionHandler(this, getSystemLogger(), true);
	        handler.executeAndThrowEngineException(new ClusterNameSetter(config.getClusterName()));
	    } else if (!clusterName.equalsIgnoreCase(config.getClusterName())) {
	        String msg = ErrorMessages.makeClusterNameDoesNotMatch(config.getClusterName(), clusterName);
	        throw new EngineException(msg);
	    }
	}

	/**
	 * Inserts one cluster-name row keyed by a fresh UUID, using the connection supplied by its
	 * base class.
	 */
	private class ClusterNameSetter extends UseAndCloseConnectionExternal {

		private String name;

		@Override
		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			UUIDGenerator uuidGenerator = new UUIDGenerator();
			master.getStore().getTableValidator().CLUSTER_NAME_TABLE.insert(con,uuidGenerator.getUUID(), name);
		}

		public ClusterNameSetter(String name) {
			this.name = name;
		}
		
	}
	
	/**
	 * Always throws the given exception. A SQLException from closing the pool is dropped so that
	 * it can't replace the original error.
	 */
	private final void cleanUpBecauseOfInitialisationError(EngineException ee)
	throws EngineException
	{
		try {
			disposeConnectionPool();
		} catch (SQLException e2) {
		}
		throw ee;
	}

	
	public void setJbossCacheMismatch(boolean mismatch) {
		jbossCacheMismatch = mismatch;		
	}
	
	/**
	 * Puts the HSQL database in MVCC mode and creates the HSQL tables with the configured prefix on
	 * an internal connection.
	 */
	private class Initializer extends UseAndCloseConnectionInternal {
		
		@Override
		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			// The threads that pass the HsqlGovernor (message threads, the primary key generator)
			// work beside a transaction still open on another thread; HSQLDB 2 locks whole tables
			// by default, where they would wait on that transaction for good. Under MVCC only
			// writers of the same row wait for each other.
			con.prepareStatement("SET DATABASE TRANSACTION CONTROL MVCC").executeUpdate();
			// Tables are created only after the MVCC switch above has run on the same connection.
			store.getTableValidator().createTablesForHSQL(con, getConfiguration().getTablePrefix(), getSystemLogger()); 
		}

		Initializer() {
		}
		
	}

	/**
	 * Turns on both the cluster-name check and the license check.
	 */
	public Master(EngineImpl engine, Configuration config) 
	throws EngineException 
	{
	    this(engine, config, true, true); 
	}
	
	/**
	 * The order matters. config and engine come first because every logger getter reads config.
	 * Logger factories are set up before any logging, then the pool, the transaction manager and
	 * the store. The final store field must be assigned on every normal path, and configureStore
	 * throws when it can't.
	 */
	public Master(EngineImpl engine, Configuration config, boolean configureCluster, boolean checkLicense) 
	throws EngineException 
	{
	    // Grab the configuration
	    this.config = config;
	    this.engine = engine;
        	// Reads the system properties by reflection and clears exit when the key is present;
        	// any Throwable here is passed to Util.printOutOfMemoryError and construction
        	// continues.
        	try{
        	    Class system = Class.forName("java.lang.System");
    	    	Method method = system.getMethod("getProperties");
    	    	Properties props = (Properties)method.invoke(null);
    	    	if(props.containsKey("__bz3Kp79")){
    	    		exit = false;
    	    	}
                        	}catch(Throwable e){
                            Util.printOutOfMemoryError(e);
        	}                     

	    // Set up the loggers...
	    this.loggerFactories = LoggerFactory.getLoggerFactories(config);
	    // Gives each internal factory in the set a back-reference to this Master before any logger
	    // is built.
	    Iterator it = loggerFactories.iterator();
	    while(it.hasNext()){
	    	 LoggerFactory loggerFac = (LoggerFactory)it.next();
	    if(loggerFac instanceof InternalFactory){
        	((InternalFactory)loggerFac).setMaster(this);
        }
	    }
	    // The single configured factory is handled apart from the set and gets the same
	    // back-reference.
	    this.loggerFactory =  LoggerFactory.getLoggerFactory(config);
	    if(loggerFactory instanceof InternalFactory){
        	((InternalFactory)loggerFactory).setMaster(this);
        }
	    
	    // Grab the right logger
        Loggers systemLoggers = getSystemLogger();

		//set up message mq postOffice here
		if(getConfiguration().getMessagingEnabled()){
			// Without messaging enabled the post office stays null, and so does getPostOffice.
			this.postOffice = new MessagePostOffice ( this );
		}

        DatabaseComponentFactory factory = ConnectionPoolFactory.makeDatabaseComponentFactory(this,config);
        
		DatabaseInfo dbInfo = new DatabaseInfo(getConfiguration().getDatabaseProperties(),
				getSystemLogger());

		// Create connection pool
	    ConnectionPool pool = ConnectionPoolFactory.makeConnectionPool(this,config,factory,dbInfo);
	    // Built from the same component factory as the pool.
	    transactionManager = new TransactionManager(this,factory);
	    
	    // Configure store appropriately
        boolean isRenameColumnNeeded=false;
        // Only MySQL asks the pool for its version; every other type passes false.
        if(config.getDatabaseType().equals(DatabaseType.MYSQL)){	    
	    isRenameColumnNeeded = modifyDbInfoIfNeeded(pool);
	    }
	    store = configureStore(config, pool, dbInfo,isRenameColumnNeeded);
	    
	    // check whether read committed snapshot is enabled on SQL Server
        if(config.getDatabaseType()==DatabaseType.SQL_SERVER){
        	// A disabled read-committed snapshot is logged at SEVERE but does not stop startup;
        	// any other failure is logged at WARNING. The transaction is committed whenever one
        	// was obtained, even after a failed check.
        	UserTransaction ut = null;
			try {
				ut = getTransactionManager().getUserTransaction(this.getSystemLogger(),true);
				ut.begin();	
				SqlServerStore.IsReadCommittedSnapShotEnabled rcssEnabled = new 
				SqlServerStore.IsReadCommittedSnapShotEnabled();
				rcssEnabled.executeAndThrow(this, this.getSystemLogger());
				if(!rcssEnabled.isEnabled()){
					this.getSystemLogger().log(Level.SEVERE,ErrorMessages.makeReadCommittSnapShotDisabled(rcssEnabled.getDatabaseName()));
				}
			} catch (Exception e) {
				this.getSystemLogger().log(Level.WARNING, e.getMessage());
			}
			if(ut!=null){
				try {
					ut.commit(true);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
			}
        }
        
        // HSQL table setup, the license check and the instance key share one handler. Any failure
        // is logged as the database being down, with its stack trace. The pool is then closed and
        // the error rethrown as EngineException, so construction fails.
        try {
        // create the HSQL tables
        	if (config.getDatabaseType() == DatabaseType.HSQL)
		{	
			TransactionHandler tsh = new TransactionHandler(this,getSystemLogger());
			tsh.executeAndThrowException(new Initializer(),true);
		}
      
	    	if(checkLicense){
	    		license();
        	}
	    	
			// Takes one key from the store's generator, so each new Master gets a distinct
			// instance value.
			instance = getStore().getNextPk();
			initializing = false;
		} catch (Exception e) {
		    EngineException ee = convertToEngineException(e);
		    systemLoggers.warning(
		            new StringBuffer().append(SystemMessages.databaseIsDown())
		                .append("\nStack trace: ")
		                .append(Util.getStackTrace(e)).toString());
		    cleanUpBecauseOfInitialisationError(ee);
		}
        // Runs after database setup, because it reads and writes the cluster-name table through
        // the store and a transaction.
        if (configureCluster) {
            configureClusterName();
        }
	    // write out some config information...
	    systemLoggers.config(SystemMessages.failoverTimeWindow(config));
	    // The failover window and system delay are read only here; until then, getSystemDelayTime
	    // returns its default.
	    failOverTimeFrame = config.getFailoverTimeWindow();
	    systemLoggers.config(SystemMessages.systemTimeDelay(config));
	    delayTimeExpression = config.getSystemDelay();

	    // Precedence: security policy override first, then a non-empty Active Directory admin
	    // username, otherwise an adapter of the Null kind.
	    if (config.getSecurityPolicyOverrideEnabled()) {
	    	roleMembershipAdapter = new FluxRoleMembershipAdapter(this);
	    } else if (!StringUtil.isNullOrEmpty(config.getActiveDirectoryAdminUsername())) {
	    	roleMembershipAdapter = new ActiveDirectoryRoleMembershipAdapter(config, systemLoggers);
	    } else {
	    	roleMembershipAdapter = new NullRoleMembershipAdapter();
	    }

            if (getConfiguration().getClusterNetworking()) {
            }

            // Cluster networking gives the network monitor, and cache type LOCAL gives the local
            // one; any other setting leaves the monitor null. A construction failure is logged at
            // WARNING and also leaves it null.
            try {
                if (getConfiguration().getClusterNetworking()) {
                    this.fileTransferMonitor = new NetworkCachedFileTransferMonitor(this);
                } else if (getConfiguration().getCacheType().toString().equals("LOCAL")) {
                    this.fileTransferMonitor = new LocalCachedFileTransferMonitor(this);
                }
            } catch (Exception e) {
            	getSystemLogger().log(Level.WARNING, e);
            }

	}


	  
	  
}
