/*
 * Deletes a flow chart's stored rows from the SQL tables: ready entries, error results, actions,
 * flows, flow contexts, variables, checkpoints, signals, runtime data maps, and rows in the BP and
 * BP owner tables. The lookups that decide which primary keys to remove run at once as prepared
 * queries on the given Connection, and most deletions and updates are added to a DatabaseScript as
 * Statement objects. A typical pass gathers a chart's action pks, then the flow pks whose source
 * action is among them, and deletes rows that depend on them before the actions themselves. Sub
 * flow chart actions lead back into removeFlowChart while actions are deleted. The entry points
 * removeFlowChart, removeFlowChartInOneTransaction and removeErrorHandler call
 * master.assertNotLocked before anything else.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.core.superstate.ErrorSuperState;
import prisato.logging.messages.ClientMessages;
import prisato.store.sql.persist.VariableDeleter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each instance builds its own CheckpointStore and VariableDeleter over the same SqlStore it was
 * given.
 */
public class SqlFlowChartDeleter
{
    public CheckpointStore getCpStore()
    {
        return cpStore;
    }

    public VariableDeleter getVd()
    {
        return vd;
    }

    /**
     * Same as the six-argument overload with removeFlowContext set to true.
     */
    public long removeFlowChart(Connection con, DatabaseScript script, long flowChartPk, Logger log,
            String flowChartName) throws SQLException, EngineException
    {
        return removeFlowChart(con, script, flowChartPk, log, flowChartName, true);
    }

    /**
     * Returns the number of flow chart rows deleted. This path deletes the chart row, its ready
     * entries, its BP and BP owner rows and its store adapter node. Variables owned by its flow
     * contexts are not deleted: updateFlowContextEntries moves them onto the flow chart pk, and
     * then the context rows are dropped.
     */
    public long removeFlowChart(Connection con, DatabaseScript script, long flowChartPk, Logger log,
            String flowChartName, boolean removeFlowContext) throws SQLException, EngineException
    {
        master.assertNotLocked();
        // This runs before the zero-count check, so ready rows and their error result are cleared
        // even when no flow chart row matches the pk.
        removeFromReadyTable(con, script, flowChartName);
        long count = deleteFromFlowChartTable(con, flowChartPk);
        // On a zero count the method stops here, so contexts, BP rows and the adapter node stay
        // untouched.
        if(count == 0L)
            return 0L;
        if(removeFlowContext)
        {
            List contextPks = getFlowContextPks(con, flowChartName);
            if(!contextPks.isEmpty())
                updateFlowContextEntries(script, flowChartPk, contextPks);
        }
        // Resume flow contexts on the chart's ready rows are moved and deleted whatever
        // removeFlowContext says.
        List contextPks = getFlowContextPks(con, flowChartName, true);
        if(!contextPks.isEmpty())
            updateFlowContextEntries(script, flowChartPk, contextPks);
        removeFromBPTable(con, script, flowChartPk);
        removeFromBPOwnerTable(con, script, flowChartPk);
        // The store adapter is told by name, not by pk.
        master.getStore().getStoreAdapter().removeNode(flowChartName, log);
        return count;
    }

    /**
     * Removes finished flow charts one by one. Each pk in the map returned by the store has its
     * flow chart row deleted, and then the rest of its rows are deleted. Charts beyond the
     * per-call limit are left for a later call. They are taken in the iteration order of the map's
     * key set.
     */
    public void removeFlowChartInOneTransaction(Connection con, DatabaseScript script, Logger log) throws SQLException,
            EngineException
    {
        master.assertNotLocked();
        Map map = master.getStore().getFlowChartPksAndNamesForFinishedFlowCharts(con, log);
        Iterator it = map.keySet().iterator();
        // at most 100 finished flow charts are removed per call
        for(int count = 0; it.hasNext() && count < 100; count++)
        {
            Long flowChartPkAsLong = (Long)it.next();
            // The delete count is ignored, so the remaining rows are removed even if the chart row
            // was already gone.
            deleteFromFlowChartTable(con, flowChartPkAsLong);
            removeRemainderOfFlowChartInOneTransaction(con, flowChartPkAsLong.longValue(), script, log, true, (String)map.get(flowChartPkAsLong));
        }

    }

    /**
     * Action and flow pks are read before any delete is queued, because getFlowPks needs the
     * action pks and the action rows themselves are deleted last. Dependent data comes out first:
     * checkpoints, data map rows, variables, contexts, and flows with their checkpoints and
     * signals. After those come the ready, BP and BP owner rows, and the actions go last.
     */
    private final void removeRemainderOfFlowChartInOneTransaction(Connection con, long flowChartPk, DatabaseScript script, Logger log, boolean removeFlowContext, String flowChartName)
        throws SQLException, EngineException
    {
        List actionPks = getActionPks(con, flowChartPk);
        List flowPks = getFlowPks(con, actionPks);
        cpStore.deleteByFlowChart(con, script, flowChartPk);
        deleteFromRuntimeDataMapTable(script, actionPks, flowPks);
        removeActionVariables(con, script, actionPks, log);
        removeFlowChartVariables(con, script, flowChartPk, log);
        if(removeFlowContext)
        {
            List contextPks = getFlowContextPks(con, flowChartName);
            removeFlowContextVariables(con, script, contextPks, log);
            deleteFromFlowContextTable(script, contextPks);
        }
        deleteFromFlowTable(con, script, flowPks);
        removeFromReadyTable(con, script, flowChartName);
        removeFromBPTable(con, script, flowChartPk);
        removeFromBPOwnerTable(con, script, flowChartPk);
        deleteFromActionTable(con, script, actionPks, log);
    }

    /**
     * Queues an UPDATE that sets the variable table's owner column to flowChartPk on every row
     * whose owner is in contextPks. It then deletes those flow context rows. For example,
     * variables owned by contexts 7 and 9 become owned by the chart pk. With an empty list, no
     * statement is added at all, because deleteFromFlowContextTable also returns early on empty
     * input.
     */
    public void updateFlowContextEntries(DatabaseScript script, long flowChartPk, List contextPks)
    {
        if(!contextPks.isEmpty())
        {
            TableValidator tv = store.getTableValidator();
            StringBuffer sb = new StringBuffer((new StringBuffer()).append("UPDATE ").append(tv.VARIABLE_TABLE).append(" SET ").append(tv.VARIABLE_TABLE_OWNER).append(" = ? WHERE ").append(tv.VARIABLE_TABLE_OWNER).toString());
            // The pks are appended unquoted; the owner condition is whatever AddSubquery builds
            // from the list.
            addSubquery(sb, contextPks, false);
            Statement st = new Statement(store.getDatabaseInfo(), sb.toString());
            st.setLong(1, flowChartPk);
            script.add(st);
        }
        deleteFromFlowContextTable(script, contextPks);
    }

    /**
     * Removes one error handler run. It looks for the chart's actions whose names start with the
     * prefix from ErrorSuperState.makeErrorActionName for this flow context. It deletes their
     * data, variables, flows and rows, and then the single flow context with its variables.
     * Finally it deletes the ready row's error result and clears its resume and failed error
     * fields. The last two steps match the ready row by both readyPk and seal, so a seal that
     * differs from the stored one leaves that row unchanged.
     */
    public void removeErrorHandler(Connection con, DatabaseScript script, long flowChartPk, long readyPk, long seal,
            long flowContextPk, Logger log) throws SQLException, EngineException
    {
        master.assertNotLocked();
        List actionPks = getErrorActionPks(con, flowChartPk, flowContextPk);
        List flowPks = getFlowPks(con, actionPks);
        deleteFromRuntimeDataMapTable(script, actionPks, flowPks);
        removeActionVariables(con, script, actionPks, log);
        removeSingleFlowContextVariable(con, script, flowContextPk, log);
        deletePkFromFlowContextTable(script, flowContextPk);
        deleteFromFlowTable(con, script, flowPks);
        deleteFromActionTable(con, script, actionPks, log);
        // The failed error pk is read here, before resetErrorHandlerFields queues the update that
        // sets that column to NULL.
        deleteErrorResult(con, script, readyPk, seal);
        resetErrorHandlerFields(script, readyPk, seal);
    }

    private final void deleteErrorResult(Connection con, DatabaseScript script, long readyPk, long seal)
            throws SQLException
    {
        TableValidator tv = store.getTableValidator();
        PreparedStatement ps = con.prepareStatement((new StringBuffer()).append("SELECT ").append(tv.READY_TABLE.failedError).append(" FROM ").append(tv.READY_TABLE).append(" WHERE ").append(((Table) (tv.READY_TABLE)).pk).append(" = ? AND ").append(tv.READY_TABLE.seal).append(" = ?").append(store.getUpdateText()).toString());
        ps.setLong(1, readyPk);
        ps.setLong(2, seal);
        ResultSet rs = ps.executeQuery();
        if(rs.next())
        {
            // Reading through getObject keeps SQL NULL as null, so no delete is queued. getLong
            // would return 0 instead.
            Number failedErrorPk = (Number)rs.getObject(1);
            if(failedErrorPk != null)
                script.add(tv.ERROR_RESULT_TABLE.getDeleteStatement(failedErrorPk.longValue()));
        }
        ps.close();
    }

    /**
     * Queues an UPDATE that sets the resume action and resume flow context to typed nulls and the
     * failed error to NULL. It only affects the ready row with this pk and seal.
     */
    private final void resetErrorHandlerFields(DatabaseScript script, long readyPk, long seal)
    {
        TableValidator tv = store.getTableValidator();
        Statement s = new Statement(store.getDatabaseInfo(), (new StringBuffer()).append("UPDATE ").append(tv.READY_TABLE).append(store.getRowLockingText()).append(" SET ").append(tv.READY_TABLE.resumeAction).append(" = ?, ").append(tv.READY_TABLE.resumeFlowContext).append(" = ?, ").append(tv.READY_TABLE.failedError).append(" = NULL ").append(" WHERE ").append(((Table) (tv.READY_TABLE)).pk).append(" = ? AND ").append(tv.READY_TABLE.seal).append(" = ?").toString());
        // -5 is java.sql.Types.BIGINT, so each null is bound using the database's mapped type for
        // BIGINT.
        s.setObject(1, null, store.getDatabaseInfo().getMappedSqlType(-5));
        s.setObject(2, null, store.getDatabaseInfo().getMappedSqlType(-5));
        s.setLong(3, readyPk);
        s.setLong(4, seal);
        script.add(s);
    }

    /**
     * Queues up to two deletes, one matching the action column and one matching the flow column.
     * Each is skipped when its list is empty, so a statement is never built from an empty pk list.
     */
    public void deleteFromRuntimeDataMapTable(DatabaseScript script, List actionPks, List flowPks)
    {
        TableValidator tv = store.getTableValidator();
        if(!actionPks.isEmpty())
        {
            StringBuffer sb = new StringBuffer();
            sb.append((new StringBuffer()).append("DELETE FROM ").append(tv.DATA_MAP_TABLE).append(" WHERE ").append(tv.DATA_MAP_TABLE_ACTION).toString());
            addSubquery(sb, actionPks, false);
            script.add(new Statement(store.getDatabaseInfo(), sb.toString()));
        }
        if(!flowPks.isEmpty())
        {
            StringBuffer sb = new StringBuffer();
            sb.append((new StringBuffer()).append("DELETE FROM ").append(tv.DATA_MAP_TABLE).append(" WHERE ").append(tv.DATA_MAP_TABLE_FLOW).toString());
            addSubquery(sb, flowPks, false);
            script.add(new Statement(store.getDatabaseInfo(), sb.toString()));
        }
    }

    /**
     * Queues deletion of the flow context row and of its variables, and then looks up the owning
     * flow chart name through the connection. The store adapter is only notified when a name is
     * found.
     */
    public void removeFlowContextVariable(Connection con, DatabaseScript script, long flowContextPk, Logger log)
            throws SQLException
    {
        deletePkFromFlowContextTable(script, flowContextPk);
        removeSingleFlowContextVariable(con, script, flowContextPk, log);
        String flowChartName = store.getFlowChartNameByFlowContext(con, flowContextPk);
        if(flowChartName != null)
            master.getStore().getStoreAdapter().removeFlowContext(flowChartName, flowContextPk, log);
    }

    /**
     * Same as the six-argument overload with removeFlowContext set to true.
     */
    public void removeFinishedActionFromReadyTable(Connection con, DatabaseScript script, long readyPk,
            long flowContextPk, Logger log) throws SQLException
    {
        removeFinishedActionFromReadyTable(con, script, readyPk, flowContextPk, log, true);
    }

    /**
     * Always queues the ready row delete by pk. The flow context is only removed when the flag is
     * set.
     */
    public void removeFinishedActionFromReadyTable(Connection con, DatabaseScript script, long readyPk,
            long flowContextPk, Logger log, boolean removeFlowContext) throws SQLException
    {
        TableValidator tv = store.getTableValidator();
        script.add(tv.READY_TABLE.getDeleteStatement(readyPk));
        if(removeFlowContext)
        {
            // The single pk is wrapped in a list so the list-based variable removal can be reused.
            List flowContextList = new ArrayList();
            flowContextList.add(new Long(flowContextPk));
            removeFlowContextVariables(con, script, flowContextList, log);
            deletePkFromFlowContextTable(script, flowContextPk);
        }
    }

    private final void deletePkFromFlowContextTable(DatabaseScript script, long flowContextPk)
    {
        script.add(store.getTableValidator().FLOW_CONTEXT_TABLE.getDeleteStatement(flowContextPk));
    }

    /**
     * An empty list adds no statement; otherwise store.delete is asked to remove the flow context
     * rows with those pks.
     */
    public void deleteFromFlowContextTable(DatabaseScript script, List pks)
    {
        if(pks.isEmpty())
        {
            return;
        } else
        {
            TableValidator tv = store.getTableValidator();
            store.delete(script, tv.FLOW_CONTEXT_TABLE, tv.FLOW_CONTEXT_TABLE.pk, pks);
            return;
        }
    }

    /**
     * For non-empty input, checkpoints are removed per flow first. The flow rows are then deleted,
     * followed by the signals to raise and to clear that belong to those flows.
     */
    public void deleteFromFlowTable(Connection con, DatabaseScript script, List pks) throws SQLException
    {
        if(pks.isEmpty())
        {
            return;
        } else
        {
            deleteCheckpointForFlows(con, script, pks);
            TableValidator tv = store.getTableValidator();
            store.delete(script, tv.FLOW_TABLE, tv.FLOW_TABLE_PK, pks);
            store.signal.deleteSignalsToRaise(script, pks, this);
            store.signal.deleteSignalsToClear(script, pks, this);
            return;
        }
    }

    private final void deleteCheckpointForFlows(Connection con, DatabaseScript script, List flowPks) throws SQLException
    {
        // The loop body is empty: each pass calls cpStore.deleteByFlow in the update clause, once
        // per flow pk.
        for(Iterator it = flowPks.iterator(); it.hasNext(); cpStore.deleteByFlow(con, script, (Long)it.next()));
    }

    /**
     * For each action, a query checks whether its stored class is SubFlowChartActionImpl. If it
     * is, the selected flow chart column is passed to removeFlowChart with removeFlowContext
     * false. After the loop, all the action rows are deleted in a single store.delete, and then
     * their signals to monitor are deleted.
     */
    public void deleteFromActionTable(Connection con, DatabaseScript script, List actionPks, Logger log)
            throws SQLException, EngineException
    {
        if(actionPks.isEmpty())
            return;
        TableValidator tv = store.getTableValidator();
        for(Iterator iterator = actionPks.iterator(); iterator.hasNext();)
        {
            Long actionPk = (Long)iterator.next();
            // sub flow chart actions own a nested flow chart that must be removed as well
            PreparedStatement ps = con.prepareStatement((new StringBuffer()).append("SELECT ").append(tv.ACTION_TABLE_FLOW_CHART).append(" FROM ").append(tv.ACTION_TABLE).append(" WHERE ").append(tv.ACTION_TABLE_PK).append(" = ? AND ").append(tv.ACTION_TABLE_CLASS).append(" = ?").append(store.getUpdateText()).toString());
            ps.setLong(1, actionPk.longValue());
            // The Class is looked up once and kept in the static field. If the class is missing,
            // classForName throws NoClassDefFoundError.
            ps.setString(2, (subFlowChartActionImplClass != null ? subFlowChartActionImplClass : (subFlowChartActionImplClass = classForName("prisato.SubFlowChartActionImpl"))).getName());
            ResultSet rs = ps.executeQuery();
            if(rs.next())
                removeFlowChart(con, script, rs.getLong(1), log, "", false);
            ps.close();
        }

        // The per-action checks above run before this delete, so each action row is still present
        // when its class is read.
        store.delete(script, tv.ACTION_TABLE, tv.ACTION_TABLE_PK, actionPks);
        store.signal.deleteSignalsToMonitor(script, actionPks, this);
    }

    /**
     * The flag chooses the resume flow context column or the flow context column of the ready rows
     * for this chart name. getLong returns 0 for SQL NULL, so zeros are dropped. The result may be
     * empty but is never null.
     */
    private final List getFlowContextPks(Connection con, String flowChartName, boolean isResumeFlowContext)
        throws SQLException
    {
        TableValidator tv = store.getTableValidator();
        List list = new LinkedList();
        PreparedStatement ps = con.prepareStatement((new StringBuffer()).append("SELECT ").append(isResumeFlowContext ? tv.READY_TABLE.resumeFlowContext : tv.READY_TABLE.flowContext).append(" FROM ").append(tv.READY_TABLE).append(" WHERE ").append(tv.READY_TABLE.flowChartName).append(" = ?").append(store.getUpdateText()).toString());
        ps.setString(1, flowChartName);
        for(ResultSet rs = ps.executeQuery(); rs.next();)
        {
            long pk = rs.getLong(1);
            if(pk != 0L)
                list.add(new Long(pk));
        }

        ps.close();
        return list;
    }

    public List getFlowContextPks(Connection con, String flowChartName) throws SQLException
    {
        return getFlowContextPks(con, flowChartName, false);
    }

    /**
     * Returns the pks of all actions whose flow chart column equals flowChartPk, in result set
     * order.
     */
    public List getActionPks(Connection con, long flowChartPk) throws SQLException
    {
        TableValidator tv = store.getTableValidator();
        List list = new LinkedList();
        PreparedStatement ps = con.prepareStatement((new StringBuffer()).append("SELECT ").append(tv.ACTION_TABLE_PK).append(" FROM ").append(tv.ACTION_TABLE).append(" WHERE ").append(tv.ACTION_TABLE_FLOW_CHART).append(" = ?").append(store.getUpdateText()).toString());
        ps.setLong(1, flowChartPk);
        for(ResultSet rs = ps.executeQuery(); rs.next(); list.add(new Long(rs.getLong(1))));
        ps.close();
        return list;
    }

    /**
     * The name prefix is put straight into a LIKE pattern followed by %, so it matches every
     * action name that begins with that prefix for this flow context.
     */
    private final List getErrorActionPks(Connection con, long flowChartPk, long flowContextPk) throws SQLException
    {
        TableValidator tv = store.getTableValidator();
        List list = new LinkedList();
        PreparedStatement ps = con.prepareStatement((new StringBuffer()).append("SELECT ").append(tv.ACTION_TABLE_PK).append(" FROM ").append(tv.ACTION_TABLE).append(" WHERE ").append(tv.ACTION_TABLE_FLOW_CHART).append(" = ? AND ").append(tv.ACTION_TABLE_NAME).append(" LIKE '").append(ErrorSuperState.makeErrorActionName(flowContextPk, "")).append("%'").append(store.getUpdateText()).toString());
        ps.setLong(1, flowChartPk);
        for(ResultSet rs = ps.executeQuery(); rs.next(); list.add(new Long(rs.getLong(1))));
        ps.close();
        return list;
    }

    /**
     * An empty action list returns an empty list without running a query. Otherwise it selects the
     * flows whose source action is in the list.
     */
    public List getFlowPks(Connection con, List actionPks) throws SQLException
    {
        List list = new LinkedList();
        if(actionPks.isEmpty())
            return list;
        TableValidator tv = store.getTableValidator();
        StringBuffer sb = new StringBuffer((new StringBuffer()).append("SELECT ").append(tv.FLOW_TABLE_PK).append(" FROM ").append(tv.FLOW_TABLE).append(" WHERE ").append(tv.FLOW_TABLE_SOURCE_ACTION).toString());
        addSubquery(sb, actionPks, false);
        sb.append(store.getUpdateText());
        PreparedStatement ps = con.prepareStatement(sb.toString());
        for(ResultSet rs = ps.executeQuery(); rs.next(); list.add(new Long(rs.getLong(1))));
        ps.close();
        return list;
    }

    /**
     * Raised signals for the chart are deleted first. The returned count comes from the flow chart
     * table delete, which runs on the connection.
     */
    private final long deleteFromFlowChartTable(Connection con, long flowChartPk) throws SQLException
    {
        store.signal.deleteRaisedSignals(con, flowChartPk);
        return store.getTableValidator().FLOW_CHART_TABLE.delete(con, flowChartPk, store);
    }

    /**
     * Logs at finer level and then calls vd.removeAll once for each action pk. The same removeAll
     * is used elsewhere with flow chart pks and flow context pks.
     */
    private final void removeActionVariables(Connection con, DatabaseScript script, List actionPks, Logger log)
            throws SQLException
    {
        for(Iterator it = actionPks.iterator(); it.hasNext();)
        {
            long pk = ((Long)it.next()).longValue();
            log.finer(ClientMessages.deleteActionVariable(pk));
            vd.removeAll(con, script, pk);
        }

    }

    private final void removeFlowChartVariables(Connection con, DatabaseScript script, long flowChartPk, Logger log)
            throws SQLException
    {
        log.finer(ClientMessages.deleteFlowChartVariables(flowChartPk));
        vd.removeAll(con, script, flowChartPk);
    }

    private final void removeFlowContextVariables(Connection con, DatabaseScript script, List flowContextPks, Logger log)
            throws SQLException
    {
        Long pk;
        // The body assigns pk and the update clause then uses it, so each flow context pk is
        // passed to removeSingleFlowContextVariable once.
        for(Iterator it = flowContextPks.iterator(); it.hasNext(); removeSingleFlowContextVariable(con, script, pk
                .longValue(), log))
            pk = (Long)it.next();

    }

    public void removeSingleFlowContextVariable(Connection con, DatabaseScript script, long pk, Logger log)
            throws SQLException
    {
        log.finer(ClientMessages.deleteFlowContextVariables(pk));
        vd.removeAll(con, script, pk);
    }

    /**
     * Only the single error result pk that READY_TABLE reports for this chart name is deleted,
     * through the connection. After that, the chart's ready rows are removed by name.
     */
    private final void removeFromReadyTable(Connection con, DatabaseScript script, String flowChartName)
            throws SQLException
    {
        Long errorPk = store.getTableValidator().READY_TABLE.getErrorResultPk(con, flowChartName);
        if(errorPk != null)
            store.getTableValidator().ERROR_RESULT_TABLE.delete(con, errorPk.longValue(), store);
        store.getTableValidator().READY_TABLE.deleteByFlowChartName(con, script, flowChartName);
    }

    private final void removeFromBPTable(Connection con, DatabaseScript script, long flowChartPk)
    {
        store.getTableValidator().BP_TABLE.deleteByFlowChartPk(con, script, flowChartPk);
    }

    private final void removeFromBPOwnerTable(Connection con, DatabaseScript script, long flowChartPk)
    {
        store.getTableValidator().BP_OWNER_TABLE.deleteByFlowChartPk(con, script, flowChartPk);
    }

    /**
     * The anonymous AddSubquery returns each element unchanged, so the pks are rendered as the
     * list holds them. quoteElements is passed through, and every caller here passes false.
     */
    public static void addSubquery(StringBuffer selectSQL, List pks, boolean quoteElements)
    {
        String query = (new AddSubquery() {

            protected final Object getValue(Object object)
            {
                return object;
            }
        }
).createSubQuery(pks, quoteElements);
        selectSQL.append(query);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no try
     * block.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public SqlFlowChartDeleter(Master master, SqlStore store)
    {
        this.master = master;
        this.store = store;
        cpStore = new CheckpointStore(store);
        vd = new VariableDeleter(store);
    }

    private final Master master;
    private SqlStore store;
    private CheckpointStore cpStore;
    private VariableDeleter vd;
    /**
     * The cached class is static, so it is shared by all instances once resolved.
     */
    private static Class subFlowChartActionImplClass;


}
