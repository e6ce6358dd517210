package prisato.store.sql;
import flux.EngineException;
import flux.ErrorResult;
import flux.FlowChartElement;
import flux.SubState;
import flux.logging.Level;
import flux.logging.Logger;
import prisato.Master;
import prisato.VariableCache;
import prisato.store.sql.persist.VariableInserter;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.security.auth.Subject;

/**
 *  Abstract SQL store of the workflow engine. Subclasses supply the database-specific
 *  parts, such as the row locking text.
 */
public abstract class SqlStore {

    private final DatabaseInfo dbInfo;
    protected final TableValidator tv;

    protected Master master;

    /**
     * This shared empty set cannot be modified by callers, so one instance can be handed out every
     * time.
     */
    protected static final Set UNMODIFIABLE_EMPTY_SET = Collections.unmodifiableSet(new HashSet());

    private final boolean isSkippable(Connection con, long pk) throws SQLException {
        boolean retVal = false;

        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                                      .append("SELECT ").append(tv.ACTION_TABLE_SKIP)
                                      .append(" FROM ")
                                      .append(tv.ACTION_TABLE)
                                      .append(" WHERE ")
                                      .append(tv.ACTION_TABLE_PK)
                                      .append(" = ?").toString());

        ps.setLong(1, pk);

        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            // Any non-zero value counts as skippable. A missing row gives false.
            retVal = rs.getInt(1) != 0;
        }

        return retVal;
    }


    public FlowChartElement getFlowChartElementByPk(Connection con, long readyPk)
            throws SQLException, EngineException {

        return getFlowChartElementByPk(con, readyPk, true);
    }

    /**
     * The text ends in ", " so another ORDER BY column must follow it. A null state adds nothing.
     */
    private final String getStateOrderByClause(Object state, Column column) {

        if (state == null) {
            return "";
        }

        return new StringBuffer().append(column).append(" ASC, ").toString();
    }


    /**
     * The text starts with " AND ", so it must follow an existing WHERE condition. When it is
     * non-empty the caller must bind one more parameter for it.
     */
    private final String getStateClause(Object state, Column column, boolean useState) {

        if (state == null || !useState) {
            return "";
        }

        return new StringBuffer().append(" AND ").append(column).append(" = ?").toString();
    }


    public String findActionName(Connection con, long actionPk) throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                                      .append("SELECT ").append(tv.ACTION_TABLE_NAME.fqColumnName())
                                      .append(" FROM ").append(tv.ACTION_TABLE)
                                      .append(" WHERE ").append(tv.ACTION_TABLE_PK.fqColumnName())
                                      .append("=?").toString());

        ps.setLong(1, actionPk);

        ResultSet rs = ps.executeQuery();

        // When no row matches, the result is an empty string, not null.
        if (!rs.next()) {
            return "";
        }

        return rs.getString(1);
    }


    public ErrorResult findErrorResult(Connection con, Number errorPk) throws SQLException {

        // A null pk returns null without a query.
        if (errorPk == null) {
            return null;
        }

        ErrorResult error =
        tv.ERROR_RESULT_TABLE.find(con, errorPk.longValue());

        return error;
    }


    public int numberOfFlowContexts(Connection con, String flowChartName)
            throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                                      .append("SELECT COUNT(")
                                      .append(tv.READY_TABLE.flowChartName.fqColumnName())
                                      .append(") FROM ").append(tv.READY_TABLE)
                                      .append(" WHERE ").append(tv.READY_TABLE.flowChartName.fqColumnName())
                                      .append("=?").toString());

        ps.setString(1, flowChartName);

        ResultSet rs = ps.executeQuery();

        if (!rs.next()) {
            return 0;
        }

        // COUNT of a column skips rows where that column is null. The long is narrowed to int.
        return (int) rs.getLong(1);
    }


    public ResultSet findPendingBusinessProcessTriggers(Connection con, Subject subject,
                                                        String namespace, Set participants,
                                                        Logger log)
            throws SQLException {

        long start = System.currentTimeMillis();
        // Get the in clause first
        InClause inClause = new InClause(participants);
        // This one clause object is appended three times below, so its parameters must be bound
        // three times, once at each position.
        String participantInClause = inClause.createInClause();

        // Will eventually return these columns
        String sql = new StringBuffer().append("SELECT ")
                     .append(tv.READY_TABLE.flowChartName.fqColumnName()).append(",")
                     .append(tv.ACTION_TABLE_NAME.fqColumnName()).append(",")
                     .append("trig.").append(tv.BPT_TABLE.claimer).append(",")
                     .append("trig.").append(((Table) tv.BPT_TABLE).pk).toString();

        // With deadlines enabled the result has six columns instead of four, so callers reading by
        // position must check the same setting.
        if (master.getConfiguration().getFlowChartDeadlinesEnabled()) {
            sql = new StringBuffer()
                  .append(sql).append(",")
                  .append(tv.FLOW_CHART_TABLE_DEADLINE.fqColumnName())
                  .append(", ")
                  .append(tv.FLOW_CHART_TABLE_DEADLINE_STATUS.fqColumnName()).toString();
        }

        sql = new StringBuffer().append(sql).append(" FROM ")
              .append(tv.READY_TABLE).append(",")
              .append(tv.ACTION_TABLE).append(",")
              .append(tv.VARIABLE_TABLE).toString();

        sql = new StringBuffer().append(sql).append(", ").append(tv.FLOW_CHART_TABLE).toString();


        // The subqueries below refer to the outer trigger row through the "trig" alias, so they
        // are evaluated per row.
        sql = new StringBuffer().append(sql)
              .append(",")
              .append(tv.BPT_TABLE).append(" trig")
              .append(" WHERE ")
              .append(tv.READY_TABLE.action.fqColumnName()).append("=").append(tv.ACTION_TABLE_PK.fqColumnName())
              .append(" AND ").toString();

        sql = new StringBuffer().append(sql)
              .append(tv.READY_TABLE.flowChartName.fqColumnName())
              .append(" = ").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
              .append(" AND ").toString();

        sql = new StringBuffer().append(sql)
              .append(tv.READY_TABLE.flowChartName.fqColumnName())
              .append(" LIKE ?")
              .append(" AND ").append(tv.ACTION_TABLE_PK.fqColumnName())
              .append("=")
              .append(tv.VARIABLE_TABLE_OWNER.fqColumnName())
              .append(" AND ").append(tv.VARIABLE_TABLE_USER_VARIABLE.fqColumnName())
              .append("= trig.").append(((Table) tv.BPT_TABLE).pk)
              .append(" AND ").append(tv.READY_TABLE.state.fqColumnName())
              .append("=?")
              .append(" AND ")
              // Participant criteria
              .append("(")
              .append("trig.").append(tv.BPT_TABLE.claimer).append(participantInClause)
              // Not yet claimed?
              .append(" OR ((")
              .append("trig.").append(tv.BPT_TABLE.claimer).append(" IS NULL)")
              // Directly assigned?
              .append(" AND ((trig.").append(tv.BPT_TABLE.participant).append(participantInClause)
              // Made provisional assignment?
              .append(" OR EXISTS(SELECT ").append(((Table) tv.BPT_CONFIRM_TABLE).pk)
              .append(" FROM ")
              .append(tv.BPT_CONFIRM_TABLE)
              .append(" WHERE ")
              .append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable).append(" = ")
              .append("trig.")
              .append(((Table) tv.BPT_TABLE).pk)
              .append(" AND ").append(tv.BPT_CONFIRM_TABLE.confirmationType)
              .append("=?")
              .append(" AND ").append(tv.BPT_CONFIRM_TABLE.participant)
              .append(participantInClause)
              .append("))")
              .append(")))")
              .append(" AND ").toString();

        // Process any blocks to this user
        Set principalNames = new HashSet();

        // The block check uses the names of the subject's own principals, which need not be the
        // same as the participants set passed in.
        Iterator p = subject.getPrincipals().iterator();

        while (p.hasNext()) {
            Principal principal = (Principal) p.next();
            principalNames.add(principal.getName());
        }

        // Create the in clause
        InClause outterIn = new InClause(principalNames);

        // Drops every trigger that has an untyped confirmation for one of the subject's
        // principals, even when the participant criteria above matched it.
        sql = new StringBuffer().append(sql)
              .append(" NOT EXISTS(SELECT ")
              .append(((Table) tv.BPT_CONFIRM_TABLE).pk.fqColumnName())
              .append(" FROM ").append(tv.BPT_CONFIRM_TABLE)
              .append(" WHERE ")
              .append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable.fqColumnName())
              .append(" = ")
              .append("trig.").append(((Table) tv.BPT_TABLE).pk)
              .append(" AND ").append(tv.BPT_CONFIRM_TABLE.confirmationType).append(" IS NULL")
              .append(" AND ").append(tv.BPT_CONFIRM_TABLE.participant.fqColumnName())
              .append(" ").append(outterIn.createInClause())
              .append(")")
              .toString();

        PreparedStatement ps = con.prepareStatement(sql);

        // A namespace ending with / matches every flow chart below it
        if (namespace.endsWith("/")) {
            namespace = new StringBuffer().append(namespace).append("%").toString();
        }


        // Parameters are bound in the order their placeholders appear in the SQL: namespace,
        // state, the participant list for the claimer, the same list for the direct participant,
        // the confirmation type, the same list again for provisional confirmers, then the
        // principal names. Moving any clause above means moving its binding here too.
        int index = 1;
        // Without a trailing "/", the namespace is compared with LIKE as given, so it matches a
        // single flow chart name unless it holds wildcard characters.
        ps.setString(index++, namespace);
        ps.setString(index++, SubState.TRIGGERING.toString());
        index = inClause.setInParameters(ps, index);
        index = inClause.setInParameters(ps, index);
        // Fills the confirmationType placeholder inside the EXISTS subquery, so only confirmations
        // of this type count as a provisional assignment.
        ps.setString(index++, "APPROVER_ROLE");
        index = inClause.setInParameters(ps, index);
        // The principal-name list is bound last because the NOT EXISTS clause is the last one
        // appended.
        index = outterIn.setInParameters(ps, index);

        // The elapsed time covers building and binding the statement only; executeQuery runs after
        // it is logged.
        long end = System.currentTimeMillis();
        double difference = (end - start) * 0.001;
        master.getSystemLogger().log(Level.INFO, new StringBuffer("[findPendingBPTs()]").append(difference).toString());

        return ps.executeQuery();
    }

    public ResultSet findBusinessProcessTriggersForOwner(Connection con)
            throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT ")
                                                      .append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                                                      .append(" FROM ")
                                                      .append(tv.FLOW_CHART_TABLE).append(",")
                                                      .append(tv.BP_OWNER_TABLE)
                                                      .append(" WHERE ")
                                                      .append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
                                                      .append(" = ")
                                                      .append(tv.BP_OWNER_TABLE.flowChartPk.fqColumnName())
                                                      .append(" AND ").append(tv.BP_OWNER_TABLE.name.fqColumnName())
                                                      .append(" = ?").toString());
        // The owner looked for is the current user
        ps.setString(1, master.getEngine().getSubjectManager().getUsername());

        ResultSet rs = ps.executeQuery();

        // The set drops repeated names before they go into the IN clause.
        Set flowChartNames = new HashSet();

        while (rs.next()) {
            flowChartNames.add(rs.getString(1));
        }

        // If there are no results, return the empty result set ...
        if (flowChartNames.isEmpty()) {
            // Every row has already been read, so the caller's first next() returns false.
            return rs;
        }

        // Return all business process triggers for a given set of flow charts
        return findBusinessProcessTriggersForFlowCharts(con, flowChartNames);
    }

    public ResultSet findBusinessProcessTriggersForTemplate(Connection con, String templateName)
            throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT ")
                                                      .append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                                                      .append(" FROM ")
                                                      .append(tv.FLOW_CHART_TABLE).append(",")
                                                      .append(tv.BP_TABLE)
                                                      .append(" WHERE ")
                                                      .append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
                                                      .append(" = ")
                                                      .append(tv.BP_TABLE.flowChartPk.fqColumnName())
                                                      .append(" AND ")
                                                      .append(tv.BP_TABLE.templateName.fqColumnName())
                                                      .append(" = ?").toString());

        ps.setString(1, templateName);

        ResultSet rs = ps.executeQuery();

        Set flowChartNames = new HashSet();

        while (rs.next()) {
            flowChartNames.add(rs.getString(1));
        }

        // If there are no results, return the empty result set ...
        if (flowChartNames.isEmpty()) {
            // Every row has already been read, so the caller's first next() returns false.
            return rs;
        }

        // Return all business process triggers for a given set of flow charts
        return findBusinessProcessTriggersForFlowCharts(con, flowChartNames);
    }

    private final ResultSet findBusinessProcessTriggersForFlowCharts(Connection con, Set flowChartNames)
            throws SQLException {

        // Create the in clause
        InClause fcNamesInClause = new InClause(flowChartNames);

        /****************************************************
         * Select flow chart name, action name, claimant,   *
         * trigger pk and deadline (only if enabled)        *
         ****************************************************/
        // Will eventually return these columns
        String sql = new StringBuffer().append("SELECT ")
                     .append(tv.READY_TABLE.flowChartName.fqColumnName()).append(",")
                     .append(tv.ACTION_TABLE_NAME.fqColumnName()).append(",")
                     .append("trig.").append(tv.BPT_TABLE.claimer).append(",")
                     .append("trig.").append(((Table) tv.BPT_TABLE).pk).toString();

        // Add these two columns as well if we have deadlines enabled ...
        if (master.getConfiguration().getFlowChartDeadlinesEnabled()) {
            sql = new StringBuffer()
                  .append(sql).append(",")
                  .append(tv.FLOW_CHART_TABLE_DEADLINE.fqColumnName())
                  .append(", ")
                  .append(tv.FLOW_CHART_TABLE_DEADLINE_STATUS.fqColumnName()).toString();
        }

        /****************************************************
        * FROM ready, action and variable tables            *
        ****************************************************/
        sql = new StringBuffer().append(sql).append(" FROM ")
              .append(tv.READY_TABLE).append(",")
              .append(tv.ACTION_TABLE).append(",")
              .append(tv.VARIABLE_TABLE).toString();

        /****************************************************
        *     flow chart table                              *
        ****************************************************/
        sql = new StringBuffer().append(sql).append(", ").append(tv.FLOW_CHART_TABLE).toString();

        /****************************************************
        *     BP trigger table                              *
        *****************************************************/
        sql = new StringBuffer().append(sql)
              .append(",")
              .append(tv.BPT_TABLE).append(" trig")
              .append(" WHERE ")
              .append(tv.READY_TABLE.flowChartName.fqColumnName())
              .append(fcNamesInClause.createInClause())
              // ready action = action pk
              .append(" AND ").append(tv.READY_TABLE.action.fqColumnName()).append("=").append(tv.ACTION_TABLE_PK.fqColumnName())
              .append(" AND ").toString();


        /****************************************************
        *       ready flow chart name                       *
        *     = flow chart name                             *
        ****************************************************/
        sql = new StringBuffer().append(sql)
              .append(tv.READY_TABLE.flowChartName.fqColumnName())
              .append(" = ").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
              .append(" AND ").toString();

        /****************************************************
        *               action pk                           *
        *     = variable owner                              *
        ****************************************************/
        sql = new StringBuffer().append(sql)
              .append(tv.ACTION_TABLE_PK.fqColumnName())
              .append("=")
              .append(tv.VARIABLE_TABLE_OWNER.fqColumnName())
              // user variable = trigger pk
              .append(" AND ").append(tv.VARIABLE_TABLE_USER_VARIABLE.fqColumnName())
              .append("= trig.").append(((Table) tv.BPT_TABLE).pk)
              .append(" AND ").append(tv.READY_TABLE.state.fqColumnName())
              .append(" = ?").toString();

        PreparedStatement ps = con.prepareStatement(sql);

        // The IN list values come first because the IN clause comes before the state placeholder
        // in the SQL.
        int index = 1;
        // Add the in clause parameters ...
        index = fcNamesInClause.setInParameters(ps, index);
        // After the IN parameters, index already points at the next free position.
        ps.setString(index, SubState.TRIGGERING.toString());

        return ps.executeQuery();
    }

    public SortedSet getOwners(Connection con, String flowChartName) throws SQLException {

        // The TreeSet sorts the names and drops duplicates, so the result order does not depend on
        // the ORDER BY.
        SortedSet retVal = new TreeSet();

        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ")
                                                      .append(tv.BP_OWNER_TABLE.name.fqColumnName())
                                                      .append(" FROM ")
                                                      .append(tv.FLOW_CHART_TABLE).append(",")
                                                      .append(tv.BP_OWNER_TABLE)
                                                      .append(" WHERE ")
                                                      .append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
                                                      .append(" = ")
                                                      .append(tv.BP_OWNER_TABLE.flowChartPk.fqColumnName())
                                                      .append(" AND ")
                                                      .append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                                                      .append(" = ?")
                                                      .append(" ORDER BY ").append(tv.BP_OWNER_TABLE.name.fqColumnName())
                                                      .toString());

        ps.setString(1, flowChartName);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            retVal.add(rs.getString(1));
        }

        return retVal;
    }

    public String getTemplateName(Connection con, String flowChartName) throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ")
                                                      .append(tv.BP_TABLE.templateName.fqColumnName())
                                                      .append(" FROM ")
                                                      .append(tv.FLOW_CHART_TABLE).append(",")
                                                      .append(tv.BP_TABLE)
                                                      .append(" WHERE ")
                                                      .append(tv.FLOW_CHART_TABLE_PK.fqColumnName())
                                                      .append(" = ")
                                                      .append(tv.BP_TABLE.flowChartPk.fqColumnName())
                                                      .append(" AND ")
                                                      .append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                                                      .append(" = ? ")
                                                      .toString());

        ps.setString(1, flowChartName);

        ResultSet rs = ps.executeQuery();

        // Only the first row is read; when no row matches, null is returned.
        if (rs.next()) {
            return rs.getString(1);
        }

        return null;
    }


    public void changeParticipants(DatabaseScript script, Connection con, String namespace,
                                   String oldName, String newName) throws SQLException {

        // Replace all occurrences of oldName with newName in the BP confirmation table ...
        String sql = new StringBuffer().append("SELECT ")
                     .append(((Table) tv.BPT_CONFIRM_TABLE).pk.fqColumnName())
                     .append(" FROM ")
                     .append(tv.BPT_CONFIRM_TABLE).append(",")
                     .append(tv.BPT_TABLE).append(",")
                     .append(tv.VARIABLE_TABLE).append(",")
                     .append(tv.ACTION_TABLE).append(",")
                     .append(tv.FLOW_CHART_TABLE)
                     .append(" WHERE ")
                     .append(tv.BPT_CONFIRM_TABLE.participant.fqColumnName())
                     .append(" = ?")
                     .append(" AND ")
                     .append(tv.BPT_CONFIRM_TABLE.bpTriggerVariable.fqColumnName())
                     .append(" = ")
                     .append(((Table) tv.BPT_TABLE).pk.fqColumnName())
                     .append(" AND ").append(((Table) tv.BPT_TABLE).pk.fqColumnName())
                     .append(" = ").append(tv.VARIABLE_TABLE_USER_VARIABLE.fqColumnName())
                     .append(" AND ").append(tv.VARIABLE_TABLE_OWNER.fqColumnName())
                     .append(" = ").append(tv.ACTION_TABLE_PK.fqColumnName())
                     .append(" AND ").append(tv.ACTION_TABLE_FLOW_CHART.fqColumnName())
                     .append(" = ").append(((Table) tv.FLOW_CHART_TABLE).pk.fqColumnName())
                     .append(" AND ").append(tv.FLOW_CHART_TABLE_NAME.fqColumnName())
                     .append(" like ?")
                     .toString();

        PreparedStatement ps = con.prepareStatement(sql);

        ps.setString(1, oldName);
        // "%" is always appended, so the namespace works as a prefix. Without a trailing "/", "/a"
        // also matches "/ab".
        ps.setString(2, new StringBuffer().append(namespace).append("%").toString());

        ResultSet rs = ps.executeQuery();

        // Nothing is updated here. One UPDATE per matched row is added to the script and takes
        // effect only when the script runs. The join above finds the rows, so each UPDATE needs
        // only the pk.
        while (rs.next()) {

            Statement s =
            new Statement(dbInfo, new StringBuffer().append("UPDATE ")
                          .append(tv.BPT_CONFIRM_TABLE)
                          .append(getRowLockingText())
                          .append(" SET ")
                          .append(tv.BPT_CONFIRM_TABLE.participant)
                          .append(" = ?")
                          .append(" WHERE ")
                          .append(((Table) tv.BPT_CONFIRM_TABLE).pk)
                          .append(" = ?")
                          .toString());

            s.setString(1, newName);
            // Column 1 is the confirmation pk selected above.
            s.setLong(2, rs.getLong(1));
            script.add(s);
        }
    }


    public void claimBPTrigger(Connection con, String flowChartName, long actionPk, String nameToClaimAs)
            throws SQLException {

        tv.BPT_TABLE.updateClaimant(con, actionPk, nameToClaimAs, tv, this,
                                    flowChartName);
    }

    /**
     * A confirmation is inserted only when exactly one flow chart row was locked and the action
     * has a "BUSINESS_PROCESS" variable. Zero or several matching flow charts, or no such
     * variable, give the shared empty set and write nothing.
     */
    public Set addPrincipalNameToConfirmationList(Connection con,
                                                  String flowChartName,
                                                  long actionId,
                                                  String nameToAdd,
                                                  boolean isExternalParticipant,
                                                  Logger log)
            throws SQLException {

        // Place an update lock on the flow chart seal, so that the bp trigger list can't get updated
        // concurrently with other participants
        if (updateFlowChartSealToBlockOthers(con, flowChartName) == 1) {
            // Find the BP variable's pk
            PreparedStatement ps = con.prepareStatement(new StringBuffer().append("SELECT ")
                                                          .append(tv.VARIABLE_TABLE_USER_VARIABLE)
                                                          .append(" FROM ")
                                                          .append(tv.VARIABLE_TABLE)
                                                          .append(" WHERE ").append(tv.VARIABLE_TABLE_OWNER)
                                                          .append(" = ?")
                                                          .append(" AND ").append(tv.VARIABLE_TABLE_NAME)
                                                          .append(" = ?")
                                                          .toString());

            // The action id is matched against the variable owner column.
            ps.setLong(1, actionId);
            ps.setString(2, "BUSINESS_PROCESS");

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {

                long bpVariablePk = rs.getLong(1);

                // Closing the statement also closes rs, so the pk is read before this point.
                ps.close();
                // Add a confirmation, then ...
                tv.BPT_CONFIRM_TABLE.insert(con, getNextPk(), bpVariablePk, nameToAdd,
                                            BusinessProcessConfirmTable.CONFIRMED, isExternalParticipant);

                // Return the BP confirmations without a role for this BP variable
                return Collections.unmodifiableSet(tv.BPT_CONFIRM_TABLE.findByBpVariableAndNullRole(con, bpVariablePk));
            }

            ps.close();
        }

        return UNMODIFIABLE_EMPTY_SET;
    }

    /**
     * The seal is set to its own value, so no data changes, but the write takes a row lock that
     * the database holds until the transaction ends; concurrent callers wait here. The name is
     * compared with LIKE, so the count returned is the number of rows matched and can exceed 1.
     */
    public int updateFlowChartSealToBlockOthers(Connection con, String flowChartName)
            throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer().append("UPDATE ")
                                                      .append(tv.FLOW_CHART_TABLE)
                                                      .append(getRowLockingText())
                                                      .append(" SET ")
                                                      .append(tv.FLOW_CHART_TABLE_SEAL).append(" = ")
                                                      .append(tv.FLOW_CHART_TABLE_SEAL)
                                                      .append(" WHERE ").append(tv.FLOW_CHART_TABLE_NAME)
                                                      .append(" like ?")
                                                      .toString());

        ps.setString(1, flowChartName);

        int i = ps.executeUpdate();

        return i;
    }


    /**
     * Same lock as above, but matched on the pk, so the count is 0 or 1.
     */
    public int updateFlowChartSealToBlockOthersByPk(Connection con, long pk)
            throws SQLException {

        PreparedStatement ps = con.prepareStatement(new StringBuffer()
                                                      .append("UPDATE ").append(tv.FLOW_CHART_TABLE)
                                                      .append(getRowLockingText())
                                                      .append(" SET ")
                                                      .append(tv.FLOW_CHART_TABLE_SEAL)
                                                      .append(" = ").append(tv.FLOW_CHART_TABLE_SEAL)
                                                      .append(" WHERE ")
                                                      .append(((Table) tv.FLOW_CHART_TABLE).pk)
                                                      .append(" = ?")
                                                      .toString());
        ps.setLong(1, pk);

        int i = ps.executeUpdate();

        return i;
    }

    /*
      Persists the variables in the cache to the DB ...
    */
    private final void insertVariablesInDatabase(Connection con, VariableCache cache, DatabaseScript script, long pk)
            throws SQLException {

        // Now create an insert script for all variables ...
        VariableInserter variablePersistor = new VariableInserter(this);

        Iterator it = cache.getVariableMap().entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry entry = (Map.Entry) it.next();

            String key = (String) entry.getKey();
            VariableCache.VariableValue value = (VariableCache.VariableValue) entry.getValue();

            // Transient variables are not inserted into the database ...
            if (value.isTransient()) {
                continue;
            }

            // insert this variable into the database
            variablePersistor.insert(con, script, pk, key,
                                     value.getVariable(), new LinkedList());
            // The variable is marked as not new once its insert is queued in the script, before
            // the script has run.
            value.setNew(false);
        }
    }
}
