/*
 * Reads and writes the CLUSTER table, where each engine instance has one row holding its id, a
 * state string, a heartbeat value, and its name, host, bind name and port. Each SQL statement is
 * built by joining the table's string form with the Column fields, whose string forms are the
 * mapped column names. The state methods are conditional updates: cluster-wide ones skip rows
 * already in a settled state, and per-instance ones change a row only when its current state
 * matches. Callers refresh heartbeats with updateHeartbeat and remove rows whose heartbeat is
 * older than a cutoff with deleteByHeartbeat.
 */
package prisato.store.sql;

import flux.Configuration;
import flux.logging.Logger;

import prisato.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ClusterTable extends Table {

	public final Column instance;
	public final Column state;
	private final Column heartbeat;
	public final Column name;
	public final Column host;
	public final Column bindName;
	public final Column port;
	
	/**
	 * Deletes every row whose heartbeat is strictly below lastGoodDate and returns the number
	 * deleted, widened to long. For example, with a cutoff of 1000 a row holding 999 is removed
	 * and a row holding 1000 is kept.
	 */
	public long deleteByHeartbeat(Connection con, long lastGoodDate) throws SQLException {
		PreparedStatement ps = con.prepareStatement("DELETE FROM " + 
				this.toString() + " WHERE " + heartbeat + " < ?");
		ps.setLong(1, lastGoodDate);
		return ps.executeUpdate();		
	}
	
	/**
	 * Writes only the pk, instance, state and heartbeat columns and leaves NAME, HOST, BIND_NAME
	 * and PORT out of the statement; the overload that takes a Configuration fills all eight
	 * columns.
	 */
	public int insert(Connection con, long pk, long instance,
			PossibleState state, long heartbeat) throws SQLException {		
		PreparedStatement ps = con.prepareStatement(
				"INSERT INTO " + this.toString() + " (" + this.pk + "," + this.instance + "," +
				this.state + "," + this.heartbeat + ") VALUES(?,?,?,?)");			
		ps.setLong(1, pk);
		ps.setLong(2, instance);
		// The state is stored as its toString text, and findState turns that text back into a
		// PossibleState with getInstance.
		ps.setString(3, state.toString());
		ps.setLong(4, heartbeat);
		return ps.executeUpdate();
	}

	public int deleteByInstance(Connection con, long instance) throws SQLException  {
		PreparedStatement ps = con.prepareStatement(
				"DELETE FROM " + this.toString() + " WHERE " + this.instance + " = ?");			
		ps.setLong(1, instance);	
		return ps.executeUpdate();
	}

	public int updateHeartbeat(Connection con, long instance, long heartbeat) throws SQLException {
		PreparedStatement ps = con.prepareStatement("UPDATE " +
				this.toString() + " SET " + this.heartbeat + 
				"=? WHERE "	+ this.instance + "=?");			
		ps.setLong(1, heartbeat);
		ps.setLong(2, instance);
		return ps.executeUpdate();
	}

	/**
	 * Sets STOP on every row that is not already STOPPED and returns the number of rows changed.
	 */
	public int updateStateToStop(Connection con) throws SQLException {
		return updateStateForClusterWide(con, PossibleState.STOP, PossibleState.STOPPED);
	}

	/**
	 * Sets START on every row that is not already RUNNING and returns the number of rows changed.
	 */
	public int updateStateToStart(Connection con) throws SQLException {
		return updateStateForClusterWide(con, PossibleState.START, PossibleState.RUNNING);
	}

	/**
	 * Moves one instance from START to RUNNING; returns 0 when that instance has no row or its
	 * state is not START.
	 */
	public int updateStateToRunningForOneInstance(Connection con, long instance) throws SQLException {
		return updateStateForOneInstance(con, instance, PossibleState.RUNNING, PossibleState.START);
	}
	
	public int updateStateToStoppedForOneInstance(Connection con, long instance) throws SQLException {
		return updateStateForOneInstance(con, instance, PossibleState.STOPPED, PossibleState.STOP);
	}
	
	/**
	 * Unconditional form: overwrites the instance's state whatever it currently holds.
	 */
	public int updateStateForOneInstance(Connection con, long instance, PossibleState newState) throws SQLException {
		PreparedStatement ps=con.prepareStatement("UPDATE " +
				this.toString() + " SET " + state + " = ? WHERE " + this.instance +
				" =?");
		ps.setString(1, newState.toString());
		ps.setLong(2, instance);
		return ps.executeUpdate();
	}

	/**
	 * Compare-and-set: the extra state condition means the row changes only if it still holds
	 * currentState, so the return value of 0 or 1 tells the caller whether the change took place.
	 */
	private final int updateStateForOneInstance(Connection con, 
				long instance,PossibleState	newState, PossibleState currentState ) throws SQLException {
		PreparedStatement ps=con.prepareStatement("UPDATE " +
				this.toString() + " SET " + state + " = ? WHERE " + this.instance +
				" =? AND " + state + " = ?");
		ps.setString(1, newState.toString());
		ps.setLong(2, instance);
		ps.setString(3, currentState.toString());
		return ps.executeUpdate();
	}
	
	/**
	 * Rows whose state equals currentState are left alone. For example, with one RUNNING row and
	 * one STOPPED row, updateStateToStop sets the RUNNING row to STOP, keeps the STOPPED row, and
	 * returns 1.
	 */
	private final int updateStateForClusterWide(Connection con, 
				PossibleState	newState, PossibleState currentState) throws SQLException {
		PreparedStatement ps=con.prepareStatement("UPDATE " +
				this.toString() + " SET " + state + " = ? WHERE " + state +
				" <> ?");
		ps.setString(1, newState.toString());
		ps.setString(2, currentState.toString());
		return ps.executeUpdate();		
	}
	
	/**
	 * Returns the state from the first row found for the instance, or null when no row exists.
	 */
	public PossibleState findState(Connection con, long instance) throws SQLException {
		PreparedStatement ps=con.prepareStatement("SELECT " + state +
				" FROM " + this.toString() + " WHERE " + this.instance +
				" = ?");
		ps.setLong(1, instance);
		ResultSet rs = ps.executeQuery();		
		if (rs.next()) {
			return PossibleState.getInstance(rs.getString(1));
		} else {
			return null;
		}
	}

	public int insert(Connection con, long pk, long instance,
			PossibleState state, long heartbeat, Configuration config) 
			throws SQLException {
		
		// Parameters are bound by position as pk, instance, state, heartbeat, name, host, bind
		// name, port, so the SQL from makeInsertIntoTableSql must list its columns in that same
		// order.
		PreparedStatement ps = con.prepareStatement(makeInsertIntoTableSql());

		ps.setLong(1, pk);
		ps.setLong(2, instance);
		ps.setString(3, state.toString());
		ps.setLong(4, heartbeat);
		ps.setString(5, config.getName());
		ps.setString(6, Util.getEngineHost(config));
		if (config.getRmiServer()) {
			ps.setString(7, config.getServerName());
		} else {
			// A node that is not an RMI server stores SQL NULL as its bind name.
			ps.setObject(7, null, 12);
		}
		// Non-RMI nodes get port 0, so the NOT_NULL PORT column still receives a value.
		int registryPort = config.getRmiServer() ? config.getRegistryPort() : 0;
		ps.setInt(8, registryPort);	
				
		return ps.executeUpdate();
	}

	/**
	 * Overwrites the bind name and port of one instance with the server name and registry port
	 * from config, without checking getRmiServer.
	 */
	public int updateClusterInfoForSecureEngine(Connection con, long instance, Configuration config)
			throws SQLException {
		
		PreparedStatement ps = con.prepareStatement(
				new StringBuffer().append("UPDATE ").append(this).append(" SET ").append(bindName).
				append(" = ?, ").append(port).append(" = ? WHERE ").append(this.instance).
				append(" = ?").toString());
		
		ps.setString(1, config.getServerName());
		ps.setInt(2, config.getRegistryPort());
		ps.setLong(3, instance);
		
		return ps.executeUpdate();
	}
	
	/**
	 * The column fields are final, so each is created here through makeColumn, which applies any
	 * name and type mappings held by dbInfo.
	 */
	public ClusterTable(DatabaseInfo dbInfo, String prefix, Logger log) {
		
		super(dbInfo, "CLUSTER", prefix, log);		
		instance= this.makeColumn(dbInfo, "ENGINE_INSTANCE", Types.BIGINT, TableValidator.NOT_NULL, log);
		state=this.makeColumn(dbInfo, "CURRENT_STATE", Types.VARCHAR, TableValidator.NOT_NULL, log);
		heartbeat= this.makeColumn(dbInfo, "HEARTBEAT", Types.BIGINT, TableValidator.NOT_NULL, log);

		name = this.makeColumn(dbInfo, "NAME", Types.VARCHAR, TableValidator.NOT_NULL, log);
		host = this.makeColumn(dbInfo, "HOST", Types.VARCHAR, null, log);

		// Will be NULL if this node is not an RMI server
		bindName = this.makeColumn(dbInfo, "BIND_NAME", Types.VARCHAR, null, log);		
		port = this.makeColumn(dbInfo, "PORT", Types.INTEGER, TableValidator.NOT_NULL, log);
	}
}
