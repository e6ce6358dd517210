package prisato.database.j2se;

import flux.logging.Logger;

import prisato.Master;
import prisato.database.AbstractConnection;
import prisato.database.ConnectionGovernor;
import prisato.database.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection implementation for a J2SE environment.  Commits and rolls back
 * its underlying connection directly.
 *
 */

public class J2seConnection extends AbstractConnection {

  /**
   * Do nothing; the underlying connection is left open.
   */
  public void close() throws SQLException {
  }

  /**
   * Commit the underlying connection.
   */
  protected void commitPrivate() throws SQLException {
    // Commits the wrapped JDBC connection directly, because no container manages the transaction
    // here.
    con.commit();
  }

  /**
   * Rollback the underlying connection.
   */
  protected void rollbackPrivate() throws SQLException {
    con.rollback();
  }

  public String toString() {
    // The prefix tells this variant apart from the container-managed J2eeConnection.
    return new StringBuffer("EngineManaged: ").append(con).toString(); 
  }

  public J2seConnection(ConnectionPool connectionPool, Connection conn, ConnectionGovernor governor, Master master, boolean assignTxId, Logger log) throws SQLException {
    super(connectionPool, conn, governor, master, assignTxId, log);
  }

}
