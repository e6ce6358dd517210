package prisato.database.j2ee;

import flux.logging.Logger;

import prisato.Master;
import prisato.database.AbstractConnection;
import prisato.database.ConnectionGovernor;
import prisato.database.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection implementation for a J2EE environment.  This version is valid
 * only for containers that are container-managed (as opposed to bean-managed). <p>
 * 
 * Does no committing or rolling back on its own because all such things are done 
 * automatically by the container in a J2EE environment.  Only closing is performed. <p>
 *
 */

public class J2eeConnection extends AbstractConnection {

  /**
   * Close the connection wrapped by the instance.
   * 
   * @exception SQLException shouldn't happen
   */
  public void close() throws SQLException {
    // Unlike J2seConnection, close always shuts the wrapped connection, because commit and
    // rollback are left to the container.
    forceClose();
  }

  /**
   * Do nothing.
   * 
   * @exception SQLException shouldn't happen
   */
  protected void commitPrivate() throws SQLException {
  }

  /**
   * Do nothing.
   * 
   * @exception SQLException shouldn't happen
   */
  protected void rollbackPrivate() throws SQLException {
  }

  public String toString() {
    // The prefix tells this variant apart from the engine-managed J2seConnection.
    return new StringBuffer("ContainerManaged: ").append(con).toString(); 
  }

  /**
   * Package-private, so only classes in this package can create instances.
   */
  J2eeConnection(ConnectionPool connectionPool, Connection conn, ConnectionGovernor governor, Master master, boolean assignTxId, Logger log) {
    super(connectionPool, conn, governor, master, assignTxId, log);
  }

}
