package prisato.store.sql;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowContext;
import flux.SubState;
import flux.SuperState;
import flux.logging.Logger;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.agent.AgentAdministratorImpl;
import prisato.core.Assigned;
import prisato.dev.FlowChartDev;
import prisato.net.NetworkPublisher;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class SqlStore {

    protected Master master;
    private SqlFlowChartRetriever sqlFlowChartRetriever;
    protected SqlFlowChartDeleter sqlFlowChartDeleter;
    private SqlFlowChartInserter sqlFlowChartInserter;
    private ThreadedPkGen pkGen;
    private SignalHandlerThread signalHandler;
    private final DatabaseInfo dbInfo;
    protected final TableValidator tv;
    private StoreAdapter storeAdapter;

    /**
     * Determines whether exactly one ready entry refers to an action whose
     * name begins with the given error action preface.
     * @param errorActionPreface is the prefix of the error action names
     * @param flowChartPk is the primary key of the flow chart
     * @return boolean - true if the count is one or could not be read,
     * false otherwise
     * @throws SQLException if some problem occurs with data access
     */
    public boolean isLastErrorEntryInReady(Connection con,
        String errorActionPreface,
        long flowChartPk)
        throws SQLException {
        // TODO: THIS METHOD POLLS THE ACTION TABLE, INSTEAD OF JUST STORING THE TYPE
        // IN THE READY TABLE

        PreparedStatement ps = con.prepareStatement("SELECT COUNT(" + ((Table) tv.READY_TABLE).pk.fqColumnName() + ") FROM " + tv.READY_TABLE + "," + tv.ACTION_TABLE +
            " WHERE " + tv.ACTION_TABLE_NAME.fqColumnName() + " LIKE ?" +
            " AND " + tv.ACTION_TABLE_PK.fqColumnName() + "=" + tv.READY_TABLE.action.fqColumnName() + getReadOnlyText());
        // The '%' is appended here, so any '%' or '_' inside the preface also acts as a LIKE
        // wildcard. The count covers every ready entry joined to an action with a matching name.
        ps.setString(1,
            errorActionPreface + "%");
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs.getInt(1) == 1;
        }
        // With no row to read, the answer is true, the same as a count of exactly one.
        return true;
    }

    /**
     * Removes the error handler line from the ready table
     * @param flowChartPk is the primary key from the flow chart table
     * @param readyPk is the ready primary key to remove
     * @param seal is the seal of the flow chart inside which this is occurring
     * @param flowContextPk is needed for deleting the context associated with this ready instance
     * @throws SQLException if some problem occurs with data access
     * @throws EngineException if the deleter fails
     */
    public void removeErrorHandler(Connection con, long flowChartPk, long readyPk, long seal,
        long flowContextPk, Logger log)
        throws SQLException, EngineException {
        // The deleter only queues its statements in the script. Nothing reaches the database until
        // the script is executed on the same connection below.
        DatabaseScript script = new DatabaseScript();
        sqlFlowChartDeleter.removeErrorHandler(con, script, flowChartPk, readyPk, seal, flowContextPk, log);
        script.execute(con);
    }

    /**
     * Adds an action entry to the ready table
     * @param flowChart is the flow chart that owns the action
     * @param flowContextPk is the context to be associated
     * @param actionPk is the action key to put into the table
     * @param superState is the superstate of the new entry
     * @param state is the substate of the new entry
     * @param resumeActionPk is the action to resume at. May be null.
     * @param resumeFlowContext is the context to resume with. May be null.
     * @return the primary key of the new ready entry
     */
    public long addActionToReadyTable(Connection con,
        FlowChart flowChart,
        long flowContextPk,
        FlowContext flowContext,
        long actionPk,
        String superState,
        String state,
        Number resumeActionPk,
        FlowContext resumeFlowContext,
        boolean source,
        Logger log)
        throws SQLException, EngineException {

        DatabaseScript script = new DatabaseScript();
        String flowChartName = ((FlowChartImpl) flowChart).getNameWithGroup();

        // The inserter chooses the key and queues the insert. The returned key refers to a row
        // that exists only after the script runs.
        long pk = sqlFlowChartInserter.addActionToReadyTable(con, script, flowChart, flowChartName, flowContextPk, actionPk, superState, state, resumeActionPk, resumeFlowContext, new Date(), null,
            findPriorityHelper(flowChart, flowChartName), getSource(flowChart), log);

        // This must run before the key is returned, or callers could look up a ready entry that
        // was never written.
        script.execute(con);
        return pk;
    }

    /**
     * Adds an entry to the joining table
     */
    public void addFlowToJoiningTable(Connection con, long flowChartPk, long readyPk, long inFlowPk, long queueNum, Logger log)
        throws SQLException {
        // The joining row gets a fresh key from the generator on every call, so adding the same
        // flow twice creates two rows.
        tv.JOINING_TABLE.insert(con, getNextPk(), readyPk, inFlowPk, queueNum);
    }

    /**
     * Removes the flow context with this key
     * @param con is the connection associated with this transaction
     * @param flowContextPk is the key to the context
     * @param log is a reference to the logger
     */
    public void removeFlowContext(Connection con, long flowContextPk, Logger log)
        throws SQLException {
        DatabaseScript script = new DatabaseScript();
        sqlFlowChartDeleter.removeFlowContextVariable(con, script, flowContextPk, log);
        script.execute(con);
    }

    /**
     * Removes the flow context variables with this key.
     * @param con is the connection associated with this transaction
     * @param flowContextPk is the key to the context
     * @param log is a reference to the logger
     */
    public void removeFlowContextVariables(Connection con, long flowContextPk, Logger log)
        throws SQLException {
        DatabaseScript script = new DatabaseScript();
        sqlFlowChartDeleter.removeSingleFlowContextVariable(con, script, flowContextPk, log);
        script.execute(con);
    }

    /**
     * Determines whether this flow chart isn't in the flow chart table any longer,
     * which indicates that it has been deleted. The row is selected with locking.
     */
    public boolean isFlowChartDeleted(Connection con, long flowChartPk, Logger log)
        throws SQLException {
        // The locking and update texts make the select hold the flow chart row where the database
        // supports it. Callers can then rely on the row staying present for the rest of the
        // transaction.
        PreparedStatement ps = con.prepareStatement("SELECT " + tv.FLOW_CHART_TABLE_PK + " FROM " + tv.FLOW_CHART_TABLE + getLockingText() +
            " WHERE " + tv.FLOW_CHART_TABLE_PK + " = ?" + getUpdateText());
        ps.setLong(1, flowChartPk);
        ResultSet rs = ps.executeQuery();
        // The default is "deleted", so a missing row yields true.
        boolean returnValue = true;
        if (rs.next()) {
            returnValue = false;
        }

        ps.close();
        return returnValue;
    }

    /**
     * Determines whether the ready entry with the given key and seal is marked
     * as interrupted.
     */
    public boolean isFlowChartInterrupted(Connection con, long flowChartPk, long readyPk, long seal, Logger log)
        throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT " + tv.READY_TABLE.interrupted.fqColumnName() + " FROM " + tv.READY_TABLE + " WHERE " + ((Table) tv.READY_TABLE).pk.fqColumnName() + " = ? AND " + tv.READY_TABLE.seal.fqColumnName() + " = ?" + getUpdateText());
        ps.setLong(1, readyPk);
        ps.setLong(2, seal);

        ResultSet rs = ps.executeQuery();
        // A ready entry that is missing, or whose seal no longer matches, counts as not
        // interrupted.
        boolean returnValue = false;
        if (rs.next()) {
            returnValue = rs.getBoolean(1);
        }

        ps.close();
        return returnValue;
    }

    /**
     * Determines whether the stored seal of this flow chart differs from the
     * seal of the given flow chart, or the flow chart is no longer stored.
     */
    public boolean isFlowChartModified(Connection con, long flowChartPk, FlowChart contextFlowChart, Logger log)
        throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT " + tv.FLOW_CHART_TABLE_SEAL + " FROM " + tv.FLOW_CHART_TABLE + " WHERE " + tv.FLOW_CHART_TABLE_PK + " = ?" + getReadOnlyText());
        ps.setLong(1, flowChartPk);
        ResultSet rs = ps.executeQuery();
        // False only when the row exists and its seal equals the in-memory seal. A deleted flow
        // chart counts as modified.
        if (rs.next() && ((FlowChartDev) contextFlowChart).getSeal() == rs.getLong(1)) {
            ps.close();
            return false;
        }
        ps.close();
        return true;
    }

    /**
     * Returns a suffix for statements that lock matching rows.
     * @return the suffix, empty by default
     */
    protected String forUpdateSuffix() {
        // Subclasses for databases that lock rows with a trailing clause return that clause here.
        return "";
    }

    /**
     * Moves a PAUSED entry in the ready table to the next action, clearing its
     * seal and instance.
     * <p>
     * @param con is the connection instance
     * @param nextActionPk is the action key to set
     * @param assigned provides the ready key, seal and expedite flag
     * @param log is the process log
     * @return boolean true if exactly one row was updated
     * @throws SQLException if some problem occurs with data access
     */
    public boolean isPaused(Connection con, long nextActionPk, Assigned assigned, Logger log)
        throws SQLException {

        // The WHERE clause on key, seal and PAUSED state makes this a compare-and-set. If another
        // party has changed the seal or state first, no row matches and the move does not happen.
        PreparedStatement ps = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.action + " = ?, " + tv.READY_TABLE.seal + " = ?, " + tv.READY_TABLE.expedited + " = ?, " + tv.READY_TABLE.instance + " = ? WHERE " + ((Table) tv.READY_TABLE).pk + " = ? AND " + tv.READY_TABLE.seal + " = ? AND " + tv.READY_TABLE.state + " = ?");
        ps.setLong(1, nextActionPk);
        // Seal and instance are cleared to NULL using the database's mapping of BIGINT, since the
        // SQL type passed to setNull differs between drivers.
        ps.setNull(2, dbInfo.getMappedSqlType(Types.BIGINT));
        ps.setBoolean(3, assigned.isExpedite());
        ps.setNull(4, dbInfo.getMappedSqlType(Types.BIGINT));
        ps.setLong(5, assigned.getReadyPk());
        ps.setLong(6, assigned.getSeal());
        ps.setString(7, SubState.PAUSED.toString());
        // Zero rows means the entry was not paused under this seal. More than one is also reported
        // as false.
        return (ps.executeUpdate() == 1);
    }

    /**
     * Gets the flow context with this key from the store adapter
     * @return the flow context object
     */
    public FlowContextImpl makeFlowContextImpl(long flowContextPk, Master master, Connection con, FlowChartImpl fc, Logger log)
        throws SQLException {
        return storeAdapter.getFlowContext(con, flowContextPk, fc, log);
    }

    /**
     * Gets the primary key from the pkgen
     * 
     * @return long is the next pk in the database
     * @throws SQLException if some problem occurs with data access
     */
    public long getNextPk()
        throws SQLException {
        return pkGen.getNextPk();
    }

    /**
     * Gets the next always increasing pk from the pkgen
     * 
     * @return long is the next pk
     * @throws SQLException if some problem occurs with data access
     */
    public long getAlwaysIncreasingPk()
        throws SQLException {
        return pkGen.getAlwaysIncreasingPk();
    }

    /**
     * Find the ready pk which corresponds to this join
     */
    public Number getReadyPkFromJoining(Connection con, long flowChartPk, long flowPk)
        throws SQLException {
        return tv.JOINING_TABLE.getReadyPkForThisJoin(con, flowChartPk, flowPk);
    }

    /**
     * Seals the joining rows for this flow
     */
    public int updateJoiningTableReadyPk(Connection con, long flowPk, Logger log)
        throws SQLException {
        return tv.JOINING_TABLE.sealFlowRowsForFlow(con, flowPk);
    }

    /**
     * Get the joins to this Job
     */
    public int getJoinCount(Connection con, long flowChartPk, long readyPk)
        throws SQLException {
        return tv.JOINING_TABLE.getCount(con, flowChartPk, readyPk);
    }

    /**
     * Signal the primary key generator thread to interrupt
     */
    public void disposePkGenerator() {
        // The generator runs on its own thread, so disposal only interrupts it and does not wait
        // for it to end.
        pkGen.interrupt();
    }

    /**
     * Signal the signal handler thread to interrupt
     */
    public void disposeSignalHandler() {
        signalHandler.interrupt();
    }

    public void disposeStoreAdapter() {
        storeAdapter.dispose();
    }

    /**
     * Gets the names of the users subordinate to the given user or role.
     * @param con is the connection instance
     * @param userOrRolename is the name of the user or role
     * @param groupname is the group for which this lookup is occurring
     * @return Set consisting of the subordinate user names
     * @throws SQLException if some problem occurs with data access
     * @throws EngineException if the user or role given was not found
     */
    public Set getSubordinateUsernames(Connection con, String userOrRolename, String groupname)
        throws EngineException, SQLException {
        return getSubordinateUsernames(con, userOrRolename, null, groupname);
    }

    /**
     * Gets the names of the users subordinate to the given user or role,
     * optionally limited to subordinates with the given role. The name is
     * looked up as a user first and then as a role.
     * @param con is the connection instance
     * @param userOrRolename is the name of the user or role
     * @param filteredRoleName is the role which the subordinate should possess, or null
     * @param groupname is the group for which this lookup is occurring
     * @return Set consisting of the subordinate user names
     * @throws SQLException if some problem occurs with data access
     * @throws EngineException if the user, role or filtered role given was not found
     */
    public Set getSubordinateUsernames(Connection con, String userOrRolename, String filteredRoleName, String groupname)
        throws EngineException, SQLException {
        Set retVal = new HashSet();
        Long rolePk = null;
        boolean isRole = false;
        // The name is tried as a user first. A name that exists as both a user and a role is
        // therefore always resolved as the user.
        Long superFk = tv.USER_TABLE.getUserPk(con, userOrRolename);
        if (superFk == null) {
            isRole = true;
            superFk = tv.ROLE_TABLE.getRolePk(con, master, userOrRolename, groupname);
        }
        if (superFk == null) {
            throw new EngineException(ErrorMessages.makeUserOrRoleDoesNotExist(userOrRolename));
        }

        // A null filter means every subordinate is returned regardless of role. A non-null filter
        // must name an existing role in the group.
        if (filteredRoleName != null) {
            rolePk = tv.ROLE_TABLE.getRolePk(con, master, filteredRoleName, groupname);
            if (rolePk == null) {
                throw new EngineException(ErrorMessages.makeRoleDoesNotExist(filteredRoleName));
            }
        }
        Iterator it = tv.USER_SUPERVISOR_TABLE.getSubordinateUserPks(con, superFk, isRole, rolePk).iterator();
        while (it.hasNext()) {
            String subordinateName = tv.USER_TABLE.getUserNameByPk(con, (Long) it.next());
            // Names are gathered in a set, so duplicates collapse. No subordinates yields an empty
            // set, not an exception.
            retVal.add(subordinateName);
        }

        return retVal;
    }

    /**
     * Sets the expedite boolean to true for the given action, if it is in
     * the waiting, triggering or paused state
     * @param con is the connection instance
     * @param flowChartName is the flow chart name
     * @param actionId is the action to be expedited
     * @throws SQLException if some problem occurs with data access
     */
    public void expediteForConfirm(Connection con, String flowChartName, long actionId)
        throws SQLException {
        // TRIGGERING rows are reset to WAITING so they run again at the new execution time.
        // WAITING rows keep their state.
        PreparedStatement ps = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.expedited + " = ?, " + tv.READY_TABLE.executionTime + " = ?, " + tv.READY_TABLE.state + "= ? WHERE " + tv.READY_TABLE.action + "= ? AND " + "(" + tv.READY_TABLE.state + " = ? OR " + tv.READY_TABLE.state + " = ?)");
        ps.setBoolean(1, true);
        ps.setLong(2, System.currentTimeMillis());
        ps.setString(3, SubState.WAITING.toString());
        ps.setLong(4, actionId);
        ps.setString(5, SubState.WAITING.toString());
        ps.setString(6, SubState.TRIGGERING.toString());
        ps.executeUpdate();

        // Need to expedite paused steps also
        PreparedStatement expeditePaused = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.expedited + " = ?, " + tv.READY_TABLE.executionTime + " = ? WHERE " + tv.READY_TABLE.state + " = ? AND " + tv.READY_TABLE.action + " = ? ");
        expeditePaused.setBoolean(1, true);
        expeditePaused.setLong(2, System.currentTimeMillis());
        expeditePaused.setString(3, SubState.PAUSED.toString());
        expeditePaused.setLong(4, actionId);
        expeditePaused.executeUpdate();

    }

    /**
     * Sets the expedite boolean to true for the given process, if it is in a
     * waiting state
     * @param con is the connection instance
     * @param namespace is the namespace of the flow chart to expedite, or the directory
     * of flow charts
     * @param log for writing messages about events in the process
     * @return long is the number of affected rows
     * @throws SQLException if some problem occurs with data access
     */
    public long expedite(Connection con, String namespace, Logger log)
        throws SQLException {
        long rows_affected = 0;
        // A directory namespace becomes a prefix pattern. For example, "/a/" becomes "/a/%" and
        // matches every flow chart under it.
        if (isDirectory(namespace)) {
            namespace = namespace + "%";
            Iterator rs = retrieveFlowChartNamesFromNamespace(con, namespace).iterator();
            while (rs.hasNext()) {
                String name = (String) rs.next();
                // Sub flow charts are skipped here because expediting their top-level flow chart
                // already reaches them. Expediting them again would double-count rows.
                if (isSubFlowChart(name)) {
                    // already expedited in top level of flow chart
                    continue;
                }
                rows_affected += expediteFlowChartNormally(con, name);
            }
            return rows_affected;
        }
        return expediteFlowChartNormally(con, namespace);
    }

    private final long expediteFlowChartNormally(Connection con, String namespace)
        throws SQLException {
        boolean wereSubFlowChartsExpedited = false;
        // alter the seal to block others
        updateFlowChartSealToBlockOthers(con, namespace);

        // Only top-level flow charts recurse. Sub flow charts never do, which keeps the recursion
        // one level deep.
        if (!isSubFlowChart(namespace)) {
            wereSubFlowChartsExpedited = expediteAllSubFlowCharts(con, namespace);
        }

        PreparedStatement ps = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.expedited + " = ?, " + tv.READY_TABLE.executionTime + " = ?, " + tv.READY_TABLE.state + "= ? WHERE " + "(" + tv.READY_TABLE.state + " = ? OR " + tv.READY_TABLE.state + " = ?)" + " AND " + tv.READY_TABLE.flowChartName + " LIKE ?");
        ps.setBoolean(1, true);
        ps.setLong(2, System.currentTimeMillis());
        ps.setString(3, SubState.WAITING.toString());
        ps.setString(4, SubState.WAITING.toString());
        ps.setString(5, SubState.TRIGGERING.toString());
        // The name is matched with LIKE, so a plain name matches exactly, but any '%' or '_' in it
        // acts as a wildcard.
        ps.setString(6, namespace);
        int result = ps.executeUpdate();

        // Also need to expedite paused steps
        PreparedStatement expeditePaused = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.expedited + " = ?, " + tv.READY_TABLE.executionTime + " = ? WHERE " + tv.READY_TABLE.state + " = ? AND " + tv.READY_TABLE.flowChartName + " LIKE ?");
        expeditePaused.setBoolean(1, true);
        expeditePaused.setLong(2, System.currentTimeMillis());
        expeditePaused.setString(3, SubState.PAUSED.toString());
        expeditePaused.setString(4, namespace);
        result += expeditePaused.executeUpdate();

        // When only sub flow charts had rows, the result is forced to 1. This way the caller still
        // sees that something was expedited rather than zero.
        if (result == 0 && wereSubFlowChartsExpedited) {
            result = 1;
        }
        return result;
    }

    /**
     * Expedites all of the sub flow charts in the ready table underneath the
     * top level
     */
    private final boolean expediteAllSubFlowCharts(Connection con, String namespace)
        throws SQLException {
        long num_expedited = 0;
        Iterator sub_flow_iterator = retrieveAllSubFlowChartNamesInNamespaceFromReadyTable(con, namespace).iterator();
        while (sub_flow_iterator.hasNext()) {
            String sub_flow_name = (String) sub_flow_iterator.next();
            num_expedited += expediteFlowChartNormally(con, sub_flow_name);
        }
        // True when at least one sub flow chart row, in any state, was expedited.
        if (num_expedited > 0) {
            return true;
        }
        return false;
    }

    /**
     * Interrupts all flowCharts in the namespace given
     * @param con is the connection instance
     * @param namespace is the namespace affected
     * @param log for writing messages about events in the process
     * @param net publishes the interrupt messages
     * @return long is the number of interrupted flow charts
     * @throws SQLException if some problem occurs with data access
     */
    public long interrupt(Connection con, String namespace, Logger log, NetworkPublisher net)
        throws SQLException, EngineException {
        // As in expedite, a directory namespace becomes a prefix pattern.
        if (isDirectory(namespace)) {
            namespace = namespace + "%";
        }
        // alter the seal to block others
        updateFlowChartSealToBlockOthers(con, namespace);

        PreparedStatement select = con.prepareStatement("SELECT " + tv.FLOW_CHART_TABLE_PK + "," + tv.FLOW_CHART_TABLE_NAME + " FROM " + tv.FLOW_CHART_TABLE + " WHERE " + tv.FLOW_CHART_TABLE_NAME + " LIKE ?");
        select.setString(1, namespace);
        ResultSet rs = select.executeQuery();
        // Every entry not in WAITING is flagged. Waiting entries are left alone.
        PreparedStatement ps = con.prepareStatement("UPDATE " + tv.READY_TABLE + getRowLockingText() + " SET " + tv.READY_TABLE.interrupted + " = ? WHERE " + tv.READY_TABLE.state + " <> ? AND " + tv.READY_TABLE.flowChartName + " = ?");
        long count = 0;
        Set flowChartsToBeInterrupted = new HashSet();
        while (rs.next()) {
            ps.setBoolean(1, true);
            ps.setString(2, SubState.WAITING.toString());
            String flowChartName = rs.getString(2);
            // Every matching name is kept, even when no entry was flagged. Their agents are still
            // interrupted below.
            flowChartsToBeInterrupted.add(flowChartName);
            ps.setString(3, flowChartName);
            // The count goes up once per flow chart with at least one flagged entry, not once per
            // row.
            if (ps.executeUpdate() > 0) {
                long pk = rs.getLong(1);
                // first attempt to interrupt the flow chart locally
                try {
                    master.getEngine().interruptLocally(pk);
                } catch (EngineException e) {
                }
                // but also, whether it took place here or not, send an interrupt
                // message to the other cogs in case it is running in one of them
                net.publishInterruptMessage(pk);
                count++;
            }
        }

        ps.close();
        Set readyPks = new HashSet();
        Iterator iterator = flowChartsToBeInterrupted.iterator();
        while (iterator.hasNext()) {
            String flowChartName = (String) iterator.next();
            Long readyPk = tv.READY_TABLE.getPk(con, flowChartName);
            // The ready key found per flow chart name is gathered here. Duplicate keys collapse in
            // the set.
            readyPks.add(readyPk);
        }

        // then interrupt the agents working on these ready entries
        AgentAdministratorImpl agentAdmin = (AgentAdministratorImpl) master.getEngine().getAgentAdministratorInternally();
        // Agent interruption is skipped when no agent administrator is available.
        if (agentAdmin != null) {
            agentAdmin.interrupt(readyPks);
        }
        return count;
    }

    /**
     * Builds a clause that matches any of the given states, with one
     * placeholder per state.
     * @param stateList the states to match
     * @return the clause text
     */
    protected String buildStates(List stateList) {
        // The clause always starts with " AND ". For two states it reads " AND (state = ? OR state
        // = ?) AND ". An empty list leaves just " AND ". Callers must bind one parameter per
        // state, in list order, and follow the clause with another condition.
        StringBuffer sb = new StringBuffer();
        sb.append(" AND ");
        if (stateList.size() > 0) {
            sb.append("(");
            Iterator it = stateList.iterator();
            while (it.hasNext()) {
                it.next();
                sb.append(tv.READY_TABLE.state.fqColumnName());
                sb.append(" = ?");
                if (it.hasNext()) sb.append(" OR ");
            }
            sb.append(") AND ");
        }
        return sb.toString();
    }

    /**
     * Gets the size of the queue of processes.
     * @param con is the connection instance
     * @param namespace is the namespace under which the search is limited
     * @param log for writing messages about events in the process
     * @return long is the number of instances matching the pattern
     * @throws SQLException if some problem occurs with data access
     */
    public long size(Connection con, String namespace, Logger log)
        throws SQLException {

        // Every ready row of a matching flow chart is counted, whatever its state.
        PreparedStatement ps = con.prepareStatement("SELECT COUNT(" + tv.READY_TABLE.flowChartName + ") FROM " + tv.READY_TABLE + " WHERE " + tv.READY_TABLE.flowChartName + " LIKE ?" + getReadOnlyText());
        if (isDirectory(namespace)) {
            namespace += "%";
        }
        ps.setString(1, namespace);

        ResultSet rs = ps.executeQuery();
        long returnValue = 0;
        if (rs.next()) {
            returnValue = rs.getLong(1);
        }

        ps.close();
        return returnValue;
    }

    /**
     * Gets the size of the queue of processes which have a given state. Useful if you
     * want to know what is in the wait state, for example.
     * 
     * @param superState Superstate in which this process is located.
     * @param subState State which the process must be in in order to be counted.
     * @return long is the number of matching processes in the ready table
     * @throws SQLException if some problem occurs with data access
     */
    public long sizeByState(Connection conn, String namespace, SuperState superState, SubState subState, Logger log)
        throws EngineException, SQLException {
        long returnValue = 0L;
        // Matching rows are counted one by one as the result set is walked, so the cost grows with
        // the number of rows.
        ResultSet rs = executeByStateWithNameSpace(conn, namespace, superState, subState);
        while (rs.next()) {
            returnValue++;
        }
        return returnValue;
    }

    /**
     * Gets a flow chart by its name and optionally seals the table where the flow chart is being taken from
     * 
     * @param con is the connection instance
     * @param namespace is the flow chart name
     * @param isSeal boolean is whether or not to lock the table for UPDATE
     * @param isLoadVariables The flow chart loads their variables upon being retrieved
     * @param log for writing messages about events in the process
     * @return a FlowChart that is associated with this name
     * @throws SQLException if some problem occurs with data access
     */
    public FlowChart getOneFlowChart(Connection con, String namespace, boolean isSeal, boolean isLoadVariables, Logger log)
        throws SQLException {
        // A null key makes the retriever look the flow chart up by name. The overload below passes
        // a key and a null name instead.
        FlowChart fc = sqlFlowChartRetriever.retrieve(con, null, namespace, isSeal, isLoadVariables, log);
        // The listener classpath is set on every retrieval, so flow charts returned from here
        // always have it applied.
        setFlowChartListenerClasspath(fc);
        return fc;
    }

    /**
     * Gets a flow chart by its primary key and optionally seals the table where the flow chart is being taken from
     * 
     * @param con is the connection instance
     * @param flowChartPk long is the flow chart pk to be sought
     * @param isSeal boolean is whether or not to lock the table for UPDATE
     * @param isLoadVariables The flow chart loads their variables upon being retrieved
     * @param log for writing messages about events in the process
     * @return a FlowChart that is associated with this key
     * @throws SQLException if some problem occurs with data access
     */
    public FlowChart getOneFlowChart(Connection con, long flowChartPk, boolean isSeal, boolean isLoadVariables, Logger log)
        throws SQLException {
        FlowChart fc = sqlFlowChartRetriever.retrieve(con, new Long(flowChartPk), null, isSeal, isLoadVariables, log);
        setFlowChartListenerClasspath(fc);
        return fc;
    }

    /**
     * Finds the checkpoint associated with the given owner
     * 
     * @param con is the connection instance
     * @param obj to which the checkpoint is attached
     * @param ownerPk is the primary key of the owner
     */
    public void getCheckpt(Connection con, Object obj, long ownerPk)
        throws SQLException {
        sqlFlowChartRetriever.findCheckpt(con, obj, ownerPk);
    }

    /**
     * Caches flow chart
     * 
     * @param con is the connection instance
     * @param fc is a parsed FlowChart
     * @param log for writing messages about events in the process
     * @throws SQLException if some problem occurs with data access
     */
    public void setFlowChartToCache(Connection con, FlowChart fc, Logger log)
        throws SQLException {
        storeAdapter.putFlowChart(con, fc, log);
    }

    /**
     * Gets a flow chart from the flow chart cache.
     * 
     * @param con is the connection instance
     * @param flowChartName is the name of this flow chart
     * @param log for writing messages about events in the process
     * @return a FlowChart that is associated with this name
     * @throws SQLException if some problem occurs with data access
     */
    public FlowChart getFlowChart(Connection con, String flowChartName, Logger log)
        throws SQLException {
        return storeAdapter.getFlowChart(con, flowChartName, log);
    }

    /**
     * Gets a flow chart from the flow chart cache using the namespace from an assigned.
     * @param con Connection
     * @param assigned Assigned
     * @param log Logger
     * @throws SQLException
     * @return Cached FlowChart
     */
    public FlowChart getFlowChartToExamine(Connection con, Assigned assigned, Logger log)
        throws SQLException {
        return storeAdapter.getFlowChartToExamine(con, assigned, log);
    }

}
