/*
 * Abstract base for pools of idle JDBC connections: a subclass creates, lends, takes back, ages
 * out and disposes connections, and every pool keeps the Master passed to its constructor.
 */
package prisato.database;

import prisato.Master;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class FreePool {

  protected Master master;

  public abstract void addConnectionToFreePool() throws SQLException;

  public abstract void dispose() throws SQLException;

  public abstract void emptyPool();

  public abstract void returnToPool(Connection con);

  public abstract Connection getConnection(boolean forPk,boolean internal) throws SQLException;

  public abstract void refreshConnections();

  public abstract int size();

  FreePool(Master master) {
    this.master = master;
  }

}
