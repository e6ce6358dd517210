package prisato.store.sql;
import flux.EngineException;
import flux.SubState;
import flux.SuperState;
import flux.logging.Logger;
import flux.security.User;
import prisato.ActionImpl;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.VariableCache;
import prisato.core.heartbeat.FlowContextDetailImpl;
import prisato.core.heartbeat.MessageInformationImplPublisher;
import prisato.database.ConnectionPool;
import prisato.enginecommands.CommandUtil;
import prisato.logging.messages.action.VariableCacheMessages;
import prisato.messaging.PublisherImpl;
import prisato.store.MessagingStore;
import prisato.store.sql.persist.VariableFinder;
import prisato.variables.businessprocessmanagement.FileDataImpl;
import prisato.variables.messaging.Message_Trigger;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class SqlStore {

    protected Master master;

    
    private MessagingStore message;

    private SignalHandlerThread signalHandler;

    // List of tables that we manage
    protected final TableValidator tv;

    private final ConnectionPool connectionPool;

	public final Signal signal;

    // Collects the flow chart and ready tables first, then every other
    // Table field of the validator that is not excluded, then the
    // tables mapped by type.
    private final List getTables() {
        List tables = new LinkedList();
        tables.add(tv.FLOW_CHART_TABLE);
        tables.add(tv.READY_TABLE);
        Field[] fields = TableValidator.class.getFields();
        for(int i = 0 ; i < fields.length ; i++) {
            Field field = fields[i];
            Object value = null;
            // A field that cannot be read leaves value null and is skipped.
            try {
                value = field.get(tv);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
            if (value instanceof Table) {
                Table table = (Table) value;
                // The flow chart and ready tables were already added at the front, so they are
                // skipped here to keep them first. The other listed tables are left out of the
                // list.
                if (table == tv.FLOW_CHART_TABLE || table == tv.READY_TABLE ||
                    table == tv.PK_TABLE || table == tv.CLUSTER_TABLE ||
                    table == tv.CLUSTER_NAME_TABLE || table == tv.BP_TABLE ||
                    table == tv.BP_OWNER_TABLE) {
                    continue;
                }
                // The run average and run history tables are left out only when run history is
                // enabled.
                if (master.getConfiguration().getRunHistoryEnabled() && (table == tv.RUN_AVERAGE_TABLE || table == tv.RUN_HISTORY_TABLE)) {
                    continue;
                }
                tables.add(table);
            }
        }
        // Tables mapped by type are appended last.
        tables.addAll(tv.typeToTableMap.values());
        return tables;
    }

    /**
     * Builds a cache holding every variable stored for the owner pk. With no stored variables, the
     * cache is empty.
     */
    public VariableCache loadVariableCache(Connection con, long cacheOwnerPk, Logger log) throws SQLException {

        String queryString =
                "SELECT "
            +     tv.VARIABLE_TABLE_NAME.fqColumnName() 
            +   " FROM " 
            +     tv.VARIABLE_TABLE 
            +   " WHERE " 
            +     tv.VARIABLE_TABLE_OWNER.fqColumnName() 
            +   " = ?";

        PreparedStatement ps = con.prepareStatement(queryString);

        ps.setLong(1, cacheOwnerPk);

        ResultSet rs = ps.executeQuery();
        
        VariableCache vc = new VariableCache();

        // Each name is loaded with its own retrieval on the same connection while this result set
        // is still open.
        while (rs.next()) {
            String name = rs.getString(1);
            loadAVariable(con, vc, cacheOwnerPk, name, log);
        }

        ps.close();

        return vc;
    }
    
    private final Object loadAVariable(
        Connection con, 
        VariableCache vc, 
        long ownerPk, 
        String variableName, 
        Logger log) 
        throws SQLException 
    {
        VariableFinder variableRetriever = new VariableFinder(this);
        Object result = 
            variableRetriever.retrieve(con, this, ownerPk, variableName, new LinkedList());

         // Message triggers are given the publisher's name in addition to its pk.
         if (result instanceof Message_Trigger) {
             Message_Trigger mt = (Message_Trigger) result;
             Number pk = mt.publisher;
             if (pk != null) {
                 // When the publisher has no name, its pk is cleared as well, so the trigger ends
                 // up without a publisher.
                 String pubName = message.getByPk(con, pk.longValue()).getName();
                 mt.setPublisherName(PublisherImpl.normalizeName(pubName));
                 if (pubName == null) {
                 	mt.publisher = null;
                 }
             }
         }
        
         // The loaded value replaces any earlier entry under the same name.
         vc.getVariableMap().put(variableName, new VariableCache.VariableValue(result, false, false));
         log.fine(VariableCacheMessages.variableFetchedFromDatabase(variableName, result));
        
         return result;        
    }
    
    public ConnectionPool getConnectionPool() {
        return this.connectionPool;
    }

    public byte[] getFileContents(FileDataImpl data, Logger log) throws EngineException, RemoteException {
        return signalHandler.getFileContents(data, log);
    }

    public Set findRaisedSignals(long flowChartPk, Logger log) throws EngineException {
        return signalHandler.findRaisedSignals(flowChartPk, log);
    }
    
    public void updateReadyTableForRaisedSignal(Connection con, String flowChartName) throws SQLException {
        tv.READY_TABLE.updateForRaisedSignal(con, flowChartName, this);
    }
    
    public void updateReadyTableWhenAgentIsFree(Connection con, Logger log) throws SQLException {
        StringBuffer sql = new StringBuffer();

        sql
            .append("SELECT ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" FROM ")
            .append(tv.READY_TABLE)
            .append(" WHERE ")
            .append(tv.READY_TABLE.state)
            .append(" = ?");
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setString(1, SubState.WAITING_FOR_FREE_AGENT.toString());
        ResultSet rs = ps.executeQuery();
        
        // Only the first row returned is moved from WAITING_FOR_FREE_AGENT to WAITING, so each
        // call frees at most one waiting row. The query has no ORDER BY, so which row that is
        // depends on the database.
        if (rs.next()) {
            StringBuffer updateSql = new StringBuffer();
            
            updateSql
                .append("UPDATE ")
                .append(tv.READY_TABLE)
                .append(getRowLockingText())
                .append(" SET ")
                .append(tv.READY_TABLE.state)
                .append(" = ? WHERE ")
                .append(((Table) tv.READY_TABLE).pk)
                .append(" = ?");
                
            PreparedStatement ps2 = con.prepareStatement(updateSql.toString());
            ps2.setString(1, SubState.WAITING.toString());
            ps2.setLong(2, rs.getLong(1));
            ps2.executeUpdate();
        }
    }
    
    
    
    public void resetAgentFailoverProcess(Connection con, long readyPk, Logger log) throws SQLException {
        StringBuffer sql = new StringBuffer();

        // The state test in the WHERE clause makes this a no-op unless the row is still
        // WAITING_FOR_AGENT_TO_FINISH.
        sql
            .append("UPDATE ")
            .append(tv.READY_TABLE)
            .append(getRowLockingText())
            .append(" SET ")
            .append(tv.READY_TABLE.state)
            .append(" = ? WHERE ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" = ? AND ")
            .append(tv.READY_TABLE.state)
            .append(" = ?");
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setString(1, SubState.WAITING.toString());
        ps.setLong(2, readyPk);
        ps.setString(3, SubState.WAITING_FOR_AGENT_TO_FINISH.toString());
        ps.executeUpdate();
    }
    
    /**
     * Passing the returned pk back as lastPk continues the scan. Null means no row above lastPk is
     * in that state.
     */
    public Long getNextPkThatIsWaitingForAgentToFinish(Connection con, long lastPk, Logger log) throws SQLException {
        StringBuffer sql = new StringBuffer();

        sql
            .append("SELECT ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" FROM ")
            .append(tv.READY_TABLE)
            .append(" WHERE ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" > ? AND ")
            .append(tv.READY_TABLE.state)
            .append(" = ? ");
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setLong(1, lastPk);
        ps.setString(2, SubState.WAITING_FOR_AGENT_TO_FINISH.toString());
        ResultSet rs = ps.executeQuery();
        
        if (rs.next()) {
            return new Long(rs.getLong(1));
        }
        
        return null;
    }

    public void updateReadyTableState(Connection con, long readyPk, String state, Logger log) throws SQLException {
        StringBuffer sql = new StringBuffer();

        sql
            .append("UPDATE ")
            .append(tv.READY_TABLE)
            .append(getRowLockingText())
            .append(" SET ")
            .append(tv.READY_TABLE.state)
            .append(" = ? WHERE ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" = ?");
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setString(1, state);
        ps.setLong(2, readyPk);
        ps.executeUpdate();
    }

   
    
    /**
     * The caller gets an open ResultSet and must close it and its statement.
     */
    public ResultSet getFlowChartActionsFromReadyTable(Connection con, String flowChartName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        
        sql
            .append("SELECT ")
            .append(tv.READY_TABLE.action)
            .append(" FROM ")
            .append(tv.READY_TABLE)
            .append(" WHERE ")
            .append(tv.READY_TABLE.flowChartName)
            .append(" = ?");
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setString(1, flowChartName);
        return ps.executeQuery();
    }
    
    public String getFlowChartNameByFlowContext(Connection con, long flowContextPk) throws SQLException {
        StringBuffer sql = new StringBuffer();
        
        sql
            .append("SELECT ")
            .append(tv.READY_TABLE.flowChartName)
            .append(" FROM ")
            .append(tv.READY_TABLE)
            .append(" WHERE ")
            .append(tv.READY_TABLE.flowContext)
            .append(" = ?")
            .append(getUpdateText());
            
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setLong(1, flowContextPk);
        ResultSet rs = ps.executeQuery();
        
        // Null is returned when no ready row belongs to the flow context.
        if (rs.next()) {
            return rs.getString(1);
        }
        
        return null;
    }
    

    public void doTimeout(Connection con) throws SQLException {
        StringBuffer sql = new StringBuffer();

        sql
            .append("SELECT ")
            .append(((Table) tv.READY_TABLE).pk.fqColumnName())
            .append(",")
            .append(tv.READY_TABLE.flowChartName.fqColumnName())
            .append(",")
            .append(tv.READY_TABLE.timeOut.fqColumnName())
            .append(",")
            .append(tv.ACTION_TABLE_FLOW_CHART.fqColumnName())
            .append(",")
            .append(tv.ACTION_TABLE_NAME.fqColumnName())
            .append(" FROM ")
            .append(tv.READY_TABLE)
            .append(",")
            .append(tv.ACTION_TABLE)
            .append(" WHERE ")
            .append(tv.READY_TABLE.timeOut.fqColumnName())
            .append(" <= ?")
            .append(" AND ")
            .append(tv.READY_TABLE.timeOut.fqColumnName())
            .append(" IS NOT NULL ")
            .append(" AND (")
            .append(tv.READY_TABLE.state.fqColumnName())
            .append(" = ?")
            .append(" OR ")
            .append(tv.READY_TABLE.state.fqColumnName())
            .append(" = ?")
            .append(") AND ")
            .append(tv.READY_TABLE.action.fqColumnName())
            .append(" = ")
            .append(tv.ACTION_TABLE_PK.fqColumnName())
            .append(" ORDER BY ")
            .append(((Table) tv.READY_TABLE).pk.fqColumnName());

        PreparedStatement ps = con.prepareStatement(sql.toString());

        // Rows qualify when their timeout is at or before this instant and they are in WAITING or
        // TRIGGERING; a null timeout never matches.
        ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        ps.setString(2, SubState.WAITING.toString());
        ps.setString(3, SubState.TRIGGERING.toString());

        ResultSet rs = ps.executeQuery();

        StringBuffer resetSql = new StringBuffer();
        resetSql
            .append("UPDATE ")
            .append(tv.READY_TABLE)
            .append(getRowLockingText())
            .append(" SET ")
            .append(tv.READY_TABLE.timeOut)
            .append(" = ? WHERE ")
            .append(((Table) tv.READY_TABLE).pk)
            .append(" = ? AND ")
            .append(tv.READY_TABLE.timeOut)
            .append(" = ?");

        // The reset clears the timeout only while it still equals the value just read, so a row
        // whose timeout was changed in the meantime keeps the new one.
        PreparedStatement resetTimeout = con.prepareStatement(resetSql.toString());

        while (rs.next()) {
            // Column 2 is the flow chart name, 4 the action's flow chart and 5 the action name,
            // which builds the timeout signal; the signal is raised before the timeout is cleared.
            signal.raiseSignal(con, getNextPk(), rs.getString(2), rs.getLong(4),
                ActionImpl.makeTimeoutSignal(rs.getString(5)));

            // The null is bound with the database's mapped type for TIMESTAMP rather than
            // Types.TIMESTAMP itself.
            resetTimeout.setNull(1, tv.READY_TABLE.dbInfo.getMappedSqlType(Types.TIMESTAMP));

            resetTimeout.setLong(2, rs.getLong(1));
            resetTimeout.setTimestamp(3, rs.getTimestamp(3));

            resetTimeout.executeUpdate();
            // The same statement is reused for every row, so parameters are cleared after each
            // update.
            resetTimeout.clearParameters();
        }
        ps.close();
    }
    
    public boolean isJoiningLate(Connection con, long readyPk, long flowPk) throws SQLException {
        return tv.JOINING_TABLE.hasJoinAlreadyFired(con, readyPk, flowPk);
    }
    
    public void updateForLateJoiningFlows(Connection con, long readyPk) throws SQLException {
        tv.JOINING_TABLE.setFiredToTrue(con, readyPk);
    }

    public List getArrivedActionNames(Connection con, long readyPk, long actionPk) throws SQLException {
        ArrayList list = new ArrayList();

        StringBuffer sql = new StringBuffer();
        
        // Returns the names of source actions with a flow into actionPk whose flow pk is not
        // recorded in the joining table for this ready row. The same name appears once per
        // matching action row.
        sql
            .append("SELECT ")
            .append(tv.ACTION_TABLE_NAME)
            .append(" FROM ")
            .append(tv.ACTION_TABLE)
            .append(" WHERE ")
            .append(((Table) tv.ACTION_TABLE).pk)
            .append(" IN (SELECT DISTINCT ")
            .append(tv.FLOW_TABLE_SOURCE_ACTION)
            .append(" FROM ")
            .append(tv.FLOW_TABLE)
            .append(" WHERE ").
            append(tv.FLOW_TABLE_TARGET_ACTION).
            append("=?")
            .append(" AND ")
            .append(tv.FLOW_TABLE_PK)
            .append(" NOT IN(SELECT ")
            .append(tv.JOINING_TABLE.flow)
            .append(" FROM ")
            .append(tv.JOINING_TABLE)
            .append(" WHERE ")
            .append(tv.JOINING_TABLE.ready)
            .append("=?))");

        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setLong(1, actionPk);
        ps.setLong(2, readyPk);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            list.add(rs.getString(1));
        }
        ps.close();

        return list;
    }

    public SortedSet getFlowContextDetails(Connection con, long period) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append(tv.READY_TABLE.flowChartName).append(",");
        sql.append(tv.ACTION_TABLE_NAME).append(", ");
        sql.append(tv.READY_TABLE.flowContext).append(",");
        sql.append(tv.READY_TABLE.effectivePriority).append(",");
        sql.append(tv.READY_TABLE.priority).append(",");
        sql.append(tv.READY_TABLE.seal).append(",");
        sql.append(tv.READY_TABLE.state).append(",");
        sql.append(tv.READY_TABLE.superState).append(",");
        sql.append(tv.READY_TABLE.executionTime);
        sql.append(" FROM ");
        sql.append(tv.READY_TABLE).append(",").append(tv.ACTION_TABLE);
        sql.append(" WHERE ");
        sql.append(tv.READY_TABLE.executionTime).append(" <= ?");
        sql.append(" AND ");
        sql.append(tv.READY_TABLE.action).append(" = ").append(((Table) tv.ACTION_TABLE).pk.fqColumnName());
        sql.append(" ORDER BY ").append(tv.READY_TABLE.executionTime).append(" ASC, ");
        sql.append(tv.READY_TABLE.flowChartName).append(" ASC, ");
        sql.append(tv.READY_TABLE.flowContext).append(" ASC");
        PreparedStatement ps = con.prepareStatement(sql.toString());

        // Execution times are compared as epoch milliseconds. With a period of 60000, rows due
        // within the next minute are included, as well as rows already overdue.
        ps.setLong(1, (System.currentTimeMillis() + period));

        ResultSet rs = ps.executeQuery();
        int count = 0;
        // The TreeSet orders entries by FlowContextDetailImpl's own ordering, and entries it
        // treats as equal collapse into one.
        SortedSet set = new TreeSet();
        // At most 200 rows are read. rs.next() runs before the count test, so the cursor moves
        // once past the 200th row before the loop stops.
        while (rs.next() && count < 200) {
            count++;
            set.add(
                new FlowContextDetailImpl(
                    rs.getString(tv.READY_TABLE.flowChartName.toString()),
                    rs.getString(tv.ACTION_TABLE_NAME.toString()),
                    rs.getLong(tv.READY_TABLE.flowContext.toString()),
                    rs.getInt(tv.READY_TABLE.effectivePriority.toString()),
                    rs.getInt(tv.READY_TABLE.priority.toString()),
                    rs.getString(tv.READY_TABLE.seal.toString()),
                    SubState.getInstance(rs.getString(tv.READY_TABLE.state.toString())),
                    SuperState.getInstance(rs.getString(tv.READY_TABLE.superState.toString())),
                    rs.getLong(tv.READY_TABLE.executionTime.toString())));
        }
        ps.close();
        return set;
    }

    public SortedSet getMessageInformation(Connection con) throws SQLException {
        Collection publishers = tv.PUBLISHER_TABLE.findAll(con);
        SortedSet set = new TreeSet();
        Iterator it = publishers.iterator();
        while (it.hasNext()) {
            PublisherImpl publisher = (PublisherImpl) it.next();
            // Runs one count query per publisher.
            long count = tv.MESSAGE_TABLE.sizeByPublisher(con, publisher.PK);
            MessageInformationImplPublisher info =
                new MessageInformationImplPublisher(publisher.getName(), count);
            set.add(info);
        }
        return set;
    }

    /*
     * Gets all user names from this set of roles/users
     * For usernames, If there is no user with the given 
     * name does not exist the the username is not added
     * for roles all the usernames part of this role are added.
     */
    public Set getAllParticipantUserNames(List participants, Connection con) throws SQLException, EngineException {
        // Uses the group name from CommandUtil for this master.
        String groupName = CommandUtil.getGroupName(master);
        return getAllParticipantUserNames(participants, con, groupName);
    }
    public User getUserWithNoPermissionsCheck(Connection con, String username, Logger logger) throws SQLException, EngineException  {
    	User user = master.getStore().tv.USER_TABLE.getUser(master, con, username, logger);
        // Never returns null: an unknown user name raises EngineException.
        if(user != null)
        	return user;
        else {
        	throw new EngineException(ErrorMessages.makeUserDoesNotExist(username));
        }
    }
    
    public Set getAllParticipantUserNames(List participants, Connection con, String groupName) throws SQLException, EngineException {
        Set allParticipantUserNames = new HashSet();
        // A participant that is a user is added by name, and whatever getUserNames returns for it
        // is added too; the HashSet keeps each name once.
        for (Iterator allParticipants = participants.iterator(); allParticipants.hasNext();) {
            String participant = (String) allParticipants.next();
            
            if(master.getRoleMembershipAdapter().isUser(participant)) {	
            	allParticipantUserNames.add(participant);
            }
            allParticipantUserNames.addAll(master.getRoleMembershipAdapter().getUserNames(participant, groupName));
        }
        return allParticipantUserNames;
    }
    public boolean isBusinessProcessTriggerWaitForAll(Connection con, long bptPk) throws SQLException {
    	return tv.BPT_TABLE.isWaitForAll(con, bptPk);
    }
    
    /*
     * Gets the number of unique participants for this business process trigger
     */
    public int getParticipantsCount(Connection con, long bptPk) throws SQLException, EngineException {
        StringBuffer sql  = new StringBuffer();
        sql.append("SELECT ").append(tv.BPT_CONFIRM_TABLE.participant).append(" FROM ").append(tv.BPT_CONFIRM_TABLE).append(" WHERE ");
        sql.append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable.fqColumnName()).append("=? AND ");
        sql.append(tv.BPT_CONFIRM_TABLE.confirmationType.fqColumnName()).append("=?");
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setLong(1, bptPk);
        // Only APPROVER_ROLE confirmations are counted as participants here.
        ps.setString(2, "APPROVER_ROLE");
        
        ResultSet rs = ps.executeQuery();
        List participants = new ArrayList();
        while(rs.next()) {
        	participants.add(rs.getString(1));
        } 
        // expand approver roles
        return (getAllParticipantUserNames(participants, con)).size();
    }
    /**
     * The bindings must follow the placeholder order: the trigger pk, the participant list, the
     * confirmation type, then the participant list again for the claimer test.
     */
    public boolean isLoggedinUserInParticipants(Connection con, long bptPk, Set participants) throws SQLException {
        InClause inClause = new InClause(participants);
        boolean b = false;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT COUNT(*) FROM ").append(tv.BPT_CONFIRM_TABLE).append(", ").append(tv.BPT_TABLE);
        sql.append(" WHERE ");
        sql.append("(").append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable.fqColumnName()).append("=? AND ");
        sql.append(tv.BPT_CONFIRM_TABLE.participant.fqColumnName()).append(inClause.createInClause()).append(" AND ");
        sql.append(tv.BPT_CONFIRM_TABLE.confirmationType.fqColumnName()).append("=?)");
        sql.append(" OR ").append("(").append(tv.BPT_TABLE.claimer.fqColumnName()).append(inClause.createInClause()).append(")");
                
        PreparedStatement ps = con.prepareStatement(sql.toString());
        int index = 1;
        ps.setLong(index++, bptPk);
        index = inClause.setInParameters(ps, index);
        ps.setString(index++, "APPROVER_ROLE");
        index = inClause.setInParameters(ps, index);
        ResultSet rs = ps.executeQuery();
        
        // COUNT(*) always yields one row, so the count itself decides
        if (rs.next()) {
            b = rs.getInt(1) > 0;
        } 
        
        rs.close();
        return b;
    }
    
    public boolean isSupervisor(Connection con, String supervisorName) throws SQLException {
    	// Looks the name up as a user, with no group.
    	return isSupervisor(con, supervisorName, null, false);
    }
    
    public boolean isSupervisor(Connection con, String supervisorName, String groupname, boolean isRole) throws SQLException {
    	Long superPk = null;
        if(isRole) {
    		superPk = tv.ROLE_TABLE.getRolePk(con, master, supervisorName, groupname);
    	}
    	else
    		superPk = tv.USER_TABLE.getUserPk(con, supervisorName);

    	// A missing pk or a pk of 0 is taken as no such user or role, and false is returned
    	// without querying.
    	if (superPk != null && superPk.longValue() != 0) {

	    	UserSupervisorTable table = tv.USER_SUPERVISOR_TABLE;
	    	StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM " + table + 
	    										" WHERE " + table.type + " = ?" + 
												" AND " + table.superFk + " = ?");
			PreparedStatement ps = 
			con.prepareStatement(sql.toString());
			// The type column holds whether superFk refers to a role (true) or a user (false).
			ps.setBoolean(1, isRole);
			ps.setLong(2, superPk.longValue());
	    	ResultSet rs = ps.executeQuery();
	    	if (rs.next()) {
	    		return rs.getInt(1) > 0;
	    	} else {
	    		return false;
	    	}
    	} else {
    		return false;
    	}
    }
}
