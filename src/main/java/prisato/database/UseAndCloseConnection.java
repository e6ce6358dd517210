/*
 * Template for one unit of database work. execute and executeAndThrow get a connection from the
 * subclass's getConnection, store it, and pass it to doDatabaseWork. Closing is left to the
 * caller, through checkAndCloseConnection.
 */
package prisato.database;

import flux.logging.Logger;

import prisato.Master;
import prisato.NestedSQLException;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class UseAndCloseConnection {

	protected boolean closeConnection;	
	private Connection con;
	
	/**
	 * SQLExceptions pass through unchanged and any other exception is wrapped in
	 * NestedSQLException, so callers handle a single exception type.
	 */
	public final void execute(Master master, Logger log) throws SQLException {
		
		try {
			executeAndThrow(master, log);
		} catch(SQLException e) {
			throw e;
		} catch(Exception e) {
			throw new NestedSQLException(e);
		}
		
	}

	public final void executeAndThrow(Master master, Logger log) throws Exception {
		
		con = getConnection(master, log);
		
		doDatabaseWork(master, con, log);
		
	}

	public abstract void doDatabaseWork(Master master, Connection con, Logger log) throws Exception;

	public String getErrorLogMessage() {
		return "";
	}
	
	public abstract Connection getConnection(Master master, Logger log) throws SQLException;

	/**
	 * Closes only when closeConnection is set and a connection has been stored.
	 */
	public void checkAndCloseConnection() throws SQLException {
		if(closeConnection && con != null) con.close();
	}
	
	public UseAndCloseConnection() { this(true); }
	
	public UseAndCloseConnection(boolean closeConnection) {
		this.closeConnection = closeConnection;
	}
	
}
