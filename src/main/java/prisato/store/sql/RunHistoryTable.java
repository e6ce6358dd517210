package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ActionHistoryImpl;
import prisato.Attribute;
import prisato.FlowChartRunImpl;
import prisato.Master;
import prisato.enginecommands.CommandUtil;
import prisato.enginecommands.NamespaceCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Manages all operations relevant for the sql table "RUN_HISTORY".
 *
 */
public class RunHistoryTable extends Table
{
    public final Column pk;
    public final Column namespace;
    public final Column action_name;
    public final Column enter_time;
    public final Column start_time;
    public final Column exit_time;
    public final Column last_modified;
    public final Column success_status;
    public final Column premature;
    
    /**
     * Removes all entries that were last modified before the passed timestamp.
     * 
     * @param con The database connection to perform the operations on.
     * @param mod All entries last modified earlier than this timestamp get deleted.
     *            
     * @throws SQLException Exception while trying to run SQL commands.
     */
    public void prune(final Connection con, final Timestamp mod) throws SQLException {
        // delete history entries whose last modification is older than the passed timestamp
       final PreparedStatement ps = con.prepareStatement(
           new StringBuffer().append("DELETE FROM ").append(this).append(" WHERE ")
                             .append(this.last_modified).append(" < ?").toString());
       ps.setTimestamp(1, mod);
       ps.executeUpdate();
    }

    public long startCrossed(
        SqlStore store,
        Connection con,
        String namespace,
        long time,
        Logger log)
        throws SQLException
    {
        // A null action name selects the flow chart run entry, which is inserted as a new row
        // rather than updated.
        return startCrossed(store, con, namespace, null, time, log);
    }


    public long startCrossed(
    	SqlStore store,
        Connection con,
        String namespace,
        String actionName,
        long time,
        Logger log)
        throws SQLException
    {
        // Flow chart run entries are the rows whose action_name is NULL; action entries always
        // carry a name.
        if (actionName == null) {
        	// insert a new flowchart run entry
        	return store.insertRunHistoryEntryForFlowChart(con, namespace, time, log);
        } else {
        	// update the most recent flow chart action run entry, which has a starttime == -1L,
        	// that belongs to the same flow chart and to that action name
	        PreparedStatement maxPkPs =
                con.prepareStatement(
                    new StringBuffer().append("SELECT MAX(").append(pk)
                        .append(") FROM ").append(this)
                    .append(" WHERE ").append(this.namespace).append(" = ?")
                    .append(" AND ").append(this.action_name).append(" = ?")
                    .append(" AND ").append(this.start_time).append(" = ?")
                    .toString());
	        maxPkPs.setString(1, namespace);
	        maxPkPs.setString(2, actionName);
	        // A start time of -1 marks an action entry that has been entered but not started; the
	        // newest such row is the one to start.
	        maxPkPs.setLong(3, -1L);
	        ResultSet maxPKrs = maxPkPs.executeQuery();
	        maxPKrs.next();
	        long retval = maxPKrs.getLong(1);
	        // MAX over no matching rows yields SQL NULL, which getLong reads as 0, so any value
	        // below 1 means no pending entry exists.
	        if (retval < 1L) {
	        	// no entry was found that was pending
	        	maxPkPs = con.prepareStatement(
	                new StringBuffer().append("SELECT MAX(").append(pk)
	                    .append(") FROM ").append(this)
	                    .append(" WHERE ").append(this.namespace).append(" = ?")
	                    .append(" AND ").append(this.action_name).append(" = ?")
	                    .append(" AND ").append(this.start_time).append(" IS NOT NULL")
	                    .toString());
		        // Fallback: with no pending row, the newest row of this action is returned without
		        // any update, so a repeated start crossing leaves its recorded start time
		        // unchanged. If the action has no rows at all, 0 is returned.
		        maxPkPs.setString(1, namespace);
		        maxPkPs.setString(2, actionName);
		        maxPKrs = maxPkPs.executeQuery();
		        maxPKrs.next();
		        retval = maxPKrs.getLong(1);
	        } else {
		        // We found the relevant entry. Change its row starttime
		        final PreparedStatement ps =
		            con.prepareStatement(
		                new StringBuffer().append("UPDATE ").append(this).append(" SET ")
		                    .append(start_time).append(" = ?, ")
					        .append(last_modified).append(" = ? ")
		                    .append("WHERE ")
		                    .append(pk).append(" = ?")
		                    .toString());
		        // The long start time and the last_modified timestamp come from the same
		        // millisecond value, so prune treats a start as a fresh modification.
		        ps.setLong(1, time);
		        ps.setTimestamp(2, new java.sql.Timestamp(time));
		        ps.setLong(3, retval);
		        ps.executeUpdate();
	        }
	        return retval;
        }
    }

    public long enterCrossed(
       SqlStore store,
       Connection con,
       String namespace,
       String actionName,
       long time,
       Logger log)
       throws SQLException
    {
	    // Find the last (unfinished) entry with the same action_name + namespace
	    final PreparedStatement psUnfin =
	        con.prepareStatement(
	            new StringBuffer().append("SELECT MAX(").append(pk)
	                .append(") FROM ").append(this)
	            .append(" WHERE ").append(this.namespace).append(" = ?")
	            .append(" AND ").append(this.action_name).append(" = ?")
	            .append(" AND ").append(this.exit_time).append(" = ?")
	            .toString());
	    psUnfin.setString(1, namespace);
	    psUnfin.setString(2, actionName);
	    // An exit time of -1 marks an entry that has not finished yet; reusing the newest such row
	    // prevents a second open entry for the same action.
	    psUnfin.setLong(3, -1L);
	    ResultSet rsUnfin = psUnfin.executeQuery();
	    if(rsUnfin.next()) {
	        // A row was found
	        long retval = rsUnfin.getLong(1); // The pk of the found row
	        // A MAX with no matching rows still returns one row holding NULL, read as 0, so this
	        // branch, not the outer if, is the one that normally handles "nothing found".
	        if(retval < 1L) {
                // no row was found - insert a new row
                retval = store.insertRunHistoryEntryForAction(con, namespace, actionName, time, log);
	        }
	        return retval;
	    }
	    // Only reached if the aggregate query returns no row at all.
	    return store.insertRunHistoryEntryForAction(con, namespace, actionName, time, log);
    }


    public long exitCrossed(
        Connection con,
        String namespace,
        long time,
        Logger log)
        throws SQLException
    {
    	// when the exit time of the flow chart gets logged, we assume that the flow-chart has
    	// finished successfully
    	return exitCrossed(con, namespace, null, time, true, log);
    }



    /**
     * Sets the exit time for the entry that is the (namespace, action_name) entry with the largest pk and with an exit_time of -1L.
     * If no action name is passed, the open flow chart run entry of the namespace is used.
     * 
     * @param con The database connection to perform the operations on.
     * @param namespace The namespace of the action crossing the exit border.
     * @param actionName The name of the action crossing the exit border.
     * @param time The time (in milliseconds since epoch) when the exit was crossed.
     * @param log The engine's logger.
     *
     * @throws SQLException Database problem.
     */
    public long exitCrossed(Connection con, String namespace, String actionName, long time, boolean success_status, Logger log)
          throws SQLException {
       long rv = -1;
       
       // Without an action name the open flow chart run row (action_name NULL, exit_time -1) is
       // closed instead of an action row.
       if (actionName == null) {
    	   // find the flow chart run pk with exit_time not set
    	   rv = getFlowChartRunPk(con, namespace);
       } else {
	       final PreparedStatement ps = con.prepareStatement(
	           new StringBuffer().append("SELECT MAX(").append(pk).append(") FROM ").append(this)
	                             .append(" WHERE ").append(this.namespace).append(" = ?")
	                             .append(" AND ").append(action_name).append(" = ?")
	                             .append(" AND ").append(this.exit_time).append(" = ?")
	                             .toString()
	       );
	       ps.setString(1, namespace);
	       ps.setString(2, actionName);
	       ps.setLong(3, -1L);
	       ResultSet rs = ps.executeQuery();
	       rs.next();
	       // If no open action row exists, rv is 0 and the update below matches no row, yet 0 is
	       // still returned.
	       rv = rs.getLong(1);
	       // set the success state of the complete flow chart run
	       updateSuccessStatusOfFlowChartRun(con, namespace, success_status);
       }

       // Now set the exit time to the passed time and the success status to the passed value.
       final PreparedStatement ps = con.prepareStatement(
          new StringBuffer().append("UPDATE ").append(this).append(" SET ")
                            .append(exit_time).append(" = ?, ")
                            .append(this.success_status).append(" = ?, ")
				            .append(this.last_modified).append(" = ? ")
                            .append("WHERE ").append(pk).append(" = ?")
                            .toString()
      );
      ps.setLong(1, time);
      ps.setBoolean(2, success_status);
      ps.setTimestamp(3, new java.sql.Timestamp(time));
      // The same millisecond value is written to exit_time and last_modified, keeping both in step
      // for prune.
      ps.setLong(4, rv);
      
      ps.executeUpdate();

      return rv;
   }

    /**
     * Updates the success_status column of the open flow chart run entry of a specific flow chart.
     * 
	 * @param con The database connection to perform the operations on.
	 * @param namespace The namespace of the action crossing the exit border
	 * @param success_status True, if the action's execution ended successfully, false otherwise.
     */
    private final void updateSuccessStatusOfFlowChartRun(Connection con, String namespace, boolean success_status) throws SQLException {
    	final PreparedStatement ps = con.prepareStatement(
        	new StringBuffer().append("UPDATE ").append(this).append(" SET ")
        	.append(this.success_status).append(" = ? ")
        	.append("WHERE ").append(pk).append(" = ?")
        	.toString()
        );
        ps.setBoolean(1, success_status);
        // The open run is looked up again here; if none is open, pk 0 is bound and the update
        // matches no row.
        ps.setLong(2, getFlowChartRunPk(con, namespace));
        ps.executeUpdate();
    }
    
    
    /**
     * Returns the primary key of the open flow chart run for a specific flow chart.
     * 
     * @param con The database connection to perform the operations on.
     * @param namespace The namespace of the action crossing the exit border
     * 
     * @return The primary key of the open flow chart run for the passed flow chart.
     * 
     * @throws SQLException If the database access or SQL handling failed.
     */
    private final long getFlowChartRunPk(Connection con, String namespace) throws SQLException {
    	long retVal = -1;
        final PreparedStatement ps = con.prepareStatement(
            new StringBuffer().append("SELECT MAX(").append(pk).append(") FROM ").append(this)
                              .append(" WHERE ").append(this.namespace).append(" = ?")
                              .append(" AND ").append(action_name).append(" IS NULL")
                              .append(" AND ").append(this.exit_time).append(" = ?")
                              .toString()
        );
        ps.setString(1, namespace);
        ps.setLong(2, -1L);
        ResultSet rs = ps.executeQuery();
        rs.next();
        // Returns 0 when no open flow chart run exists for the namespace, because the NULL from
        // MAX reads as 0.
        retVal = rs.getLong(1);
        return retVal;
    }

    /**
     * Removes the rows whose namespaces match the passed namespace.
     *
     * @param con The database connection to perform the operations on.
     * @param namespace The first part of a namespace (as in / or /myFC/ or /myFC%) to identify ANY number of nodes
     *                  that should be cleared from the run history.
     *
     * @throws SQLException If deletion fails.
     */
    public void clear(final Connection con, final String namespace) throws SQLException {
      // The root namespace covers every row, so the whole table is cleared instead of running a
      // LIKE match.
      if(namespace.equals("/")) {
          super.clear(con);
      } else {
          final StringBuffer searchStr = new StringBuffer(namespace);
          final StringBuffer sql = new StringBuffer(new StringBuffer()
                                    .append("DELETE FROM ").append(this)
                                    .append(" WHERE ").append(this.namespace).toString());
          // A trailing slash means a subtree: "/myFC/" becomes the pattern "/myFC/%". Names
          // holding database wildcards are passed to LIKE as they are, and anything else must
          // match exactly.
          if(namespace.endsWith("/")) {
              sql.append(" LIKE ?");
              searchStr.append("%");
          } else if (isWildCardQuery(namespace)) {
              sql.append(" LIKE ?");
          } else {
              sql.append(" = ?");            
          }
   
          final PreparedStatement ps = con.prepareStatement(sql.toString());
          ps.setString(1, searchStr.toString());
          ps.executeUpdate();
      }
   }
   
  /**
    * Provides the ActionHistory for the passed primary key of a history entry.
    * 
    * @param master The Master used to remove the group name from the namespace.
    * @param con The database connection to perform the operations on.
    * @param pk The primary key of the entry to be returned.    
    * 
    * @return The complete ActionHistory for the passed primary key of a history entry.
    * 
    * @throws SQLException If an SQL issue occurs.
    * @throws EngineException If an engine error occurs.
    */
   public ActionHistoryImpl getActionHistoryById(final Master master, final Connection con, final long pk)
           throws SQLException, EngineException {
       final PreparedStatement ps =
       con.prepareStatement(
           new StringBuffer().append("SELECT * FROM ").append(this).append(" WHERE ").append(this.pk).append(" = ?").toString());
       ps.setLong(1, pk);
       final ResultSet rs= ps.executeQuery();
       if(rs.next()) {
           String namespace = rs.getString(this.namespace.toString());
           String actionName = rs.getString(this.action_name.toString());
           // Only names carrying '$' markers get a prefix; the text between the first and last '$'
           // is put in front. For example, "/a$g1$/b" with action "x" yields "g1 - x".
           if (namespace != null && actionName != null && namespace.indexOf("$") != -1) {
        	   // prefix the action name with the part of the namespace between the '$' markers
        	   final String prefix = namespace.substring(namespace.indexOf("$") + 1, namespace.lastIndexOf("$")); 
        	   actionName = prefix + " - " + actionName;
           }
           final long enterTime = rs.getLong(this.enter_time.toString());
           final long startTime = rs.getLong(this.start_time.toString());
           final long exitTime = rs.getLong(this.exit_time.toString());
           final boolean finishedPrematurely = rs.getBoolean(this.premature.toString());
           namespace = CommandUtil.removeGroupName(master, con, namespace);
           return new ActionHistoryImpl(
               namespace, actionName, new Date(enterTime),
               startTime == -1L ? null : new Date(startTime),
               exitTime == -1L ? null : new Date(exitTime), finishedPrematurely, pk);
       } else {
           return null;
       }
   }

   /**
     * Provides a FlowChartRun object for the passed primary key of a history entry.
     * 
     * @param master The Master used to remove the group name from the namespace.
     * @param con The database connection to perform the operations on.
     * @param pk The primary key of the entry to be returned.    
     * 
     * @return The FlowChartRun object for the passed primary key of a history entry.
     * 
     * @throws SQLException If an SQL issue occurs.
     * @throws EngineException If an engine error occurs.
     */
   public FlowChartRunImpl getRunHistoryById(final Master master, final Connection con, final long pk)
           throws SQLException, EngineException {
       final PreparedStatement ps =
       con.prepareStatement(
           new StringBuffer().append("SELECT * FROM ").append(this).append(" WHERE ").append(this.pk).append(" = ?").toString());
       ps.setLong(1, pk);
       final ResultSet rs= ps.executeQuery();
       if(rs.next()) {
           String namespace = rs.getString(this.namespace.toString());
           final long startTime = rs.getLong(this.start_time.toString());
           final long exitTime = rs.getLong(this.exit_time.toString());
           final boolean finishedPrematurely = rs.getBoolean(this.premature.toString());
           namespace = CommandUtil.removeGroupName(master, con, namespace);
           return new FlowChartRunImpl(            
               namespace, new Date(startTime),
               exitTime == -1L ? null : new Date(exitTime), finishedPrematurely, pk);
       } else {
           return null;
       }
   }
   
   /**
    * Sets the finishedPrematurely-flag for the passed timestamp.
    * 
    * @param con The database connection to perform the operations on.
    * @param flowChartname The flow chart that contains the non-finished blocks.
    * @param actionName The name of the action to be terminated. If passed, the unset start-time and exit-time of the
    *                	most recent entry of that action and of the flow chart run get set to the passed time and flagged as premature.
    *               	If null, only the flow chart run entry is affected.
    * @param time The time of the the notification that a block in the complete flow chart has not finished yet.  
    * 
    * @throws SQLException If a database error occurs.
    */
	public void setFinishedPrematurely(final Connection con, final String flowChartname, final String actionName, final long time) throws SQLException {
		final boolean noActionName = (actionName == null);
		
		// set the unset start time of the matching entry to time
	    setFinishedPrematurely(con, start_time.toString(), flowChartname, actionName, noActionName, time);
	    // set the unset exit time of the matching entry to time
		setFinishedPrematurely(con, exit_time.toString(), flowChartname, actionName, noActionName, time);
		
	    // Terminating an action always closes the enclosing flow chart run entry as well.
	    if (!noActionName) {
	    	// also mark the flow chart run entry if an actionName is set
			setFinishedPrematurely(con, start_time.toString(), flowChartname, null, true, time);
			setFinishedPrematurely(con, exit_time.toString(), flowChartname, null, true, time);
	    }
	}
	
	private final void setFinishedPrematurely(final Connection con, final String columnName, final String flowChartname, final String actionName,  final boolean noActionName, final long time) throws SQLException {
		// select the maximum pk of the action execution history of the passed action name 
		final PreparedStatement selectPs =
                con.prepareStatement(
                    new StringBuffer().append("SELECT MAX(").append(pk)
                        .append(") FROM ").append(this)
                        .append(" WHERE ").append(columnName).append(" = ?")
                        .append(" AND ").append(namespace).append(" = ?")
                        .append(" AND ").append(action_name).append(noActionName ? " IS NULL" : " = ?")
                        .toString());
		
		selectPs.setLong(1, -1L);
		selectPs.setString(2, flowChartname);
		if (!noActionName)
			selectPs.setString(3, actionName);
		
		final ResultSet selectRs = selectPs.executeQuery();
		selectRs.next();
		
		// set the premature-status and the flow-chart-block execution time to passed values
		final long pk = selectRs.getLong(1);
		// MAX yields 0 when nothing matches, so only a real row is updated.
		if (pk > 0) {
			final PreparedStatement updatePs =
                con.prepareStatement(
                    new StringBuffer().append("UPDATE ").append(this).append(" SET ")
                    	.append(columnName).append(" = ?, ")
                        .append(premature).append(" = ? ")
                        .append("WHERE ")
                        .append(columnName).append(" = ?")
                        .append(" AND ")
                        .append(this.pk).append(" = ? ")
                        .toString());
			updatePs.setLong(1, time);
			updatePs.setBoolean(2, true);
			updatePs.setLong(3, -1L);
			updatePs.setLong(4, pk);
	        updatePs.executeUpdate();
		}
	}
	
	/**
	 * Provides the total count of all unsuccessful flow-chart-runs that must be found by either enter (in between), start (in between), end (in between) or enter (< bound) + end (>= bound || '-1') times.
	 * 
	 * @param con The database connection to perform the operations on.
	 * @param namespace The namespace to look for
	 * @param lowerBound The lowest date to start with.
	 * @param upperBound The biggest date to start with.
	 * 
	 * @return The total number of all unsuccessful flow-chart-runs that belong to the passed namespace and must have happened in between the given bounds.
	 * 
	 * @throws SQLException If a db error occurs.
	 */
	public long getUnsuccessfulRunCount(final Connection con, final String namespace, final Date lowerBound, final Date upperBound) throws SQLException {
		final StringBuffer searchStr = new StringBuffer(namespace);
		final StringBuffer sql = new StringBuffer(new StringBuffer()
                                    .append("SELECT COUNT(*) FROM ").append(this)
                                    .append(" WHERE ").append(success_status)
                                    .append(" = ? AND ").append(this.namespace).toString());
		if(namespace.endsWith("/")) {
            sql.append(" LIKE ?");
            searchStr.append("%");
		} else if (isWildCardQuery(namespace)) {
            sql.append(" LIKE ?");
        } else {
            sql.append(" = ?");            
        }
		// consider only the flow chart run entries, NOT the action entries
		sql.append(new StringBuffer().append(" AND ").append(action_name).append(" IS NULL").toString());
        
		final boolean bounded = (lowerBound != null) && (upperBound != null);
        // If either bound is null, the time filter is dropped entirely and every matching run is
        // counted.
        if(bounded) {
            sql.append(" AND (");
            sql.append(new StringBuffer().append("(")
                    .append(this.enter_time).append(" >= ? AND ")
                    .append(this.enter_time).append(" < ? )")
                    .toString());
            sql.append(" OR ");
            sql.append(new StringBuffer().append("(")
                    .append(this.start_time).append(" >= ? AND ")
                    .append(this.start_time).append(" < ? )")
                    .toString());
            sql.append(" OR ");
            sql.append(new StringBuffer().append("(")
                    .append(exit_time).append(" >= ? AND ")
                    .append(exit_time).append(" < ? )")
                    .toString());
            // The last group catches runs that entered before the window and exited inside or
            // after it, or are still open (exit -1).
            sql.append(" OR ");
            sql.append(new StringBuffer().append("(")
                       .append(this.enter_time).append(" < ? AND (")
                       .append(this.exit_time).append(" >= ? OR ")
                       .append(exit_time).append(" = ? ))")
                       .toString());
            sql.append(")");
        }
		
		final PreparedStatement ps = con.prepareStatement(sql.toString());
	    ps.setBoolean(1, false);
	    ps.setString(2, searchStr.toString());
	    // Parameter order must follow the placeholders above: the success flag, the namespace,
	    // three lower/upper pairs, then lower, lower and -1 for the spanning clause.
	    if(bounded) {
	    	ps.setLong(3, lowerBound.getTime());
	    	ps.setLong(4, upperBound.getTime());
	    	ps.setLong(5, lowerBound.getTime());
	    	ps.setLong(6, upperBound.getTime());
	    	ps.setLong(7, lowerBound.getTime());
	    	ps.setLong(8, upperBound.getTime());
	    	ps.setLong(9, lowerBound.getTime());
	    	ps.setLong(10, lowerBound.getTime());
	    	ps.setLong(11, -1L);
	    }
        
        final ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getLong(1);
	}
	
	/**
	 * Provides the total count of all flow-chart-runs that are running (not finished yet).
	 * 
	 * @param con The database connection to perform the operations on.
	 * @param namespace The namespace to look for
	 * @param lowerBound The lowest date to start with.
	 * @param upperBound The biggest date to start with.
	 * 
	 * @return The total number of all running (not finished) flow-chart-runs that belong to the passed namespace and must have happened in between the given bounds.
	 * 
	 * @throws SQLException If a db error occurs.
	 */
	public long getOpenRunCount(final Connection con, final String namespace, final Date lowerBound, final Date upperBound) throws SQLException {
		final StringBuffer searchStr = new StringBuffer(namespace);
		final StringBuffer sql = new StringBuffer(new StringBuffer()
                                    .append("SELECT COUNT(*) FROM ").append(this)
                                    .append(" WHERE ").append(this.namespace).toString());
		if(namespace.endsWith("/")) {
            sql.append(" LIKE ?");
            searchStr.append("%");
		} else if (isWildCardQuery(namespace)) {
            sql.append(" LIKE ?");
		} else {
            sql.append(" = ?");            
        }
		// consider only the flow chart run entries, NOT the action entries AND WHERE the exit-status has not been set yet
		sql.append(new StringBuffer().append(" AND ").append(action_name).append(" IS NULL AND ")
                   .append(exit_time).append(" = ? ").toString());
		
		final boolean bounded = (lowerBound != null) && (upperBound != null);
        if(bounded) {
        	sql.append(new StringBuffer().append(" AND (")
                    .append(this.enter_time).append(" >= ? AND ")
                    .append(this.enter_time).append(" < ?)")
                    .toString());
        }
		
		final PreparedStatement ps = con.prepareStatement(sql.toString());
	    ps.setString(1, searchStr.toString());
	    ps.setLong(2, -1L);
	    if(bounded) {
	    	ps.setLong(3, lowerBound.getTime());
	    	ps.setLong(4, upperBound.getTime());
	    }
        
        final ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getLong(1);
	}
	
	private final boolean isWildCardQuery (String nameSpace) {
		return NamespaceCommand.containsDatabaseWildCards(nameSpace);
	}

	
	/**
	 * Provides the total count of all flow-chart-runs that must be found by either enter (in between), start (in between), end (in between) or enter (< bound) + end (>= bound || '-1') times.
	 * 
	 * @param con The database connection to perform the operations on.
	 * @param namespace The namespace to look for
	 * @param lowerBound The lowest date to start with.
	 * @param upperBound The biggest date to start with.
	 * 
	 * @return The total number of all flow-chart-runs that belong to the passed namespace and must have happened in between the given bounds.
	 * 
	 * @throws SQLException If a db error occurs.
	 */
	public long getRunCount(final Connection con, final String namespace, final Date lowerBound, final Date upperBound) throws SQLException {
		final StringBuffer searchStr = new StringBuffer(namespace);
		final StringBuffer sql = new StringBuffer(new StringBuffer()
                                    .append("SELECT COUNT(*) FROM ").append(this)
                                    .append(" WHERE ").append(this.namespace).toString());
		if(namespace.endsWith("/")) {
            sql.append(" LIKE ?");
            searchStr.append("%");
		} else if (isWildCardQuery(namespace)) {
            sql.append(" LIKE ?");
		} else {
            sql.append(" = ?");            
        }
		// consider only the flow chart run entries, NOT the action entries
		sql.append(new StringBuffer().append(" AND ").append(action_name).append(" IS NULL").toString());
        
		final boolean bounded = (lowerBound != null) && (upperBound != null);
        if(bounded) {
            sql.append(" AND (");
            sql.append(new StringBuffer().append("(")
                    .append(this.enter_time).append(" >= ? AND ")
                    .append(this.enter_time).append(" < ? )")
                    .toString());
            sql.append(" OR ");
            sql.append(new StringBuffer().append("(")
                    .append(this.start_time).append(" >= ? AND ")
                    .append(this.start_time).append(" < ? )")
                    .toString());
            sql.append(" OR ");
            sql.append(new StringBuffer().append("(")
                    .append(exit_time).append(" >= ? AND ")
                    .append(exit_time).append(" < ? )")
                    .toString());
            sql.append(" OR ");
            sql.append(new StringBuffer().append("(")
                       .append(this.enter_time).append(" < ? AND (")
                       .append(this.exit_time).append(" >= ? OR ")
                       .append(exit_time).append(" = ? ))")
                       .toString());
            sql.append(")");
        }
		
		final PreparedStatement ps = con.prepareStatement(sql.toString());
	    // Unlike the unsuccessful count, there is no status parameter, so the indexes here start
	    // one lower than in getUnsuccessfulRunCount.
	    ps.setString(1, searchStr.toString());
	    if(bounded) {
	    	ps.setLong(2, lowerBound.getTime());
	    	ps.setLong(3, upperBound.getTime());
	    	ps.setLong(4, lowerBound.getTime());
	    	ps.setLong(5, upperBound.getTime());
	    	ps.setLong(6, lowerBound.getTime());
	    	ps.setLong(7, upperBound.getTime());
	    	ps.setLong(8, lowerBound.getTime());
	    	ps.setLong(9, lowerBound.getTime());
	    	ps.setLong(10, -1L);
	    }
        
        final ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getLong(1);
	}
	
   public RunHistoryTable(DatabaseInfo dbInfo, String prefix, Logger log) {
      super(dbInfo, "RUN_HISTORY", prefix, log, false);
      // The pk is an identity column, so MAX(pk) picks the most recently inserted row. All lookups
      // for the "latest" entry depend on this ordering.
      pk = makeColumn(dbInfo, "PK", java.sql.Types.BIGINT, new Attribute[] {Attribute.IDENTITY}, log);
      namespace = makeColumn(dbInfo, "NAMESPACE", java.sql.Types.VARCHAR, TableValidator.NOT_NULL, log);
      // Nullable on purpose: a NULL action name is what marks a flow chart run entry.
      action_name = makeColumn(dbInfo, "ACTION_NAME", java.sql.Types.VARCHAR, null, log);
      enter_time = makeColumn(dbInfo, "ENTER_TIMESTAMP", java.sql.Types.BIGINT, TableValidator.NOT_NULL, log);
      // Start and exit times are NOT NULL, so "not reached yet" is stored as -1 rather than NULL.
      start_time = makeColumn(dbInfo, "START_TIMESTAMP", java.sql.Types.BIGINT, TableValidator.NOT_NULL, log);
      exit_time = makeColumn(dbInfo, "EXIT_TIMESTAMP", java.sql.Types.BIGINT, TableValidator.NOT_NULL, log);
      last_modified = makeColumn(dbInfo, "LAST_MODIFIED", java.sql.Types.TIMESTAMP, TableValidator.NOT_NULL, log);
      success_status = makeColumn(dbInfo, "SUCCESS_STATUS", java.sql.Types.BIT, TableValidator.NOT_NULL, log);
      premature = makeColumn(dbInfo, "PREMATURE", java.sql.Types.BIT, TableValidator.NOT_NULL, log);
   }
}
