/*
 * Supplies the template's connection from the master's connection pool, passing false as the
 * pool's second argument. The no-argument constructor keeps the default of closing the connection.
 */
package prisato.database;

import flux.logging.Logger;

import prisato.Master;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class UseAndCloseConnectionExternal extends UseAndCloseConnection {

	public abstract void doDatabaseWork(Master master, Connection con, Logger log) throws Exception;

	public Connection getConnection(Master master, Logger log) throws SQLException {
		
		return master.getConnectionPool().getConnection(log, false);
		
	}

	public UseAndCloseConnectionExternal() {
		super();
	}
	
	public UseAndCloseConnectionExternal(boolean closeConnection) {
		super(closeConnection);
	}
	
}
