/*
 * Generic SQL store that looks up repositories, flow charts, users, groups, logs, audit trails and
 * run histories without vendor-specific syntax. Each lookup appends optional filter clauses to a
 * SELECT and wraps it with getNextNSql so that rows come back ordered by a key column. It then
 * binds parameters in the same order the clauses were appended. The ResultSet goes to one of the
 * inherited getN...RowsFromResultSet helpers, which build the returned Iterator. Locking and
 * limiting hooks contribute nothing, and the constructor installs DefaultFlowChartAvailable as the
 * job selection strategy.
 */
package prisato.store.sql.generic;

import flux.logging.Level;
import flux.repository.RepositoryElementType;

import prisato.Master;
import prisato.Util;
import prisato.database.ConnectionPool;
import prisato.store.sql.DatabaseInfo;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class DefaultSqlStore
        extends SqlStore {

    public Iterator getNextNRepositories(Connection con,
            String nameSpace, Set elementTypes, long lastPk) throws
            SQLException {
        String[] queryStringAndNameParameter = null;
        queryStringAndNameParameter = buildQueryStringAndNameParameterForRepository(
                nameSpace, tv.REPOSITORY_TABLE.pk.toString(), elementTypes);
        PreparedStatement ps =con.prepareStatement(getNextNSql(queryStringAndNameParameter[0],
                lastPk, tv.REPOSITORY_TABLE.pk.toString()));
        // Element-type placeholders come first, so they are bound from index 1 in set iteration
        // order, and the name value from element [1] takes the next index. With two types, indexes
        // 1 and 2 hold the types and index 3 holds the name. A null set binds the name at index 1.
        int i=1;
        if(elementTypes != null){
            for(Iterator iter = elementTypes.iterator();iter.hasNext();){
                RepositoryElementType type =
                        (RepositoryElementType) iter.next();
                ps.setInt(i,Util.convertRepositoryElementTypeToInt(type));
                i++;
            }
        }
        ps.setString(i,queryStringAndNameParameter[1]);
        ResultSet rs = ps.executeQuery();
        
        // The rows are read into the iterator before the statement is closed, because closing a
        // JDBC statement also closes its result set.
        Iterator it = getNRowsFromResultSet(0,lastPk,rs);
        
        ps.close();
        return it;
    }


    public Iterator getNextNFlowChartsByNamespace(Connection con,
            String nameSpace, String startingFlowChartName) throws SQLException {
        // Only the key and name columns are selected, and rows are taken starting from
        // startingFlowChartName rather than from a numeric key.
        ResultSet rs = getFlowChartResultSet(con,nameSpace,tv.FLOW_CHART_TABLE_PK + "," + tv.FLOW_CHART_TABLE_NAME);
        return getNRowsFromResultSet(0,startingFlowChartName,rs);
    }

    public Iterator getNextNUsers(Connection con, String startingUserId) throws
            SQLException {
        PreparedStatement ps = con.prepareStatement(buildInternalSqlForGetNextNUsers());
        ResultSet rs = ps.executeQuery();
        return getNRowsFromResultSet(0,startingUserId,rs);
    }

    public Iterator getNextNUsersByPattern(Connection con, String pattern,
            String startingUserId) throws SQLException {
        // The column and the bound pattern are both lowercased, so matching ignores case. The
        // escape clause follows the LIKE placeholder directly.
        String sql = "SELECT * FROM " + tv.USER_TABLE + " WHERE lower(" + tv.USER_TABLE.username + ") like ?" +
                this.getEscapeClause() +" ORDER BY lower(" + tv.USER_TABLE.username + ")";
        PreparedStatement ps = con.prepareStatement(sql);        
        ps.setString(1,pattern.toLowerCase());
        ResultSet rs = ps.executeQuery();
        return getNRowsFromResultSet(0,startingUserId,rs);
    }
    
    /**
     * The returned SQL has a single placeholder, which the caller binds at index 1 to the
     * lowercased pattern. Rows are ordered by lowercased name.
     */
    public String getNextNGroupsByPatternSql(String startinGroupName) {
       return "SELECT * FROM " + tv.GROUP_TABLE + " WHERE lower(" + tv.GROUP_TABLE.name + ") like ?" +
                this.getEscapeClause() +" ORDER BY lower(" + tv.GROUP_TABLE.name +")";
    }

    public Iterator getNextNGroupsByPattern(Connection con, String pattern,
            String startingGroupName) throws SQLException {
        PreparedStatement ps = con.prepareStatement(getNextNGroupsByPatternSql(startingGroupName));
        ps.setString(1,pattern.toLowerCase());
        ResultSet rs = ps.executeQuery();
        return getNRowsFromResultSet(0,startingGroupName,rs);
    }

    public String makeDatabaseSpecificMaxResultsQuery(String query,
            int maxCount) {
        return query;
    }
    
    public String getNextNSql(String internalSql,long lastPK,String columnName,int fetchCount){
        // No database-specific row limiting here; the rows are only ordered.
        return internalSql
                + " ORDER BY " + columnName;
    }
    
    public Iterator getNextNLogs(Connection con, String nameSpace,
            Date lowerBound, Date upperBound, Level level, String logger,
            String message, String engine, String user, String group,
            long lastPk) throws SQLException {
        // Creation time is filtered as a half-open range: rows at lowerBound are included and rows
        // at upperBound are not.
        String sql = "SELECT " + tv.LOGGING_TABLE.pk +
                " FROM "+ tv.LOGGING_TABLE + " WHERE "
                + tv.LOGGING_TABLE.creation +" >= ?"
                + " AND " + tv.LOGGING_TABLE.creation +" < ?";
        if(nameSpace!= null)
            sql += " AND lower("+ tv.LOGGING_TABLE.namespace +") like ?" + this.getInternalEscapeClause();
        // SEVERE is always bound. A WARNING request adds a second level and so returns both severe
        // and warning entries, while any other level returns severe only. level must not be null,
        // since equals is called on it.
        sql += " AND (" + tv.LOGGING_TABLE.level + " = ?";
        if(level.equals(Level.WARNING))
            sql += " OR " + tv.LOGGING_TABLE.level + " = ?)";
        else
            sql += ")";
        // Namespace and message use LIKE and the other filters use equality. All of them compare
        // lowercased columns with lowercased arguments.
        if(logger != null)
            sql += " AND lower("+ tv.LOGGING_TABLE.logger +  ") = ?";
        if(message != null)
            sql += " AND lower(" + tv.LOGGING_TABLE.message +  ") like ?" + this.getInternalEscapeClause();
        if(engine != null)
            sql += " AND lower("+ tv.LOGGING_TABLE.engine +  ") = ?";
        if(user != null)
            sql += " AND lower("+ tv.LOGGING_TABLE.user +  ") = ?";
        if(group != null)
            sql += " AND lower("+ tv.LOGGING_TABLE.group +  ") = ?";
        PreparedStatement ps =
                con.prepareStatement(getNextNSql(sql, lastPk, tv.LOGGING_TABLE.pk.toString()));
        // The binding order must mirror the clause order above. For example, with namespace and
        // user set and level WARNING: 1 lower, 2 upper, 3 namespace, 4 SEVERE, 5 WARNING, 6 user.
        int i=1;
        ps.setTimestamp(i++,new Timestamp(lowerBound.getTime()));
        ps.setTimestamp(i++,new Timestamp(upperBound.getTime()));
        if(nameSpace!= null)
            ps.setString(i++,nameSpace.toLowerCase());
        ps.setString(i++,Level.SEVERE.toString());
        if(level.equals(Level.WARNING))
           ps.setString(i++,Level.WARNING.toString());
        if(logger != null)
            ps.setString(i++,logger.toLowerCase());
        if(message != null)
            ps.setString(i++,message.toLowerCase());
        if(engine != null)
            ps.setString(i++,engine.toLowerCase());
        if(user != null)
            ps.setString(i++,user.toLowerCase());
        if(group != null)
            ps.setString(i++,group.toLowerCase());
        ResultSet rs = ps.executeQuery();
        return getNRowsFromResultSet(0,lastPk,rs);
    }
    
    
    
    
    
    public Iterator getNextNAuditTrails(Connection con, String nameSpace,
            Date lowerBound, Date upperBound,Set eventNames, String message, String user, String group,
            long lastPk,int fetchSize) throws SQLException {
        
        String sql = "SELECT " + tv.AUDIT_TRAIL_TABLE.pk + "," + tv.AUDIT_TRAIL_TABLE.transactionId + " FROM " + tv.AUDIT_TRAIL_TABLE + " WHERE ";
        sql +=  tv.AUDIT_TRAIL_TABLE.creation +" >= ?"
                + " AND " + tv.AUDIT_TRAIL_TABLE.creation +" < ?";
        // Here the namespace is matched with LIKE on the raw column and bound unchanged, so this
        // match is case-sensitive.
        if(nameSpace != null)
            sql += " AND " + tv.AUDIT_TRAIL_TABLE.namespace +" like ?" + this.getInternalEscapeClause();
        if(message != null)
            sql += " AND " + getClobSearchString(tv.AUDIT_TRAIL_TABLE.message.toString(),message) + getInternalEscapeClause();

        if(user != null)
            sql += " AND " + tv.AUDIT_TRAIL_TABLE.user.toString().toLowerCase() +  " = ?";
        if(group != null)
            sql += " AND " + tv.AUDIT_TRAIL_TABLE.group.toString().toLowerCase() +  " = ?";
        // One equality test is added per event name, joined with OR, so three names give (event =
        // ? OR event = ? OR event = ?). An empty set adds no clause, and the binding loop below
        // then binds nothing.
        if(eventNames != null && eventNames.size() > 0){
            sql += " AND (";
            for(int i=0;i<eventNames.size();i++){
                sql += tv.AUDIT_TRAIL_TABLE.event.toString() + " = ?";
                if(i < eventNames.size() -1)
                    sql += " OR ";
            }
            sql += ")";
        }
        
        String nextNAuditTrailsSql = getNextNSql(sql, lastPk, tv.AUDIT_TRAIL_TABLE.pk.toString(), fetchSize);
        PreparedStatement ps =
                con.prepareStatement(nextNAuditTrailsSql);
        int i=1;
        ps.setTimestamp(i++,new Timestamp(lowerBound.getTime()));
        ps.setTimestamp(i++,new Timestamp(upperBound.getTime()));
        if(nameSpace!= null)
            ps.setString(i++,nameSpace);
        
        // The index advances only when setClobSearchString reports that it bound a parameter for
        // the clause from getClobSearchString.
        if(message != null){
            boolean isClob = setClobSearchString(ps,i,message);
            if(isClob)
                i++;
        }
        
        if(user != null)
            ps.setString(i++,user);
        if(group != null)
            ps.setString(i++,group);
        
        // Each element must be a String because of the cast. The iterator yields exactly as many
        // values as the OR list has placeholders.
        if(eventNames != null)
            for(Iterator it = eventNames.iterator();it.hasNext();){
                String type = (String) it.next();
                ps.setString(i++,type);
            }
        ResultSet rs = ps.executeQuery();
        
        return getNAuditTrailRowsFromResultSet(0,lastPk,rs);
    }

    public Iterator getNextNActionHistories(Connection con,
            String flowChartName, Date lowerBound, Date upperBound, long lastPk)
            throws SQLException {
        // A row matches if its enter, start or exit time falls in [lowerBound, upperBound). It
        // also matches if it entered before lowerBound and either exited at or after lowerBound or
        // has exit_time -1. Only rows with an action name count.
        String internalSql = "SELECT " + tv.RUN_HISTORY_TABLE.pk + " FROM " + tv.RUN_HISTORY_TABLE + " WHERE " +
                "(" +
                "(" + tv.RUN_HISTORY_TABLE.enter_time + " >= ? AND " + tv.RUN_HISTORY_TABLE.enter_time + " < ? )" + 
                " OR " +
                "(" + tv.RUN_HISTORY_TABLE.start_time + " >= ? AND " + tv.RUN_HISTORY_TABLE.start_time + " < ? )" +
                " OR " + 
                "(" + tv.RUN_HISTORY_TABLE.exit_time + " >= ? AND " + tv.RUN_HISTORY_TABLE.exit_time + " < ? ) " +
                 " OR "+ 
                "(" + tv.RUN_HISTORY_TABLE.enter_time + " < ? AND (" + tv.RUN_HISTORY_TABLE.exit_time + " >= ? OR " +
                tv.RUN_HISTORY_TABLE.exit_time + " = ? ))" + 
                ") AND " + tv.RUN_HISTORY_TABLE.action_name + " IS NOT NULL AND lower(" + 
                tv.RUN_HISTORY_TABLE.namespace + ") = ? ";
        
        String finalSql = getNextNSql(internalSql,lastPk,tv.RUN_HISTORY_TABLE.pk.toString());

        PreparedStatement ps = con.prepareStatement(finalSql);
        // Times are bound as epoch milliseconds. Indexes 7 and 8 both take lowerBound, 9 takes -1,
        // and 10 takes the lowercased flowChartName, which is compared with the namespace column.
        ps.setLong(1, lowerBound.getTime());
        ps.setLong(2, upperBound.getTime());
        ps.setLong(3, lowerBound.getTime());
        ps.setLong(4, upperBound.getTime());
        ps.setLong(5, lowerBound.getTime());
        ps.setLong(6, upperBound.getTime());
        ps.setLong(7, lowerBound.getTime());
        ps.setLong(8, lowerBound.getTime());
        ps.setLong(9, -1);
        ps.setString(10, flowChartName.toLowerCase());
        ResultSet rs = ps.executeQuery();
        return getNHistoryRowsFromResultSet(0,lastPk,rs);
    }
    
    public Iterator getNextNHistories(Connection con, String namespace, String actionName, Date lowerBound,Date upperBound,long lastPk) throws SQLException {
        
        // The time filter applies only when both bounds are given. If either bound is null, the
        // clause and its nine parameters are left out.
        boolean actionHistory = actionName != null;
        boolean bounded = lowerBound != null && upperBound != null;
        String searchStr = namespace;
        

        
        String sql = "SELECT " + tv.RUN_HISTORY_TABLE.pk + " FROM " + tv.RUN_HISTORY_TABLE + " WHERE ";
        if(bounded){
            sql +=  "(";
            sql += "(" + tv.RUN_HISTORY_TABLE.enter_time + " >= ? AND " + tv.RUN_HISTORY_TABLE.enter_time + " < ? )";
            sql += " OR ";
            sql += "(" + tv.RUN_HISTORY_TABLE.start_time + " >= ? AND " + tv.RUN_HISTORY_TABLE.start_time + " < ? )";
            sql += " OR ";
            sql += "(" + tv.RUN_HISTORY_TABLE.exit_time + " >= ? AND " + tv.RUN_HISTORY_TABLE.exit_time + " < ? )";
            sql += " OR ";
            sql += "(" + tv.RUN_HISTORY_TABLE.enter_time + " < ? AND (" + tv.RUN_HISTORY_TABLE.exit_time + " >= ? OR " +
                tv.RUN_HISTORY_TABLE.exit_time + " = ? ))";
            sql += ") AND ";
        }
        
        // With an action name, the action and the namespace must both match ignoring case, so
        // namespace must then be non-null.
        if(actionHistory){
            sql += "lower(" + tv.RUN_HISTORY_TABLE.action_name  + ") = ? AND lower(" + tv.RUN_HISTORY_TABLE.namespace + ") = ? ";
        }
        else{
            // Without an action name, only rows with no action name are searched. When isDirectory
            // accepts the namespace, % is appended so that LIKE matches every name starting with
            // it. A wildcard namespace goes to LIKE as given, and any other namespace must match
            // exactly.
            sql += tv.RUN_HISTORY_TABLE.action_name  + " IS NULL AND lower(" + tv.RUN_HISTORY_TABLE.namespace + ") ";
            if(isDirectory(namespace)){
                sql += " LIKE ?";
                searchStr += "%";
            }
            else if(isWildCardQuery(namespace)){
                sql += " LIKE ?";
            }
            else{
                sql += " = ?";
            }
        }
        String finalSql = getNextNSql(sql,lastPk,tv.RUN_HISTORY_TABLE.pk.toString());

        PreparedStatement ps = con.prepareStatement(finalSql);
        // The parameter count follows the branches. A bounded action query binds 11 values (nine
        // times, the action and the namespace), and an unbounded namespace query binds just one.
        int index=1;
        if(bounded){
            ps.setLong(index++, lowerBound.getTime());
            ps.setLong(index++, upperBound.getTime());
            ps.setLong(index++, lowerBound.getTime());
            ps.setLong(index++, upperBound.getTime());
            ps.setLong(index++, lowerBound.getTime());
            ps.setLong(index++, upperBound.getTime());
            ps.setLong(index++, lowerBound.getTime());
            ps.setLong(index++, lowerBound.getTime());
            ps.setLong(index++, -1);
        }
        if(actionHistory){
            ps.setString(index++, actionName.toLowerCase());
            ps.setString(index++, namespace.toLowerCase());
        }
        else{
            ps.setString(index++, searchStr.toLowerCase());
        }
        ResultSet rs = ps.executeQuery();
        return getNHistoryRowsFromResultSet(0,lastPk,rs);
    }

    /**
     * The generic store supplies no locking, read-only, update or row-locking text, and each of
     * these hooks returns an empty string.
     */
    protected String getLockingText() {
        return "";
    }

    public
    String getReadOnlyText(){
        return "";
    }

    public
    String getUpdateText(){
        return "";
    }
    protected String getRowLockingText() {
        return "";
    }

    /**
     * No deadlock-priority statement is supplied; null is returned in place of one.
     */
    @Override
    protected String getDeadlockPriorityQuery() {
        return null;
    }
    
    public String getIsValidSqlStatement(){
        return "";
    }

    /**
     * All three limiting fragments are empty and makeDatabaseSpecificMaxResultsQuery returns its
     * query unchanged, so this store writes no row limit into the SQL.
     */
    @Override
    protected
    String getTopLimitingText(int limit){
        return "";
    }
    @Override
    protected
    String getMiddleLimitingText(int limit){
       return "";
    }
    @Override
    protected
    String getBottomLimitingText(int limit){
        return "";
    }
    /**
     * The pool, database info and table prefix are forwarded unchanged, and a
     * DefaultFlowChartAvailable built on the same manager is passed as the strategy.
     */
    public
    DefaultSqlStore(Master manager,ConnectionPool pool,
              DatabaseInfo dbInfo,
              String tablePrefix){
        super(manager,pool,dbInfo,new DefaultFlowChartAvailable(manager),tablePrefix);
    }
}
