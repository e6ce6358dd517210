/*
 * Supplies the template's connection from the master's connection pool with true as the second
 * argument. By default the connection is closed by checkAndCloseConnection.
 */
package prisato.database;

import flux.logging.Logger;

import prisato.Master;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class UseAndCloseConnectionInternal extends UseAndCloseConnection {

	public abstract void doDatabaseWork(Master master, Connection con, Logger log) throws Exception;

	public UseAndCloseConnectionInternal() {
		this(true);
	}
	
	public UseAndCloseConnectionInternal(boolean closeConnection) {
		super(closeConnection);
	}
	
	public Connection getConnection(Master master, Logger log) throws SQLException {
		return master.getConnectionPool().getConnection(log, true);
	}

}
