/*
 * Wraps each raw JDBC connection in a J2seConnection that shares this adapter's pool, governor and
 * master. Only internal connections are supported here.
 */
package prisato.database.j2se;

import flux.logging.Logger;

import prisato.Master;
import prisato.database.AbstractConnection;
import prisato.database.Adapter;
import prisato.database.ConnectionGovernor;
import prisato.database.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Adapter implementation for a J2SE environment.
 *
 */

public class J2seConnectionAdapter extends Adapter {

  /**
   * Synchronized on the adapter, so concurrent wraps are serialized.
   */
  protected synchronized AbstractConnection makeInternalConnection(Connection con, boolean assignTxId, Logger log) throws SQLException {
    return new J2seConnection(pool, con, governor, master, assignTxId, log);
  }

  protected AbstractConnection makeExternalConnection(Connection con, boolean assignTxId, Logger log) throws SQLException {
    // External connections are refused with an unchecked exception rather than an SQLException.
    throw new UnsupportedOperationException("J2SeConnectionAdapter.makeExternalConnection() should never be called!");
  }

  public J2seConnectionAdapter(ConnectionPool pool, Master master, ConnectionGovernor governor) {
    super(pool, master, governor);
  }

}
