package prisato.database.j2se;

import flux.Configuration;

import prisato.database.ConnectionGovernor;
import prisato.database.VersionChecker;

/**
 * DatabaseComponentFactory for a J2SE environment whose connections come from a data source
 * looked up through JNDI. The engine manages the transactions itself, as with connections from
 * the JDBC driver; the pool takes its connections from the configured data source.
 */
public class J2seJndiDataSourceDatabaseComponentFactory extends J2seDatabaseComponentFactory {

  /**
   * Adds nothing to J2seDatabaseComponentFactory; all three arguments are passed on unchanged.
   */
  public J2seJndiDataSourceDatabaseComponentFactory(Configuration config, ConnectionGovernor governor, VersionChecker checker) {
    super(config, governor, checker);
  }
}
