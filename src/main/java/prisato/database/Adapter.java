/*
 * Turns raw JDBC connections into AbstractConnection wrappers for a ConnectionPool, and back.
 * wrapConnection picks one of the subclass's two factories by a flag, and removeConnectionWrapper
 * returns the connection that a wrapper embeds.
 */
package prisato.database;

import flux.logging.Logger;

import prisato.Master;

import java.sql.Connection;
import java.sql.SQLException;

abstract public class Adapter
{
  protected ConnectionPool pool;
  protected Master master;
  protected final ConnectionGovernor governor;

  
  protected final AbstractConnection wrapConnection(final Connection con, final boolean assignTxId, final Logger log, final boolean internal)
    throws SQLException
  {
    // When internal is true, makeInternalConnection builds the wrapper; otherwise
    // makeExternalConnection does. assignTxId and log pass through unchanged.
    if (internal) return makeInternalConnection(con, assignTxId, log);
    return makeExternalConnection(con, assignTxId, log);
  }

  /**
   * This returns the <code>Connection</code> embedded in the
   * <code>AbstractConnection</code>.
   *
   * @param con The <code>AbstractConnection</code>
   * @return The embedded <code>Connection</code>
   **/
  public synchronized Connection removeConnectionWrapper(final AbstractConnection con)
    throws SQLException
  {
    // Holds the adapter's own monitor while reading the embedded connection.
    return con.getConnection();
  }
  
  abstract protected AbstractConnection makeInternalConnection(final Connection con, final boolean assignTxId, final Logger log)
    throws SQLException;

  abstract protected AbstractConnection makeExternalConnection(final Connection con, final boolean assignTxId, final Logger log)
    throws SQLException;

  public Adapter(final ConnectionPool pool, final Master master, final ConnectionGovernor governor)
  {
    this.pool = pool;
    this.master = master;
    this.governor = governor;
  }
}
