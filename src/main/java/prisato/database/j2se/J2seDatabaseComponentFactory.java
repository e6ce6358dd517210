/*
 * Creates the J2SE database components: a JdbcPool using the stored configuration, a
 * J2seConnectionAdapter, and J2seUserTransaction objects. The governor given to the constructor is
 * handed on to the adapter and to each transaction.
 */
package prisato.database.j2se;

import flux.Configuration;
import flux.logging.Logger;

import prisato.Master;
import prisato.database.Adapter;
import prisato.database.ConnectionGovernor;
import prisato.database.ConnectionPool;
import prisato.database.DatabaseComponentFactory;
import prisato.database.FreePool;
import prisato.database.JdbcPool;
import prisato.database.UserTransactionAdapter;
import prisato.database.VersionChecker;
import prisato.store.sql.DatabaseInfo;

/**
 * DatabaseComponentFactory for J2SE environment.
 * 
 *
 */

public class J2seDatabaseComponentFactory extends DatabaseComponentFactory {

  /**
   * Configuration is used only when building the free pool.
   */
  private Configuration config;

  public FreePool makeFreePool(Master master, ConnectionPool connectionPool, DatabaseInfo dbInfo) {
    return new JdbcPool(master, config, connectionPool, dbInfo);
  }

  public Adapter makeConnectionAdapter(Master master, ConnectionPool pool) {
    return new J2seConnectionAdapter(pool, master, governor);
  }

  /**
   * The internal flag is ignored. Each call creates a new transaction bound to the given pool and
   * log.
   */
  public UserTransactionAdapter makeUserTransactionAdapter(ConnectionPool pool, Logger log, boolean internal) {
    return new J2seUserTransaction(governor, pool, log);
  }

  public J2seDatabaseComponentFactory(Configuration config, ConnectionGovernor governor, VersionChecker checker) {
    super(governor, checker);
    this.config = config;
  }

}
