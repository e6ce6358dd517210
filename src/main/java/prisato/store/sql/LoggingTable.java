package prisato.store.sql;

import flux.Configuration;
import flux.DatabaseType;
import flux.OracleLargeObjectAdapter;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.Attribute;
import prisato.ClassForName;
import prisato.enginecommands.CommandUtil;
import prisato.logging.LogEntryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Contains information about logging
 * <br>
 * - PK (long)
 * <br>
 * - ENGINE (String)
 * <br>
 * - USERNAME (String)
 * <br>
 * - GROUPNAME (String)
 * <br>
 * - NAMESPACE (String)
 * <br>
 * - LOGGER_TYPE (String)
 * <br>
 * - LOGGING_LEVEL (String)
 * <br>
 * - CREATION (timestamp)
 * <br>
 * - MESSAGE (larger text field value)
 */
public class LoggingTable extends Table
{    
    /* The alias name for the LoggingTable */
    public static final String TABLE_NAME = "LOGGING";

    /* Constants, name for each column */
    public static final String engineColumnName = "ENGINE";
    public static final String userColumnName = "USERNAME";
    public static final String groupColumnName = "GROUPNAME";
    public static final String namespaceColumnName = "NAMESPACE";
    public static final String loggerColumnName = "LOGGER_TYPE";
    public static final String levelColumnName = "LOGGING_LEVEL";
    public static final String creationColumnName = "CREATION";
    public static final String messageColumnName = "MESSAGE";
    
    /**
     * The pk is declared here because this table is built with the five-argument super constructor
     * and creates its own identity pk column.
     */
    public final Column pk;
    public final Column engine;
    public final Column namespace;
    public final Column logger;
    public final Column level;
    public final Column creation;
    public final Column message;
    public final Column user;
    public final Column group;    
    public final OracleLargeObjectAdapter adapter;

    /**
     * Returun the log entry for the given pk, null if pk was not found
     */
    public LogEntryImpl getByPk(Connection con, long pk)
    throws SQLException
    {
        LogEntryImpl retVal = null;
        final PreparedStatement ps = con.prepareStatement(
            new StringBuffer().append("SELECT * FROM ").append(this).append(" WHERE ").append(this.pk).append(" = ?").
            toString()
        );
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // Columns are read by name, so a renamed message column such as MEZZAGE is still found
            // through message.toString().
            final String engineName = rs.getString(engine.toString());
            final String userName = rs.getString(user.toString());
            final String groupName = rs.getString(group.toString());
            // The stored namespace includes the group name, which is stripped off before the entry
            // is returned.
            final String nameSpace = getNamespace(groupName, rs.getString(namespace.toString()));
            retVal = new LogEntryImpl(engineName,
                                      userName,
                                      groupName,
                                      nameSpace,
                                      rs.getString(logger.toString()),
                                      getLevel(rs.getString(level.toString())),
                                      rs.getTimestamp(creation.toString()),
                                      DatabaseUtils.convertClobToString(rs.getObject(message.toString())));
            retVal.setPk(pk);
        }
        return retVal;
    }
    
    /**
     * Only WARNING and SEVERE are recognised. Any other stored level, or a null level, gives null.
     */
    protected Level getLevel(final String level) {
        if (Level.WARNING.toString().equals(level)) 
            return Level.WARNING;
        if (Level.SEVERE.toString().equals(level))
            return Level.SEVERE;
        else
            return null;
    }
    
    /**
     * Remove all log entries that are older than timestamp
     *
     * @param con Connection: con
     * @param timestamp Timestamp: remove all entries collected before this one
     * @exception SQLException: if cleanup fails.
     */
    public void prune(final Connection con, Timestamp timestamp) throws SQLException {
        final PreparedStatement ps = con.prepareStatement(
            new StringBuffer().
            append("DELETE FROM ").append(this).append(" WHERE ").append(creation).append(" < ?").
            toString()
        );
        // Entries created exactly at the timestamp are kept, because the comparison is strict.
        ps.setTimestamp(1, timestamp);
        ps.executeUpdate();
    }
    
    /**
     * Removes the group name from the given namespace.
     * 
     * @param group String: the group name of the entry (can be null).
     * @param nameSpace String: the namespace name of the entry (can be null).
     * @return String: the namespace without the group name, or null.
     */
    protected String getNamespace(final String group, final String nameSpace) {
        // A null namespace is returned as is, without being passed to removeGroupName.
        if (nameSpace == null) 
            return null;
        else
            return CommandUtil.removeGroupName(group, nameSpace);
    }

    /**
     * Constructor for the LOGGING table.
     * 
     * @param dbInfo DatabaseInfo: the database information
     * @param prefix String: the table name prefix
     * @param log Logger: the logger
     * @param config Configuration: the engine configuration
     */ 
    public LoggingTable(DatabaseInfo dbInfo, String prefix, final Logger log, final Configuration config) {
        // The final argument false, together with the explicit IDENTITY pk below, means the
        // database generates the pk for each row.
        super(dbInfo, TABLE_NAME, prefix, log, false);
        pk = makeColumn(dbInfo, "PK", Types.BIGINT, new Attribute[] { Attribute.IDENTITY }, log);
        engine = makeColumn(dbInfo, engineColumnName, Types.VARCHAR, TableValidator.NOT_NULL, log);
        user = makeColumn(dbInfo, userColumnName, Types.VARCHAR, null, log);
        group = makeColumn(dbInfo, groupColumnName, Types.VARCHAR, null, log);
        namespace = makeColumn(dbInfo, namespaceColumnName, Types.VARCHAR, null, log);
        logger = makeColumn(dbInfo, loggerColumnName, Types.VARCHAR, TableValidator.NOT_NULL, log);
        level = makeColumn(dbInfo, levelColumnName, Types.VARCHAR, TableValidator.NOT_NULL, log);
        creation = makeColumn(dbInfo, creationColumnName, Types.TIMESTAMP, TableValidator.NOT_NULL, log);
        // On Sybase ASA the message column is named MEZZAGE unless MESSAGE has been mapped to another name.
        String columnName = null;
        // The rename applies only when no mapping has changed the MESSAGE name. A name mapped to
        // anything else is used unchanged.
        if (config.getDatabaseType() == DatabaseType.SYBASE_ASA && 
            dbInfo.getMappedColumnName(TABLE_NAME, messageColumnName).equals(messageColumnName))
        {
            columnName = "MEZZAGE";
        } else {
            columnName = messageColumnName;
        }      
        message = makeColumn(dbInfo, columnName, Types.CLOB, TableValidator.NOT_NULL, log);
        if (config.getOracleLargeObjectAdapter() != null) {
            try {
                // The adapter class must have a public no-argument constructor. Any failure to
                // load or create it stops construction, and only the exception message is kept.
                adapter = (OracleLargeObjectAdapter) ClassForName.forName(config.getOracleLargeObjectAdapter()).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage());
            } 
        } else {
            adapter = null;
        }
    }
}
