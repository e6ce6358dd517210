package prisato.store.sql;

import flux.Configuration;
import flux.DatabaseType;
import flux.OracleLargeObjectAdapter;
import flux.logging.Logger;

import prisato.Attribute;
import prisato.ClassForName;
import prisato.enginecommands.CommandUtil;
import prisato.logging.audittrail.AuditTrailEntryImpl;
import prisato.logging.audittrail.AuditTrailPkId;
import prisato.logging.audittrail.AuditTrailTransactionId;
import prisato.logging.audittrail.AuditTrailTransactionImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Contains the audit trail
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
 * - EVENT (String)
 * <br>
 * - TRANSACTION_ID (String)
 * <br>
 * - CREATION (timestamp)
 * <br>
 * - MESSAGE (larger text field value)
 * <br>
 * - ACTION_NAME (String)
 * <br>
 * - FK_RUN_HISTORY_PK (long)
 */
public class AuditTrailTable extends Table
{
    /* The alias name for the AuditTrailTable */
    public static final String TABLE_NAME = "AUDIT_TRAIL";

    /* Constants, name for each column */
    public static final String engineColumnName = "ENGINE";
    public static final String userColumnName = "USERNAME";
    public static final String groupColumnName = "GROUPNAME";
    public static final String namespaceColumnName = "NAMESPACE";
    public static final String eventColumnName = "EVENT";
    public static final String transactionIdColumnName = "TRANSACTION_ID";
    public static final String creationColumnName = "CREATION";
    public static final String messageColumnName = "MESSAGE";
    public static final String actionNameColumnName = "ACTION_NAME";
    public static final String fkRunHistoryPkColumnName = "FK_RUN_HISTORY_PK";

    /**
     * Calls not made inside a transaction are stored under this transaction id.
     */
    private static final String NO_TRANSACTION = "no txn";

    /**
     * The pk is declared here because this table is built with the five-argument super constructor
     * and creates its own identity pk column.
     */
    public final Column pk;
    public final Column engine;
    public final Column user;
    public final Column group;
    public final Column namespace;
    public final Column event;
    public final Column transactionId;
    public final Column creation;
    public final Column message;
    public final Column actionName;
    public final Column fkRunHistoryPk;
    public final OracleLargeObjectAdapter adapter;

    /**
     * Returns the audit trail transactions for the given pk ids, ordered by the pk of their last
     * entry. A transaction id is read once: ids in fetchedTransactionIds are skipped. An id without
     * a transaction gives a transaction of its single entry.
     */
    public SortedSet getById(Connection con, Set pkSet, SqlStore store, Set fetchedTransactionIds)
    throws SQLException
    {
        // Two transactions with the same last entry pk compare as equal, and the later one is not
        // added to the set.
        SortedSet result = new TreeSet(new Comparator() {
            public int compare(Object o1, Object o2) {
                long pk1 = ((AuditTrailTransactionImpl) o1).getLastAuditTrailEntryPk();
                long pk2 = ((AuditTrailTransactionImpl) o2).getLastAuditTrailEntryPk();
                // Compares rather than subtracts, so large pks cannot overflow the int result.
                return pk1 < pk2 ? -1 : (pk1 == pk2 ? 0 : 1);
            }
        });
        // Both statements are prepared once and reused for every id in the set.
        PreparedStatement byPk = con.prepareStatement(
            new StringBuffer().append("SELECT * FROM ").append(this).append(" WHERE ").append(this.pk).append(" = ?").
            toString()
        );
        PreparedStatement byTransaction = con.prepareStatement(
            new StringBuffer().append("SELECT * FROM ").append(this).append(" WHERE ").append(transactionId).
            append(" = ? ORDER BY ").append(this.pk).toString()
        );
        for (Iterator it = pkSet.iterator(); it.hasNext();) {
            AuditTrailPkId id = (AuditTrailPkId) it.next();
            ResultSet rs;
            // A transaction id reads every entry of its transaction, in pk order. Any other id
            // reads its single row.
            if (id instanceof AuditTrailTransactionId) {
                String txn = ((AuditTrailTransactionId) id).getTransactionId();
                // A skipped id adds nothing to this result, even though it was asked for.
                if (fetchedTransactionIds.contains(txn)) {
                    continue;
                }
                byTransaction.setString(1, txn);
                rs = byTransaction.executeQuery();
            } else {
                byPk.setLong(1, id.getPk());
                rs = byPk.executeQuery();
            }
            AuditTrailTransactionImpl transaction = null;
            // The first row supplies the engine, namespace, user, group and transaction id. Later
            // rows only add entries.
            while (rs.next()) {
                if (transaction == null) {
                    final String groupName = rs.getString(group.toString());
                    // A null namespace stays null and is not passed to removeGroupName.
                    final String nameSpace = rs.getString(namespace.toString());
                    transaction = new AuditTrailTransactionImpl(new LinkedList(),
                        rs.getString(engine.toString()),
                        nameSpace == null ? null : CommandUtil.removeGroupName(groupName, nameSpace),
                        rs.getString(user.toString()),
                        groupName,
                        rs.getString(transactionId.toString()));
                }
                Timestamp timestamp = rs.getTimestamp(creation.toString());
                transaction.addEntry(new AuditTrailEntryImpl(rs.getString(event.toString()), timestamp,
                    DatabaseUtils.convertClobToString(rs.getObject(message.toString()))));
                // Rows come in pk order, so the last row read leaves the pk of the transaction's
                // last entry.
                transaction.setLastAuditTrailEntryPk(rs.getLong(this.pk.toString()));
            }
            // Each result set is closed once it is read. The statements stay open until every id
            // is done.
            rs.close();
            // An id that matches no row adds nothing.
            if (transaction != null) {
                result.add(transaction);
                // NO_TRANSACTION is shared by all entries made outside a transaction. It names no
                // single transaction, so it is never marked as fetched.
                if (!NO_TRANSACTION.equals(transaction.getTransactionId())) {
                    fetchedTransactionIds.add(transaction.getTransactionId());
                }
            }
        }
        byPk.close();
        byTransaction.close();
        return result;
    }

    /**
     * Remove all audit trail entries that are older than timestamp
     *
     * @param con Connection: con
     * @param timestamp Timestamp: remove all entries collected before this one
     * @exception SQLException: if cleanup fails.
     */
    public void prune(final Connection con, Timestamp timestamp) throws SQLException {
        // Deletes only strictly older entries; an entry created exactly at the timestamp stays.
        final PreparedStatement ps = con.prepareStatement(
            new StringBuffer().
            append("DELETE FROM ").append(this).append(" WHERE ").append(creation).append(" < ?").
            toString()
        );
        ps.setTimestamp(1, timestamp);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Constructor for the AUDIT_TRAIL table.
     *
     * @param dbInfo DatabaseInfo: the database information
     * @param prefix String: the table name prefix
     * @param log Logger: the logger
     * @param config Configuration: the engine configuration
     */
    public AuditTrailTable(DatabaseInfo dbInfo, String prefix, final Logger log, final Configuration config) {
        super(dbInfo, TABLE_NAME, prefix, log, false);
        pk = makeColumn(dbInfo, "PK", Types.BIGINT, new Attribute[] { Attribute.IDENTITY }, log);
        engine = makeColumn(dbInfo, engineColumnName, Types.VARCHAR, TableValidator.NOT_NULL, log);
        // User, group, namespace, action name and run history pk may be null. The other columns
        // are NOT_NULL.
        user = makeColumn(dbInfo, userColumnName, Types.VARCHAR, null, log);
        group = makeColumn(dbInfo, groupColumnName, Types.VARCHAR, null, log);
        namespace = makeColumn(dbInfo, namespaceColumnName, Types.VARCHAR, null, log);
        event = makeColumn(dbInfo, eventColumnName, Types.VARCHAR, TableValidator.NOT_NULL, log);
        transactionId = makeColumn(dbInfo, transactionIdColumnName, Types.VARCHAR, TableValidator.NOT_NULL, log);
        creation = makeColumn(dbInfo, creationColumnName, Types.TIMESTAMP, TableValidator.NOT_NULL, log);
        // On Sybase ASA the message column is named MEZZAGE, as in the LOGGING table.
        String columnName = null;
        // The MEZZAGE name is used only while the mapped name of MESSAGE is still MESSAGE itself.
        if (config.getDatabaseType() == DatabaseType.SYBASE_ASA &&
            dbInfo.getMappedColumnName(TABLE_NAME, messageColumnName).equals(messageColumnName))
        {
            columnName = "MEZZAGE";
        } else {
            columnName = messageColumnName;
        }
        message = makeColumn(dbInfo, columnName, Types.CLOB, TableValidator.NOT_NULL, log);
        actionName = makeColumn(dbInfo, actionNameColumnName, Types.VARCHAR, null, log);
        fkRunHistoryPk = makeColumn(dbInfo, fkRunHistoryPkColumnName, Types.BIGINT, null, log);
        // The adapter class is named in the configuration and is made with its no-argument
        // constructor.
        if (config.getOracleLargeObjectAdapter() != null) {
            try {
                adapter = (OracleLargeObjectAdapter) ClassForName.forName(config.getOracleLargeObjectAdapter()).newInstance();
            } catch (Exception e) {
                // Any failure to load or create the adapter stops construction. Only the message
                // of the cause is kept.
                throw new IllegalStateException(e.getMessage());
            }
        } else {
            adapter = null;
        }
    }
}
