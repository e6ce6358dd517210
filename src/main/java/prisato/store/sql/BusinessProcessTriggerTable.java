/*
 * Maps the BIZ_PROCESS_T trigger table, one row per trigger pk holding participant, claimer,
 * wait-for-all and confirmed values. Inserts come back as Statements for a script, while find,
 * isWaitForAll and updateClaimant run at once on the given connection. getInsertStatement writes
 * the DEPRECATED marker into the participant column, and find leaves that marker out when filling
 * the participants list. updateClaimant finds the trigger pks through the variable table and
 * writes the claimer only after SqlStore's flow-chart seal update reports one row.
 */
package prisato.store.sql;

import flux.logging.Logger;

import prisato.variables.businessprocessmanagement.Business_Process_Trigger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class BusinessProcessTriggerTable extends Table {
	
	public final Column participant;
	public final Column claimer;
	private final Column waitForAll;
	private final Column confirmed;
	
	/**
	 * Written into the NOT NULL participant column on insert; findParticipant compares against it
	 * ignoring case.
	 */
	private final String DEPRECATED = "DEPRECATED";
	
	/**
	 * New triggers start unconfirmed and with the marker participant; the claimant may be null
	 * since CLAIMER is nullable.
	 */
	public Statement getInsertStatement(long pk,String claimant,boolean waitForAll){
		
		Statement s = new Statement(dbInfo, new StringBuffer( )
	          .append("INSERT INTO ")
	           .append(this.toString())
	           .append(" (").append( this.pk )
	           .append(",").append( this.participant )
	           .append(",").append( this.claimer )
	           .append(",").append( this.waitForAll )
	           .append(",").append( this.confirmed )
	           .append( ") VALUES (?,?,?,?,?)" ).toString()
	    );
		s.setLong(1,pk);
		s.setString(2,DEPRECATED);
		s.setString(3,claimant);
		s.setBoolean(4,waitForAll);
		s.setBoolean(5,false);
		return s;
	}
	
	/**
	 * Reads the row with the given pk into a new Business_Process_Trigger, or returns null when no
	 * row matches.
	 */
	public Business_Process_Trigger find(Connection con,long pk) throws SQLException{
		
		PreparedStatement ps = con.prepareStatement(new StringBuffer( ) .append("SELECT * FROM ").append(this.toString())
	                        .append( " WHERE " ).append( this.pk )
	                        .append( " = ?" ).toString());
		ps.setLong(1,pk);
		ResultSet rs = ps.executeQuery();
		if(rs.next()){
			Business_Process_Trigger var = new Business_Process_Trigger();
			// The participant value must be non-null here, because findParticipant calls
			// equalsIgnoreCase on it.
			findParticipant( rs.getString( this.participant.toString() ), var.participants );
			var.claimant = rs.getString( this.claimer.toString() );
			var.waitForAll = rs.getBoolean(this.waitForAll.toString());
			var.confirmed = rs.getBoolean( this.confirmed.toString() );
			return var;
		}
		ps.close();
		return null;
	}
	
	/**
	 * Builds an UPDATE whose WHERE clause is pk IN(...) over every user-variable value owned by
	 * actionPk; for example values 7 and 9 give "IN(7,9)".
	 */
	public void updateClaimant(Connection con, long actionPk,String nameToClaimAs,TableValidator tv,SqlStore sqlStore,String flowChartName) throws SQLException{

	    PreparedStatement variableSelect = con.prepareStatement( new StringBuffer()
		    	  .append("SELECT ").append(tv.VARIABLE_TABLE_USER_VARIABLE.fqColumnName()).append(" FROM ")
		    	  .append(tv.VARIABLE_TABLE).append(" WHERE ")
		    	  .append(tv.VARIABLE_TABLE_OWNER.fqColumnName()).append(" = ?").toString() ) ;
		    
		variableSelect.setLong(1,actionPk);
		ResultSet rs = null;
		String update = new StringBuffer().append("UPDATE ").append(this.toString()).append(" SET ").append(this.claimer.fqColumnName())
						.append( "= ? WHERE " ).append(this.pk.fqColumnName()).append(" IN(").toString();						
		try{
			rs =  variableSelect.executeQuery();
			// The first id is appended bare and each later one as ",id", so no leading or trailing
			// comma appears.
			boolean first = true;
			while(rs.next()){
				if(first){
					update = update.concat(Long.toString(rs.getLong(1)));	 
					first = false;
				}else{
					 update = update.concat(new StringBuffer(",").append(Long.toString(rs.getLong(1))).toString());
				}
			}
		}finally{
			if(rs != null){
				rs.close();
			}
			variableSelect.close();
		}	
	
		update = update.concat(")");
		// The claim is written only when the seal update on the named flow chart changes exactly
		// one row; any other count leaves the claimer as it was.
		if(sqlStore.updateFlowChartSealToBlockOthers(con,flowChartName) == 1){
             PreparedStatement ps = con.prepareStatement(update);
		     ps.setString(1,nameToClaimAs);
		     ps.executeUpdate();
	    }
	}
	    
	/**
	 * Adds the participant unless it equals the DEPRECATED marker in any letter case.
	 */
	private final void findParticipant(String participant,List participants){
		if(!participant.equalsIgnoreCase(this.DEPRECATED)){
	           participants.add(participant);
		}
	}
	
	/**
	 * Returns the flag of the last matching row, or false when no row has the pk.
	 */
	public boolean isWaitForAll(Connection con,long bptPk) throws SQLException{
		boolean b = false;
		PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ")
		            .append(this.waitForAll.fqColumnName()).append(" FROM ").append(this.toString())
		            .append(" WHERE ").append(this.pk).append("=?").toString());
		ps.setLong(1,bptPk);
	    ResultSet rs = ps.executeQuery();
		while(rs.next()){
				b = rs.getBoolean(1);
		}
		return b;
	}
	
	public BusinessProcessTriggerTable(DatabaseInfo dbInfo,String prefix, Logger log){
		super(dbInfo,"BIZ_PROCESS_T",prefix,log);
		this.participant = makeColumn(dbInfo,"PARTICIPANT",Types.VARCHAR,TableValidator.NOT_NULL,log);
		this.claimer = makeColumn(dbInfo,"CLAIMER",Types.VARCHAR,null,log);
		this.waitForAll = makeColumn(dbInfo,"WAIT_FOR_ALL",Types.BIT,TableValidator.NOT_NULL,log);
		this.confirmed = makeColumn(dbInfo,"CONFIRMED",Types.BIT,TableValidator.NOT_NULL,log);
	}
}
