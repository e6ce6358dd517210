/*
 * Keeps idle JDBC connections in a set, with each one's creation time in an age map, and lends
 * them through getConnection. That method reuses an idle connection, opens a new one while the
 * occupied pool is below the configured maximum, or else waits on the Master. Connections come
 * from a JNDI data source when one is configured and from DriverManager otherwise. Whenever a
 * connection is lent or returned, refreshConnection replaces it if it is older than the recycle
 * age, and a sweeper thread started by the constructor closes aged idle connections on the same
 * period. Most state changes lock on the Master, which also serves as the wait monitor.
 */
package prisato.database;

import flux.Configuration;
import flux.DatabaseType;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ClassForName;
import prisato.ConfigurationHelper;
import prisato.ConfigurationImpl;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.NestedSQLException;
import prisato.StringUtil;
import prisato.logging.messages.SqlMessages;
import prisato.logging.messages.SystemMessages;
import prisato.store.sql.DatabaseInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This connection pool recycles JDBC Connection objects.
 */
public class JdbcPool extends FreePool {

  /**
   * Recycle age in milliseconds, taken from the configured recycle frequency; it is also the
   * sweeper's sleep period.
   */
  private final long MAX_AGE;

  protected Set freePool;
  /**
   * Maps each connection to its creation Date. Connections on loan keep their entry, so their age
   * carries over when they are returned.
   */
  private Map ageMap;
  private ConnectionSweeper sweeper;
  private ConnectionPool occupiedPool;
  private final Configuration config;
  private final DatabaseInfo dbInfo;

  public void addConnectionToFreePool() throws SQLException {
    freePool.add(createConnection());
  }

  public void dispose() throws SQLException {
    if (this.sweeper!=null) {
      this.sweeper.interrupt();
    }
    this.emptyPool();
  }

  public void emptyPool() {
    this.master.getSystemLogger().fine(SystemMessages.closingConnections());
    // Closes idle connections only; a close failure is logged at WARNING and the remaining
    // connections are still closed.
    synchronized(master) {
      Iterator it = freePool.iterator();
      while(it.hasNext()) {
        try {
          ((Connection)it.next()).close();
        }
        catch (SQLException e) {
          this.master.getSystemLogger().log(Level.WARNING, e);
        }
      }
      freePool.clear();
      // Clearing ageMap also forgets the ages of connections still on loan, so refreshConnection
      // treats them as new when they come back.
      ageMap.clear();
    }
  }

  public void returnToPool(Connection con) {
    try {
      // A closed connection is dropped rather than pooled.
      if (con.isClosed()) {
        ageMap.remove(con);
      }
      else {
        this.master.getSystemLogger().finest(SqlMessages.returnConToPool());
        synchronized(master) {
          // refreshConnection may close an aged connection and pool a new one in its place.
          freePool.add(refreshConnection(con));
        }
      }
    }
    catch (SQLException e) {
      this.master.getSystemLogger().log(Level.WARNING, e);
      // When the check fails, the connection is forgotten but not closed.
      ageMap.remove(con);
    }
  }

  public Connection getConnection(boolean forPk, boolean internal) throws SQLException {
    synchronized(master) {
      // min is how many idle connections must remain: a forPk request may take the last one, while
      // any other request needs at least two idle. For example, with one idle connection a normal
      // call opens a new connection or waits.
      int min;
      if (forPk) {
        min = 0;
      }
      else {
        min = 1;
      }

      while (true) {
        if (size() > min ) {
          // HashSet order, so which idle connection is lent is unspecified.
          Connection con = (Connection)freePool.iterator().next();
          freePool.remove(con);
          try {
            if (con.isClosed()) {
              ageMap.remove(con);
              // A closed connection is discarded and the loop tries again.
              continue;
            }
            return refreshConnection(con);
          }
          catch (SQLException e) {
            master.getSystemLogger().log(Level.WARNING, e);
            ageMap.remove(con);
          }
        }
        else if ((this.occupiedPool.getOccupiedPoolSize() < config.getMaxConnections())) {
          // Below the maximum, a new connection is added to the free pool and picked up on the
          // next pass of the loop.
          addConnectionToFreePool();
        }
        else {
          try {
            // wait releases the Master lock, and the loop rechecks after the system delay time or
            // sooner if notified. An interrupt is swallowed, so the loop simply continues.
            master.wait(master.getSystemDelayTime());
          }
          catch (InterruptedException e) {
          }
        }
      }
    }
  }
  
  public void refreshConnections() {
    synchronized(this.master) {
      this.occupiedPool.logThreadsAssignedAConnection();
      Iterator it = freePool.iterator();
      // Removal goes through the iterator so the set can change while it is walked. For example,
      // with a MAX_AGE of 600000 ms, a connection created 660000 ms ago is closed and removed.
      while (it.hasNext()) {
        Connection con = (Connection)it.next();
        Date creationDate = (Date)ageMap.get(con);
        try {
          if (con.isClosed()) {
            it.remove();
            ageMap.remove(con);
          }
          else if (((System.currentTimeMillis() - creationDate.getTime()) > MAX_AGE)) {
            ageMap.remove(con);
            con.close();
            it.remove();
          }
        }
        catch (SQLException e) {          
          // A connection that fails the check is dropped from both collections without a close
          // call.
          it.remove();
          ageMap.remove(con);
        }
      }
    }
  }

  /**
   * The current size of the free pool.
   */
  public int size() {
    synchronized(this.master) {
      return freePool.size();
    }
  }

  ////////////////////////////////////////////////////////////////
  //  Private methods
  ////////////////////////////////////////////////////////////////

  private final Connection createConnection() throws SQLException {
    // Every new connection gets database-specific setup and an age entry before it is handed out
    // or pooled.
    Connection con = initianiateConnection();
    dbInfo.initializeConnection(con);
    ageMap.put(con, new Date());
    return con;
  }

  private final Connection initianiateConnection() throws SQLException {
    // With a data source configured, connections come from it instead of the driver.
    if (!StringUtil.isNullOrEmpty(this.config.getDataSource())) {
      DataSource dataSource = lookupDataSource();
      // An empty data source username selects the no-argument getConnection.
      if (StringUtil.isNullOrEmpty(this.config.getDataSourceUsername())) {
        return dataSource.getConnection();
      }
      return dataSource.getConnection(this.config.getDataSourceUsername(), this.config.getDataSourcePassword());
    }
    try {
      // Loads the configured driver class; a missing class becomes an SQLException naming it.
      ClassForName.forName(this.config.getDriver());
    }
    catch (ClassNotFoundException e) {
      throw new SQLException(ErrorMessages.makeClassNotFoundError(
        this.config.getDriver()));
    }
    Connection con;
    if (this.config.getJdbcUsername()==null 
      || this.config.getJdbcUsername().equals("")) {
      con = DriverManager.getConnection(
              this.config.getUrl());
    }
    else {
      // The JDBC password is read through ConfigurationImpl, so the configuration must be of that
      // type when a username is set.
      con = DriverManager.getConnection(
                      this.config.getUrl(),
                      this.config.getJdbcUsername(),
                      ((ConfigurationImpl) this.config).getActualJdbcPassword());
    }
    return con;
  }
  
  /**
   * Looks the data source up through JNDI once, with the configured initial context factory,
   * provider URL and credentials where set.
   */
  private final synchronized DataSource lookupDataSource() throws SQLException {
    // Caches the DataSource after the first successful lookup; the method is synchronized on this
    // pool, not on the Master.
    if (this.dataSource == null) {
      Hashtable environment = new Hashtable();
      putIfSet(environment, Context.INITIAL_CONTEXT_FACTORY, this.config.getInitialContextFactory());
      putIfSet(environment, Context.PROVIDER_URL, this.config.getProviderUrl());
      putIfSet(environment, Context.SECURITY_PRINCIPAL, this.config.getInitialContextUsername());
      putIfSet(environment, Context.SECURITY_CREDENTIALS, this.config.getInitialContextPassword());
      try {
        Context context = new InitialContext(environment);
        try {
          this.dataSource = (DataSource) context.lookup(this.config.getDataSource());
        }
        finally {
          // The context is closed even when the lookup fails.
          context.close();
        }
      }
      catch (NamingException e) {
        // A NamingException surfaces as an SQLException that wraps it.
        throw new NestedSQLException(e);
      }
    }
    return this.dataSource;
  }

  private static void putIfSet(Hashtable environment, String key, String value) {
    // A null or empty setting is left out, so InitialContext falls back to its other environment
    // sources for that key.
    if (!StringUtil.isNullOrEmpty(value)) {
      environment.put(key, value);
    }
  }

  private DataSource dataSource;

  private final Connection refreshConnection(Connection con) throws SQLException {
    // HSQL connections are never aged out here.
    if (master.getConfiguration().getDatabaseType() != DatabaseType.HSQL) {
      if (!ageMap.containsKey(con)) {
        // A connection without an age entry is treated as created now.
        ageMap.put(con,new Date());
      }
      Date creationDate = (Date)ageMap.get(con);
      if ((System.currentTimeMillis() - creationDate.getTime()) > MAX_AGE) {
        ageMap.remove(con);
        con.close();
        // The replacement is a brand-new connection with a fresh age entry.
        return createConnection();
      }
    }
    return con;
  }

  /**
   * Background thread that calls refreshConnections once per MAX_AGE until it is stopped.
   */
  private static class ConnectionSweeper extends Thread {
    private final static String NAME = "Connection Sweeper";

    private boolean quit = false;
    private JdbcPool pool;
    private final long MAX_AGE_FOR_SWEEPER;

    public void interrupt() {
      // Setting the flag before interrupting ends the loop even if the interrupt lands during
      // refreshConnections rather than during sleep.
      this.setQuit();
      super.interrupt();
    }

    public void run() {
      while (!this.quit()) {
        try {
          // Sleeps first, so the first sweep comes one full period after the thread starts.
          sleep(MAX_AGE_FOR_SWEEPER);
        }
        catch (InterruptedException e) {
          // An interrupt during sleep ends the thread at once.
          return;
        }
        pool.refreshConnections();
      }
    }
    
    private final synchronized void setQuit() {
      quit = true;
    }
    
    private final synchronized boolean quit() {
      return quit;
    }
    
    ConnectionSweeper(JdbcPool pool, long maxAgeForSweeper) {
      super(NAME);
      this.pool = pool;      
      MAX_AGE_FOR_SWEEPER = maxAgeForSweeper;
    }
  }
  
  ////////////////////////////////////////////////////////////////
  //  Constructors
  ////////////////////////////////////////////////////////////////

  public JdbcPool(Master master, Configuration config, ConnectionPool occupiedPool,
                  DatabaseInfo dbInfo) {
    super(master);
    this.occupiedPool = occupiedPool;
    this.config = config;
    // The same millisecond age drives both refreshConnection and the sweeper period set below.
    MAX_AGE = ConfigurationHelper.getTimeExpressionAsMillisecondOffset(config.getJdbcConnectionRecycleFrequency());
    this.dbInfo = dbInfo;
    Logger logger = master.getSystemLogger();
    logger.config(SystemMessages.databaseConfiguration(this.config));
    logger.config(SystemMessages.maximumConnections(this.config));
    ageMap = new HashMap();
    freePool = new HashSet();
    sweeper = new ConnectionSweeper(this, MAX_AGE);
    // Starting the thread here gives each JdbcPool a live sweeper until dispose is called.
    sweeper.start();
  }
}
