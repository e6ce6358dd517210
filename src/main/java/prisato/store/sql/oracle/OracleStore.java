/*
 * Stores and reads engine data in an Oracle database on top of SqlStore, using Oracle-specific SQL
 * throughout. Paged queries wrap an ordered subquery in an outer SELECT filtered by ROWNUM.
 * Primary keys come from a sequence named after each table, read through DUAL, and the
 * auto-increment hooks throw. Large text (log and audit messages, action scripts, repository
 * content) is bound as an ordinary string when no large-object adapter is present. Otherwise the
 * row is inserted with EMPTY_CLOB() values, selected again by key, and the text is streamed
 * through the adapter's writers. Every method works on the caller's Connection and never commits.
 */
package prisato.store.sql.oracle;

import flux.Action;
import flux.OracleLargeObjectAdapter;
import flux.logging.LogEntry;
import flux.logging.Logger;
import flux.repository.RepositoryElementType;

import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.NestedSQLException;
import prisato.StringUtil;
import prisato.Util;
import prisato.database.ConnectionPool;
import prisato.logging.internal.InternalAuditTrailEntry;
import prisato.store.sql.DatabaseInfo;
import prisato.store.sql.SqlStore;
import prisato.store.sql.Table;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class OracleStore extends SqlStore {
    
    /**
     * Oracle locks selected rows with a trailing FOR UPDATE clause, so that text is returned here.
     */
    protected String forUpdateSuffix(){return "FOR UPDATE";}
    
    /**
     * Returns the first column of up to 20 rows as Longs, one page of flow charts in a namespace.
     * base[0] is the inner query and base[1] its name value. The inner query must hold exactly two
     * placeholders, filled below with base[1] and false; the optional start name then takes
     * placeholder 3. ROWNUM is applied in the outer query, after the inner query has produced its
     * rows, so any ordering inside base[0] survives the cut.
     */
    public Iterator getNextNFlowChartsByNamespace(Connection con, String namespace, String startingFlowChartName) throws SQLException { 
        String[] base = buildQueryStringAndNameParameter(namespace, tv.FLOW_CHART_TABLE_PK + ","+ tv.FLOW_CHART_TABLE_NAME);
        String sql = "SELECT * FROM (" + base[0] + ") WHERE ";
        // The comparison is strict and done on lower case. Passing "Orders" as the last name of
        // the previous page returns only names after "orders", so that chart is not repeated and
        // case does not split the order.
        if(!StringUtil.isNullOrEmpty(startingFlowChartName)) sql += "lower(" + tv.FLOW_CHART_TABLE_NAME + ") > ? AND ";
        sql += "ROWNUM <=20";
        
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, base[1]);
        ps.setBoolean(2, false); //ps_included
        // The value is lower-cased here because the SQL lowers only the column side of this
        // comparison.
        if(!StringUtil.isNullOrEmpty(startingFlowChartName)) ps.setString(3, startingFlowChartName.toLowerCase());
        
        ResultSet rs = ps.executeQuery();
        List list = new LinkedList();
        while(rs.next()) list.add(new Long(rs.getLong(1)));
        ps.close();
        return list.iterator();
    }
    
    /**
     * Pages users 20 at a time in the way getNextNFlowChartsByNamespace pages flow charts, using
     * the inner query from buildInternalSqlForGetNextNUsers. Only the optional start id is bound,
     * so that query must contain no placeholders of its own. With no start id the first 20 rows
     * are returned.
     */
    public Iterator getNextNUsers(Connection con, String startingUserId) throws SQLException {
        String sql = "SELECT * FROM (" +
        buildInternalSqlForGetNextNUsers() + ") WHERE ";
        // Both sides are lowered, so a start id of "BOB" resumes after "bob", "Bob" and so on.
        if(!StringUtil.isNullOrEmpty(startingUserId)) sql += "lower(" + tv.USER_TABLE.username + ") > lower(?) AND ";
        sql += "ROWNUM <=20";
        
        PreparedStatement ps = con.prepareStatement(sql);
        if(!StringUtil.isNullOrEmpty(startingUserId)) ps.setString(1, startingUserId.toLowerCase());
        
        ResultSet rs = ps.executeQuery();
        List list = new LinkedList();
        while(rs.next()) list.add(new Long(rs.getLong(1)));
        ps.close();
        return list.iterator();
    }
    
    /**
     * Matches usernames against a LIKE pattern with both sides lowered, so "ad%" also finds
     * "Admin". The inner query orders by lower-cased username before ROWNUM cuts the result to 20.
     * That order is what makes the start id a valid resume point for the next page.
     */
    public Iterator getNextNUsersByPattern(Connection con, String pattern, String startingUserId) throws SQLException {
        String internalSql = "SELECT * FROM " + tv.USER_TABLE +
        " WHERE lower(" + tv.USER_TABLE.username + ") like lower(?) ORDER BY lower(" + tv.USER_TABLE.username + ")";
        String sql = "SELECT * FROM (" + internalSql + ") WHERE ";
        if(!StringUtil.isNullOrEmpty(startingUserId)) sql += "lower(" + tv.USER_TABLE.username + ") > lower(?) AND ";
        sql += "ROWNUM <=20";
        
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, pattern);
        // The start id takes placeholder 2 because the pattern always occupies placeholder 1.
        if(!StringUtil.isNullOrEmpty(startingUserId)) ps.setString(2, startingUserId.toLowerCase());
        
        ResultSet rs = ps.executeQuery();
        List list = new LinkedList();
        while(rs.next()) list.add(new Long(rs.getLong(1)));
        ps.close();
        return list.iterator();
    }
    
    /**
     * Builds the group search SQL without executing it. The caller must bind the LIKE pattern at
     * placeholder 1 and, only when startinGroupName is non-empty, the last group name of the
     * previous page at placeholder 2. Lower-casing both values is left to lower() in the SQL.
     */
    public String getNextNGroupsByPatternSql(String startinGroupName) {
        String internalSql = "SELECT * FROM " + tv.GROUP_TABLE +
        " WHERE lower(" + tv.GROUP_TABLE.name + ") like lower(?) ORDER BY lower(" +
        tv.GROUP_TABLE.name + ")";
        String sql = "SELECT * FROM (" + internalSql + ") WHERE ";
        if(!StringUtil.isNullOrEmpty(startinGroupName)) 
            sql += "lower(" + tv.GROUP_TABLE.name + ") > lower(?) AND ";
        sql += "ROWNUM <=20";
        return sql;
    }
    
    /**
     * Caps any query at maxCount rows. For example, "SELECT a FROM t" with 50 becomes "SELECT *
     * FROM (SELECT a FROM t) WHERE ROWNUM <=50".
     */
    public String makeDatabaseSpecificMaxResultsQuery(String query, int maxCount){
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM (")
            .append(query)
            .append(") WHERE ROWNUM <=")
            .append(maxCount);
        return sb.toString();
    }
    
    /**
     * Returns SQL for the next fetchCount rows after lastPk, ordered by columnName. internalSql
     * must not already end in ORDER BY. A lastPk of -1 means the first page and adds no
     * placeholder; any other value adds one "> ?" placeholder, which the caller binds after any
     * placeholders in internalSql. For example, ("SELECT * FROM T", 40, "PK", 10) gives "SELECT *
     * FROM (SELECT * FROM T ORDER BY PK ASC) WHERE PK > ? AND ROWNUM <=10".
     */
    public String getNextNSql(String internalSql, long lastPk, String columnName, int fetchCount){
        internalSql += " ORDER BY " + columnName + " ASC";
        String sql = "SELECT * FROM (" + internalSql + ") WHERE ";
        if(lastPk != -1) sql += columnName + " > ? AND ";
        sql += "ROWNUM <=" + fetchCount;
        return sql;
    }
   
    /**
     * Returns no locking text, so nothing is added where this text is requested.
     */
    protected String getLockingText(){return "";}
    
    /**
     * Returns a condition with the search text written into the SQL itself. For column MSG and
     * message "it's%", the % is dropped and the quote doubled, giving "(dbms_lob.instr(MSG,
     * 'it''s') > 0)". instr returns a 1-based position, or 0 when the text is absent.
     */
    public String getClobSearchString(String columnName, String message){
        // The % that a * of the user's pattern became is removed, because dbms_lob.instr matches
        // text literally and has no wildcards; an _ is kept and matched as itself.
        message = message.replaceAll("%","");
        // The message is embedded as a SQL literal, so quotes must be escaped.
        message = message.replace("'", "''");
        StringBuffer sb = new StringBuffer();
        sb.append("(dbms_lob.instr(")
            .append(columnName)
            .append(", '")
            .append(message)
            .append("') > 0)");
        return sb.toString();
    }
    
    /**
     * Binds nothing and returns false, in line with getClobSearchString, which puts the text into
     * the SQL instead of a placeholder.
     */
    public boolean setClobSearchString(PreparedStatement ps, int index, String value) throws SQLException {
        return false;
    }
    
    /**
     * Inserts a log row keyed by the next value of the logging table's sequence. Without an
     * adapter all nine columns, message included, are bound in one INSERT. With an adapter the
     * message column gets EMPTY_CLOB() first. The row is then selected by its key and the message
     * streamed in. That order is required, because a CLOB writer can only be obtained from a row
     * that already exists.
     */
    public void addLogEntry(Connection con, LogEntry logEntry) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT " + tv.LOGGING_TABLE +
        "_SEQ.NEXTVAL FROM DUAL");
        
        ResultSet rs = ps.executeQuery();
        // NEXTVAL from DUAL yields exactly one row, so the result of next() is not checked.
        rs.next();
        long pk = rs.getLong(1);
        
        OracleLargeObjectAdapter adapter = tv.LOGGING_TABLE.adapter;
        if (adapter == null) {
            
            ps = con.prepareStatement(tv.LOGGING_TABLE.makeInsertIntoTableSql());
            
            ps.setLong(1, pk);
            ps.setString(2, logEntry.getEngineName());
            ps.setString(3, logEntry.getUsername());
            ps.setString(4, logEntry.getGroupname());
            ps.setString(5, logEntry.getNamespace());
            ps.setString(6, logEntry.getLogger());
            ps.setString(7, logEntry.getLoggingLevel().toString());
            ps.setTimestamp(8, new Timestamp(logEntry.getTimestamp().getTime()));
            ps.setString(9, logEntry.getMessage());
            
            ps.executeUpdate();
        }
        else {
            // This positional INSERT has no column list, so the eight placeholders and the
            // trailing EMPTY_CLOB() must match the table's column order, with the message column
            // last.
            ps = con.prepareStatement("INSERT INTO " + tv.LOGGING_TABLE + 
                    " VALUES(?,?,?,?,?,?,?,?,EMPTY_CLOB())");
            
            ps.setLong(1, pk);
            ps.setString(2, logEntry.getEngineName());
            ps.setString(3, logEntry.getUsername());
            ps.setString(4, logEntry.getGroupname());
            ps.setString(5, logEntry.getNamespace());
            ps.setString(6, logEntry.getLogger());
            ps.setString(7, logEntry.getLoggingLevel().toString());
            ps.setTimestamp(8, new Timestamp(logEntry.getTimestamp().getTime()));
            
            ps.executeUpdate();
            
            // Write the CLOB data to the table.
            ps = con.prepareStatement("SELECT " + tv.LOGGING_TABLE.message + " FROM " + tv.LOGGING_TABLE + 
                    " WHERE " + tv.LOGGING_TABLE.pk +"= ?");
            
            ps.setLong(1, pk);
            
            rs = ps.executeQuery();
            // If the fresh row is not found, nothing is written and the message column keeps its
            // empty CLOB.
            if (rs.next()) {
                Writer aos = null;
                try {
                    aos = adapter.getClobWriter(rs, tv.LOGGING_TABLE.message.toString());
                    // A null message leaves the column as an empty CLOB rather than NULL. Closing
                    // the writer in finally completes the write, and an IOException on close is
                    // ignored.
                    if(logEntry.getMessage() != null) aos.write(logEntry.getMessage());
                } 
                catch (Exception e) {
                    throw new NestedSQLException(e);
                }
                finally{
                    try{
                        if (aos != null)
                            aos.close();
                    }
                    catch(IOException e){}
                }
            }
            ps.close();
        }//if adapter == null
    }
    
    /**
     * Works like addLogEntry, with two further columns (action name and run-history key) that come
     * after the message. In the CLOB path the message slot is the literal EMPTY_CLOB(), so those
     * two values move to placeholders 9 and 10 while still filling columns 10 and 11.
     */
    public void addAuditTrailEntry(Connection con, InternalAuditTrailEntry internalAuditTrailEntry) throws SQLException {
        long pk = getNextSequence(con, tv.AUDIT_TRAIL_TABLE);
        OracleLargeObjectAdapter adapter = tv.AUDIT_TRAIL_TABLE.adapter;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        if (adapter == null) {
            
            ps = con.prepareStatement(tv.AUDIT_TRAIL_TABLE.makeInsertIntoTableSql());
            
            ps.setLong(1, pk);
            ps.setString(2, internalAuditTrailEntry.getEngineName());
            ps.setString(3, internalAuditTrailEntry.getUser());
            ps.setString(4, internalAuditTrailEntry.getGroup());
            ps.setString(5, internalAuditTrailEntry.getNamespace());
            ps.setString(6, internalAuditTrailEntry.getEventName());
            ps.setString(7, internalAuditTrailEntry.getTransactionId());
            ps.setTimestamp(8, internalAuditTrailEntry.getTimestamp());
            ps.setString(9, internalAuditTrailEntry.getMessage());
            // setObject with an explicit SQL type lets a null action name or run-history key be
            // bound as a typed NULL.
            ps.setObject(10, internalAuditTrailEntry.getActionName(), Types.VARCHAR);
            ps.setObject(11, internalAuditTrailEntry.getFkRunHistoryPk(), Types.BIGINT);
            
            ps.executeUpdate();
        }
        else {
            ps = con.prepareStatement("INSERT INTO " + tv.AUDIT_TRAIL_TABLE + 
            " VALUES(?,?,?,?,?,?,?,?,EMPTY_CLOB(),?,?)");
            
            ps.setLong(1, pk);
            ps.setString(2, internalAuditTrailEntry.getEngineName());
            ps.setString(3, internalAuditTrailEntry.getUser());
            ps.setString(4, internalAuditTrailEntry.getGroup());
            ps.setString(5, internalAuditTrailEntry.getNamespace());
            ps.setString(6, internalAuditTrailEntry.getEventName());
            ps.setString(7, internalAuditTrailEntry.getTransactionId());
            ps.setTimestamp(8, internalAuditTrailEntry.getTimestamp());
            ps.setObject(9, internalAuditTrailEntry.getActionName(), Types.VARCHAR);
            ps.setObject(10, internalAuditTrailEntry.getFkRunHistoryPk(), Types.BIGINT);
            ps.executeUpdate();
            
            // Write the CLOB data to the table.
            ps = con.prepareStatement("SELECT " + tv.AUDIT_TRAIL_TABLE.message + " FROM " + tv.AUDIT_TRAIL_TABLE + 
            " WHERE " + tv.AUDIT_TRAIL_TABLE.pk +"= ?");
            
            ps.setLong(1, pk);
            
            rs = ps.executeQuery();
            if (rs.next()) {
                Writer aos = null;
                try {
                    aos = adapter.getClobWriter(rs, tv.LOGGING_TABLE.message.toString());
                    if(internalAuditTrailEntry.getMessage() != null) aos.write(internalAuditTrailEntry.getMessage());
                } 
                catch (Exception e) {
                    throw new NestedSQLException(e);
                }
                finally{
                    try{
                        if (aos != null)
                            aos.close();
                    }
                    catch(IOException e){}
                }//try
            }
            ps.close();
        }//if adapter == null
    }
    
    /**
     * Inserts one action row. The adapter class named in the configuration is instantiated
     * reflectively on each call, and any failure there surfaces as IllegalStateException. Column
     * 9, the join-point key, is always stored as NULL, and skippable is stored as 1 or 0.
     */
    public void addActionTableEntry(Connection con, Long actionPk, Action action, long flowChartPk) throws SQLException {
        
        OracleLargeObjectAdapter adapter = null;
        if(master.getConfiguration().getOracleLargeObjectAdapter() != null){
            try {
                adapter = (OracleLargeObjectAdapter)ClassForName.forName
                (master.getConfiguration().getOracleLargeObjectAdapter()).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
        
        // The inline path is taken when there is no adapter or when both scripts are null. For
        // example, with an adapter and only a prescript, the CLOB path runs. With both scripts
        // null, the inline INSERT binds two NULLs and no second query is needed.
        if (adapter == null || 
                (action.getPrescript()==null && action.getPostscript()==null)) {
            PreparedStatement ps = con.prepareStatement(tv.ACTION_TABLE.makeInsertIntoTableSql());
            
            ps.setLong(1, actionPk); //pk
            ps.setString(2, action.getClass().getName()); //action_type
            ps.setLong(3, flowChartPk); //fk_flow_chart
            ps.setString(4, action.getName()); //name
            ps.setBoolean(5, action.isStartAction()); //isStartAction
            ps.setBoolean(6, action.isJoinPoint()); //isJoinPoint
            ps.setBoolean(7, action.isTransactionBreak()); //isTransactionBreak
            ps.setString(8, action.getTimeoutExpression()); //timoutString
            ps.setObject(9, null, Types.BIGINT); //fk_join_point_action_pk (long)
            ps.setString(10, action.getPrescriptLanguage()); //prescriptLanguage
            ps.setString(11, action.getPostscriptLanguage()); //postscriptLanguage
            ps.setString(12, action.getPrescript()); //prescript
            ps.setString(13, action.getPostscript()); //postscript
            ps.setInt(14, action.isSkippable()? 1 : 0); //skippable
            
            ps.executeUpdate();
        }
        else {
            // Columns 12 and 13 (the scripts) start as EMPTY_CLOB() and are filled after the
            // insert.
            String sql = "INSERT INTO " + tv.ACTION_TABLE + 
                    " VALUES(?,?,?,?,?,?,?,?,?,?,?,EMPTY_CLOB(),EMPTY_CLOB()";
            
            // skippable
            sql += ",?";
            
            sql += ")";
            PreparedStatement ps = con.prepareStatement(sql);
            
            ps.setLong(1, actionPk); //pk
            ps.setString(2, action.getClass().getName()); //action_type
            ps.setLong(3, flowChartPk); //fk_flow_chart
            ps.setString(4, action.getName()); //name
            ps.setBoolean(5, action.isStartAction()); //isStartAction
            ps.setBoolean(6, action.isJoinPoint()); //isJoinPoint
            ps.setBoolean(7, action.isTransactionBreak()); //isTransactionBreak
            ps.setString(8, action.getTimeoutExpression()); //timoutString
            ps.setObject(9, null, Types.BIGINT); //fk_join_point_action_pk (long)
            ps.setString(10, action.getPrescriptLanguage()); //prescriptLanguage
            ps.setString(11, action.getPostscriptLanguage()); //postscriptLanguage
            // Placeholder 12 lands in column 14, because the two EMPTY_CLOB() literals take
            // columns 12 and 13 without placeholders.
            ps.setInt(12, action.isSkippable()? 1 : 0); //skippable
            
            ps.executeUpdate();
            
            // Write the CLOB data to the action table.
            ps = con.prepareStatement("SELECT " + tv.ACTION_TABLE_PRE_SCRIPT + "," + tv.ACTION_TABLE_POST_SCRIPT +
                    " FROM " + tv.ACTION_TABLE + " WHERE " + tv.ACTION_TABLE_PK + "= ?");
            ps.setLong(1, actionPk);
            
            ResultSet rs = ps.executeQuery();
            // Both writers come from the same selected row. A null script leaves its column as an
            // empty CLOB, and if the row is not found neither script is written.
            if (rs.next()) {
            	Writer preWriter = null;
            	Writer postWriter = null;
                try {
					preWriter = adapter.getClobWriter(rs, tv.ACTION_TABLE_PRE_SCRIPT.toString());
					postWriter = adapter.getClobWriter(rs, tv.ACTION_TABLE_POST_SCRIPT.toString());
                    if(action.getPrescript() != null) preWriter.write(action.getPrescript());
                    if(action.getPostscript() != null) postWriter.write(action.getPostscript());
                } 
            		catch (Exception e) {
                    throw new NestedSQLException(e);
                }
            		finally{
                    try{
                        if (preWriter != null)
                            preWriter.close();
                        if (postWriter != null)
                            postWriter.close();
                    }
                    catch(IOException e){}
                }
            }
            ps.close();
        }//if adapter == null
    }
    
    /**
     * Adds or replaces a repository entry by name. A key is drawn from the repository sequence
     * before the branch, so each call consumes one value even when the update path is taken.
     */
    public void putFlowChartInRepository(Connection con,
            String name, String flowChartXml, String description,
            RepositoryElementType type, Long ownerPk,
            Logger log, boolean overwrite) throws SQLException { 
        
        PreparedStatement ps = con.prepareStatement("SELECT " + tv.REPOSITORY_TABLE +
        "_SEQ.NEXTVAL FROM DUAL");
        
        ResultSet rs = ps.executeQuery();
        rs.next();
        long pk = rs.getLong(1);
        ps.close();
        
        OracleLargeObjectAdapter adapter = tv.LOGGING_TABLE.adapter;
        
        // The count of entries already stored under this name, as returned by
        // REPOSITORY_TABLE.size, decides between insert, update and failure.
        Long size = new Long(getTableValidator().REPOSITORY_TABLE.size(con, name));
        // Without overwrite, an existing entry makes the call throw a SQLException with no
        // message. With overwrite and no entry, the call repeats itself with overwrite false,
        // which inserts and draws a second sequence value. For example, overwrite=true with count
        // 0 inserts, while overwrite=false with count 1 throws.
        if(!overwrite){
            if(size.longValue() != 0) throw new SQLException();

            if (adapter == null) 
                oracleInsertFlowChartIntoRepositoryWithNullAdapter(con, pk, name, flowChartXml, description, ownerPk, type);
            else 
                oracleInsertFlowChartIntoRepositoryWithAdapter(con, pk, name, ownerPk, type, adapter, flowChartXml, description);
        }
        else if(size > 0){
            if (adapter == null) 
                updateFlowChartInRepository(con, flowChartXml, description, ownerPk, type, name);
            else 
                oracleUpdateFlowChartInRepositoryWithAdapter(con, ownerPk, type, name, adapter, flowChartXml, description);
        }
        else 
            putFlowChartInRepository(con, name, flowChartXml, description, type, ownerPk, log, false);
    }

    /**
     * Resets content and description to EMPTY_CLOB() and sets owner, last-modified date and type
     * on rows whose namespace column equals name. It then selects the row again by name and
     * streams both texts in. A type whose text equals "FLOW_CHART", ignoring case, is stored as 0,
     * and any other type as 1.
     */
    private final void oracleUpdateFlowChartInRepositoryWithAdapter(Connection con, Long ownerPk, RepositoryElementType type, 
            String name, OracleLargeObjectAdapter adapter, String flowChartXml, String description) throws SQLException{
        PreparedStatement ps = con.prepareStatement("UPDATE " + tv.REPOSITORY_TABLE + " SET " +
                tv.REPOSITORY_TABLE.content.toString()+ " = EMPTY_CLOB(), " +
                tv.REPOSITORY_TABLE.description.toString() + " = EMPTY_CLOB(), " +
                tv.REPOSITORY_TABLE.owner.toString() + " = ?, " +
                tv.REPOSITORY_TABLE.last_modified.toString() + " = ?, " + 
                tv.REPOSITORY_TABLE.type.toString()+" = ? WHERE " +
                tv.REPOSITORY_TABLE.namespace.toString() + " = ?");
        
        // counter starts at 1 and advances after each bind, so the four values fill the
        // placeholders in the order they appear in the UPDATE text.
        int counter = 1;
        //3:___owner___(long)
        if(ownerPk != null)
             ps.setLong(counter++, ownerPk.longValue());
        else
             ps.setNull(counter++, Types.BIGINT);
        //4:___last_modified___(Date)
        ps.setDate(counter++, new Date(new java.util.Date().getTime()));
        //5:___type___(int)
        ps.setInt(counter++, type.toString().equalsIgnoreCase("FLOW_CHART") ? 0 : 1);
        //6:___name___(String)
        ps.setString(counter++, name);
        
        ps.executeUpdate();
//      Write the CLOB data to the repository table.
        ps = con.prepareStatement("SELECT * FROM " + tv.REPOSITORY_TABLE +
                " WHERE " + tv.REPOSITORY_TABLE.namespace + " = ?");
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();

        // Only the first matching row receives the new text, since next() is called once.
        if (rs.next()) {
            Writer flowChartXmlWriter = null;
            Writer descriptionWriter = null;
            try {
            	flowChartXmlWriter = adapter.getClobWriter(rs, tv.REPOSITORY_TABLE.content.toString());
            	descriptionWriter = adapter.getClobWriter(rs, tv.REPOSITORY_TABLE.description.toString());
                if(flowChartXml != null) flowChartXmlWriter.write(flowChartXml);
                if(description != null) descriptionWriter.write(description);
            } 
            catch (Exception e) {
                throw new NestedSQLException(e);
            }
            finally{
                try{
                    if (flowChartXmlWriter != null)
                    	flowChartXmlWriter.close();
                    if (descriptionWriter != null)
                    	descriptionWriter.close();
                }
                catch(IOException e){}
            }
        }
        ps.close();
    }

    /**
     * Inserts pk, name, two EMPTY_CLOB() values, owner, two timestamps and type in table column
     * order, then selects content and description by pk and streams the texts in. The added and
     * last-modified timestamps come from separate clock reads, so they can differ by a few
     * milliseconds.
     */
    private final void oracleInsertFlowChartIntoRepositoryWithAdapter(Connection con, long pk, String name, Long ownerPk,
            RepositoryElementType type, OracleLargeObjectAdapter adapter, String flowChartXml, String description) throws SQLException{
        PreparedStatement ps = con.prepareStatement("INSERT INTO " + tv.REPOSITORY_TABLE +
                " VALUES(?,?,EMPTY_CLOB(),EMPTY_CLOB(),?,?,?, ?)");
        
        ps.setLong(1, pk);
        ps.setString(2, name);
        ps.setObject(3, ownerPk, Types.BIGINT);

        ps.setTimestamp(4 , new Timestamp((new java.util.Date()).getTime()));
        ps.setTimestamp(5 , new Timestamp((new java.util.Date()).getTime()));
        ps.setInt(6, Util.convertRepositoryElementTypeToInt(type));
        
        ps.executeUpdate();
        
        // Write the CLOB data to the repository table.
        ps = con.prepareStatement("SELECT " + tv.REPOSITORY_TABLE.content
                + ", " + tv.REPOSITORY_TABLE.description+ " FROM " + tv.REPOSITORY_TABLE + 
                " WHERE " + tv.REPOSITORY_TABLE.pk +"= ?");
        
        ps.setLong(1, pk);
        
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            Writer flowChartXmlWriter = null;
            Writer descriptionWriter = null;
            try {
                flowChartXmlWriter = adapter.getClobWriter
                (rs, tv.REPOSITORY_TABLE.content.toString());
                
                descriptionWriter = adapter.getClobWriter(rs, tv.REPOSITORY_TABLE.description.toString());
                if(flowChartXml != null) flowChartXmlWriter.write(flowChartXml);
                if(description != null) descriptionWriter.write(description);
            } 
            catch (Exception e) {
                throw new NestedSQLException(e);
            }
            finally{
                try{
                    if (flowChartXmlWriter != null)
                        flowChartXmlWriter.close();
                    if (descriptionWriter != null)
                        descriptionWriter.close();
                }
                catch(IOException e){}
            }
        }
        ps.close();
    }
    
    /**
     * Binds all eight repository columns directly, content and description included, as plain
     * strings in the table's column order.
     */
    private final void oracleInsertFlowChartIntoRepositoryWithNullAdapter(Connection con, long pk,
            String name, String flowChartXml, String description, Long ownerPk, RepositoryElementType type) throws SQLException {
        
        PreparedStatement ps = con.prepareStatement(tv.REPOSITORY_TABLE.makeInsertIntoTableSql());
        
        ps.setLong(1, pk);
        //1(namespace)String
        ps.setString(2, name);
        //2(content)String
        ps.setString(3, flowChartXml);
        //3(description)String
        ps.setString(4, description);
        //4(owner)Long
        ps.setObject(5, ownerPk, Types.BIGINT);
        //5(added)Date
        ps.setTimestamp(6 , new Timestamp((new java.util.Date()).getTime()));
        //6(last_modified)Date
        ps.setTimestamp(7 , new Timestamp((new java.util.Date()).getTime()));
        //7(type)int
        ps.setInt(8, Util.convertRepositoryElementTypeToInt(type));
        
        ps.executeUpdate();
    }
    
    /**
     * Records the start of a flow chart run and returns the new row's key from the run history
     * sequence. Exit time is stored equal to the start and duration as -1. startOfRunTime is taken
     * as epoch milliseconds, both as a plain long and as the timestamp column.
     */
    public long insertRunHistoryEntryForFlowChart
    (Connection con, String flowChartName, long startOfRunTime, Logger log) throws SQLException {
        long pk = getNextSequence(con, tv.RUN_HISTORY_TABLE);
        
        PreparedStatement ps = con.prepareStatement
        (tv.RUN_HISTORY_TABLE.makeInsertIntoTableSql());
        
        //0: pk (long)
        ps.setLong(1, pk);
        //1: flow_chart_name (String)
        ps.setString(2, flowChartName);
        //2: action_name (String)
        ps.setString(3, null);
        //3: enter_time (long)
        ps.setLong(4, startOfRunTime);
        //4: exit_time (long)
        ps.setLong(5, startOfRunTime);
        //5: duration (long)
        ps.setLong(6, -1);
        //6: timestamp (Timestamp)
        ps.setTimestamp(7, new Timestamp(startOfRunTime));
        //7: is_flow_chart (boolean)
        ps.setBoolean(8, true);
        //8: was_exception_thrown (boolean)
        ps.setBoolean(9, false);
        
        ps.executeUpdate();
        
        return pk;
    }
    
    /**
     * Records an action's entry into the run history. Exit time and duration are stored as -1,
     * enterTime fills both the enter time and the timestamp column, and the new row's key is
     * returned.
     */
    public long insertRunHistoryEntryForAction
    (Connection con, String flowChartName, String actionName, 
    long enterTime, Logger log) throws SQLException {
        long pk = getNextSequence(con, tv.RUN_HISTORY_TABLE);
        
        PreparedStatement ps = con.prepareStatement
        (tv.RUN_HISTORY_TABLE.makeInsertIntoTableSql());
        
        //0: pk (Long)
        ps.setLong(1, pk);
        //1: flow_chart_name (String)
        ps.setString(2, flowChartName);
        //2: action_name (String)
        ps.setString(3, actionName);
        //3: enter_time (long)
        ps.setLong(4, enterTime);
        //4: exit_time (long)
        ps.setLong(5, -1);
        //5: duration (long)
        ps.setLong(6, -1);
        //6: timestamp (Timestamp)
        ps.setTimestamp(7, new Timestamp(enterTime));
        //7: is_flow_chart (boolean)
        ps.setBoolean(8, true);
        //8: was_exception_thrown (boolean)
        ps.setBoolean(9, false);
        
        ps.executeUpdate();
        
        return pk;
    }
    
    /**
     * Reads the next value of the sequence named after the table's string form plus "_SEQ"; for a
     * table shown as "T" the query is "SELECT T_SEQ.NEXTVAL FROM DUAL". Each call consumes a
     * value, so keys are unique, but gaps appear when a later insert fails.
     */
    private final long getNextSequence(Connection con, Table table) throws SQLException {
        PreparedStatement ps = con.prepareStatement
        ("SELECT " + table + "_SEQ.NEXTVAL FROM DUAL");
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getLong(1);
    }
    
    /**
     * Oracle has no auto-increment columns, so this always throws. Keys come from
     * getAutoIncrementPk instead.
     */
    public long getLastInsertId(Connection con) throws SQLException {
        throw new UnsupportedOperationException(ErrorMessages.makeOracleDoesNotSupportAutoIncrement()); 
    }
    
    public void setIdentitySQL(String sql){
        throw new UnsupportedOperationException(ErrorMessages.makeOracleDoesNotSupportAutoIncrement());
    }
    
    /**
     * Returns false because the key column receives an explicit value from getAutoIncrementPk
     * rather than being filled by the database.
     */
    protected boolean skipAutoIncrementColumn(){return false;}
    
    /**
     * Delegates to getNextSequence, so every auto-increment key here is a sequence value.
     */
    protected long getAutoIncrementPk(Connection con, Table table) throws SQLException {
        return getNextSequence(con, table);
    }
    
    /**
     * DUAL always has one row, so this query succeeds on any working connection.
     */
    public String getIsValidSqlStatement() {
        return "SELECT 1 FROM DUAL";
    }
    
    /**
     * Oracle needs no read-only, update or row-locking keywords at these points, and the empty
     * strings add nothing when concatenated.
     */
    public String getReadOnlyText() {
        return "";
    }
    
    public String getUpdateText() {
        return "";
    }
    
    protected String getRowLockingText() {
        return "";
    }
    
    /**
     * Row limits go only into the middle of a query. The top and bottom parts are empty.
     */
    protected String getTopLimitingText(int limit) {
        return "";
    }
    
    /**
     * For a limit of 5 this returns " AND rownum <= 5". It starts with AND, so it can only follow
     * an existing WHERE condition.
     */
    protected String getMiddleLimitingText(int limit) {
        return new StringBuffer(" AND rownum <= ").append(limit).toString();
    }
    
    protected String getBottomLimitingText(int limit) {
        return "";
    }
    
    /**
     * Returns null instead of a query string.
     */
    protected String getDeadlockPriorityQuery() {
        return null;
    }
    
    /**
     * Hands the superclass an OracleJobSelectionStrategy built from the same Master, along with
     * the pool, database info and table prefix.
     */
    public OracleStore(Master m, ConnectionPool pool, DatabaseInfo dbInfo, String tablePrefix) {
        super(m, pool, dbInfo, new OracleJobSelectionStrategy(m), tablePrefix);
    }
}
