/*
 * Persists messages as rows whose body and properties columns hold the keys of separately stored
 * map variables, next to publish date, publisher and priority columns. Inserts add statements to a
 * caller's DatabaseScript: VariableInserter writes the two maps first, then the row. Removals
 * select the body, properties and key columns, then run one script per row that deletes both maps
 * through VariableDeleter before deleting the row. Reads rebuild a MessageImpl through
 * VariableFinder and put PRIORITY back into the properties map from its own column. The delivered
 * and not-delivered filters compare the key with the current-message column of the trigger table
 * held by TableValidator.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.MessageState;

import prisato.ErrorMessages;
import prisato.messaging.MessageImpl;
import prisato.messaging.selector.Selector;
import prisato.messaging.selector.ThreeValuedLogic;
import prisato.store.sql.persist.VariableDeleter;
import prisato.store.sql.persist.VariableFinder;
import prisato.store.sql.persist.VariableInserter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public class MessageTable extends Table {

    // Columns ------------------------------------------------

    private final Column body;

    /**
     * Key of the stored properties map variable; insert keeps PRIORITY out of that map and find
     * adds it back on read.
     */
    private final Column properties;

    /**
     * Publish time as a long; find copies it into publish_date, and removeMessages wraps it in a
     * Date so selectors can test it.
     */
    public final Column publishDate;

    public final Column publisher; // Long

    /**
     * Priority is kept in its own INTEGER column; checkAndReturnPriority takes it out of the
     * properties map before they are stored.
     */
    public final Column priority;

    /**
     * Set by the four-argument delete; starts as an empty string.
     */
    private String forUpdateSuffix = "";

    /**
     * Class objects are cached on first use through loadClass and shared by all instances; a
     * missing class surfaces as NoClassDefFoundError.
     */
    private static Class caseInsensitiveStringMapClass;

    private static Class integerClass;

    // Methods -----------------------------------------------

    /**
     * To delete all Messages from the database. The MessageTriggers are not
     * removed.
     */
    public long clear(final Connection con, final SqlStore store)
            throws SQLException {
        // Selects every row, so each message is removed one at a time together with its body and
        // properties variables, not by a single DELETE.
        final PreparedStatement ps = con.prepareStatement("SELECT "
                + getSelectionListForDelete() + " FROM " + this.toString());
        final ResultSet rs = ps.executeQuery();
        return removeMessagesByResultSet(rs, con, store);
    }

    private final long removeMessage(final Connection con, final ResultSet rs,
            final SqlStore store) throws SQLException {
        // One script per message: the variable deletions are added first and the row delete is set
        // as the last statement, so the row is removed only after the maps it points to.
        final DatabaseScript script = new DatabaseScript();
        removeMessagePropertiesAndBody(con, script, rs.getLong(this.body
                .toString()), rs.getLong(this.properties.toString()), store);
        script.setLastStatement(getDeleteStatement(rs.getLong(this.pk
                .toString())));
        // The value returned by execute is what clear, delete and the other removers add up as
        // their count.
        return script.execute(con);
    }

    private final long removeMessagesByResultSet(final ResultSet rs,
            final Connection con, final SqlStore store) throws SQLException {
        long count = 0;
        // Each row runs its own script on the same connection while this result set is still open.
        while (rs.next()) {
            count += removeMessage(con, rs, store);
        }
        return count;
    }

    public long removeMessages(final Connection con, final SqlStore store,
            final VariableFinder retriever, final Selector selector,
            final ResultSet rs, final Logger log) throws SQLException,
            EngineException {
        Map messageProperties;
        // Check mesage propeties to see if they match the selector
        long count = 0;
        // rs must carry the properties, priority, publish date, body and key columns, because this
        // loop and removeMessage both read them by name.
        while (rs.next()) {
            messageProperties = (Map) retriever
                    .retrieveVariable(
                            con,
                            store,
                            (caseInsensitiveStringMapClass != null ? caseInsensitiveStringMapClass
                                    : (caseInsensitiveStringMapClass = loadClass("prisato.variables.CaseInsensitiveStringMap"))),
                            rs.getLong(this.properties.toString()),
                            new LinkedList());

            // PRIORITY and PUBLISH_DATE are added so a selector can test them, since they live in
            // columns and not in the stored map. For example, a row with priority 4 and publish
            // date 1000 gives a map holding PRIORITY=4 and PUBLISH_DATE=new Date(1000).
            messageProperties.put("PRIORITY", new Integer(rs.getInt(this.priority
                    .toString())));
            messageProperties.put("PUBLISH_DATE", new Date(rs
                    .getLong(this.publishDate.toString())));

            // A null selector removes every row. Otherwise only a TRUE result removes the message,
            // so FALSE and UNKNOWN keep it.
            if (selector == null) {
                count += removeMessage(con, rs, store);
            } else {
                if (selector.evaluate(messageProperties, log) == ThreeValuedLogic.TRUE) {
                    count += removeMessage(con, rs, store);
                }
            }
        }
        return count;
    }

    public long delete(final Connection con, final long pk,
            final String forUpdateSuffix, final SqlStore store)
            throws SQLException {
        // Records the suffix in the field, then delegates to the three-argument delete.
        this.forUpdateSuffix = forUpdateSuffix;
        return delete(con, pk, store);
    }

    public long delete(final Connection con, final long pk, final SqlStore store)
            throws SQLException {
        // At most one row can match the key; 0 is returned when no such message exists.
        final PreparedStatement ps = con.prepareStatement("SELECT "
                + getSelectionListForDelete() + " FROM " + this.toString()
                + " WHERE " + this.pk + "= ?");
        ps.setLong(1, pk);

        final ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return removeMessage(con, rs, store);
        }
        return 0;
    }

    public long deleteByPublisher(final Connection con, final long publisher,
            final SqlStore store, final String forUpdateSuffix)
            throws SQLException {
        // The suffix is appended verbatim after the publisher predicate, so it must be valid
        // trailing SQL for the database in use.
        final PreparedStatement ps = con.prepareStatement("SELECT "
                + getSelectionListForDelete() + " FROM " + this.toString()
                + " WHERE " + this.publisher + "=? " + forUpdateSuffix);
        ps.setLong(1, publisher);

        final ResultSet rs = ps.executeQuery();
        return removeMessagesByResultSet(rs, con, store);
    }

    public MessageImpl find(final Connection con, final SqlStore store,
            final long messagePk, final VariableFinder retriever,
            final MessageState messageState, final TableValidator tv)
            throws SQLException {
        PreparedStatement ps = null;
        // DELIVERED keeps the message only when some trigger row names it as its current message,
        // and NOT_DELIVERED only when none does. ALL ignores the trigger table.
        if (messageState == MessageState.ALL) {
            ps = con.prepareStatement("SELECT * FROM " + this.toString()
                    + " WHERE " + this.pk + " = ?");
        } else if (messageState == MessageState.DELIVERED) {
            ps = con.prepareStatement("SELECT * FROM " + this.toString()
                    + " WHERE " + this.pk + " = ? AND " + this.pk
                    + " IN ( SELECT "
                    + tv.MESSAGE_TGR_TABLE.currentMessage.fqColumnName()
                    + " FROM " + tv.MESSAGE_TGR_TABLE
                    + " WHERE " + tv.MESSAGE_TGR_TABLE.currentMessage
                    + " IS NOT NULL )");
        } else if (messageState == MessageState.NOT_DELIVERED) {
            ps = con.prepareStatement("SELECT * FROM " + this.toString()
                    + " WHERE " + this.pk + " = ? AND " + this.pk
                    + " NOT IN ( SELECT "
                    + tv.MESSAGE_TGR_TABLE.currentMessage.fqColumnName()
                    + " FROM " + tv.MESSAGE_TGR_TABLE
                    + " WHERE " + tv.MESSAGE_TGR_TABLE.currentMessage
                    + " IS NOT NULL )");
        }
        ps.setLong(1, messagePk);
        final ResultSet rs = ps.executeQuery();
      MessageImpl message = null;
      // With no matching row, message stays null and that is what the caller receives.
      if (rs.next()) {

         message = new MessageImpl();
         // The key is taken from the argument rather than the row, because the query matched on
         // it.
         message.PK = messagePk;
         message.publish_date = rs.getLong(this.publishDate.toString());
         message.body = (Map) retriever
                 .retrieveVariable(
                         con,
                         store,
                         (caseInsensitiveStringMapClass != null ? caseInsensitiveStringMapClass
                                 : (caseInsensitiveStringMapClass = loadClass("prisato.variables.CaseInsensitiveStringMap"))),
                         rs.getLong(this.body.toString()),
                         new LinkedList());
     // Properties are read as a separate variable. PRIORITY is then restored from its column,
     // since insert kept it out of the stored map.
     message.properties = (Map) retriever
             .retrieveVariable(
                     con,
                     store,
                     (caseInsensitiveStringMapClass != null ? caseInsensitiveStringMapClass
                             : (caseInsensitiveStringMapClass = loadClass("prisato.variables.CaseInsensitiveStringMap"))),
                     rs.getLong(this.properties.toString()),
                     new LinkedList());
     message.properties.put("PRIORITY", new Integer(rs.getInt(this.priority
             .toString())));
         message.publisher = rs.getLong(this.publisher.toString());
         return message;
      }
      return message;
   }

    public void insert(final Connection con, final DatabaseScript script,
            final MessageImpl message, final VariableInserter inserter)
            throws SQLException {

        // The same reference list serves both inserts and is emptied in between, so the properties
        // insert does not see entries left by the body.
        final LinkedList referenceList = new LinkedList();

        final long bodyPk = inserter.insertVariable(con, script, message.body,
                referenceList);
        referenceList.clear();
        // Called before the properties are inserted, so PRIORITY is removed from the map returned
        // by getMessageProperties before any properties are written.
        final int priority = checkAndReturnPriority(message);
        final long propertiesPk = inserter.insertVariable(con, script,
                message.properties, referenceList);

        // The row statement is added to the script after both variable inserts, so it runs after
        // them. Its parameters are bound after it has been added.
        final Statement ps = new Statement(this.dbInfo, "INSERT INTO "
                + this.toString() + " (" + this.pk + "," + this.body + ","
                + this.properties + "," + this.publishDate + ","
                + this.publisher + "," + this.priority + ")"
                + " VALUES(?,?,?,?,?,?)");
        script.add(ps);
        ps.setLong(1, message.PK);
        ps.setLong(2, bodyPk);
        ps.setLong(3, propertiesPk);
        ps.setLong(4, message.publish_date);
        ps.setLong(5, message.publisher);
        ps.setInt(6, priority);
    }

    private final int checkAndReturnPriority(final MessageImpl message) {
        // PRIORITY is removed, not just read, so it is stored only in the priority column.
        final Map props = message.getMessageProperties();
        Integer priority = null;
        final Object o = props.remove("PRIORITY");
        // A missing PRIORITY falls back to MessageImpl.DEFAULT_PRIORITY.
        if (o == null) {
            priority = new Integer(MessageImpl.DEFAULT_PRIORITY);
        } else if (!o.getClass().isAssignableFrom(
                (integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer"))))) {
            // A value whose class does not accept Integer, such as the String "5", is rejected,
            // and its text goes into the error message.
            throw new IllegalArgumentException(
                    ErrorMessages.makeIllegalMessagePriorityError(o.toString()));
        } else {
            priority = (Integer) o;
        }
        return priority;
    }

    /**
     * Select list for the delete queries. It must contain every column that
     * removeMessage reads from the result set.
     */
    private final String getSelectionListForDelete() {
        return this.properties + ", " + this.body + "," + this.pk;
    }

    /**
     * Adds the removal of the stored body and properties maps to the script.
     */
    private final void removeMessagePropertiesAndBody(final Connection con,
            final DatabaseScript script, final long body,
            final long properties, final SqlStore store) throws SQLException {
        // pkSet is passed to each removeVariable call and emptied between them, so the properties
        // removal starts with a fresh set.
        final HashSet pkSet = new HashSet();
        final VariableDeleter vd = new VariableDeleter(store);

        vd
                .removeVariable(
                        con,
                        script,
                        (caseInsensitiveStringMapClass != null ? caseInsensitiveStringMapClass
                                : (caseInsensitiveStringMapClass = loadClass("prisato.variables.CaseInsensitiveStringMap"))),
                        body, pkSet);
        pkSet.clear();
        vd
                .removeVariable(
                        con,
                        script,
                        (caseInsensitiveStringMapClass != null ? caseInsensitiveStringMapClass
                                : (caseInsensitiveStringMapClass = loadClass("prisato.variables.CaseInsensitiveStringMap"))),
                        properties, pkSet);

        pkSet.clear();
    }

    public long sizeByPublisher(final Connection con, final long publisher)
            throws SQLException {
        // Counts the rows whose publisher column equals the given key, through the shared size
        // helper.
        return super.size(con, this.publisher, publisher);
    }

    public long sizeByPublisherAndMessageState(final Connection con,
            final long publisherPk, final MessageState messageState,
            final TableValidator tv) throws SQLException {
        // Same three-way choice as find, but counting the publisher column; the key is compared by
        // its fully qualified name against the subquery.
        PreparedStatement ps = null;
        if (messageState == MessageState.ALL) {
            ps = con.prepareStatement("SELECT COUNT(" + this.publisher
                    + ") FROM " + this.toString() + " WHERE " + this.publisher
                    + " = ?");
        } else if (messageState == MessageState.DELIVERED) {
            ps = con.prepareStatement("SELECT COUNT(" + this.publisher
                    + ") FROM " + this.toString() + " WHERE " + this.publisher
                    + " = ? AND " + this.pk.fqColumnName() + " IN ( SELECT "
                    + tv.MESSAGE_TGR_TABLE.currentMessage.fqColumnName()
                    + " FROM " + tv.MESSAGE_TGR_TABLE
                    + " WHERE "
                    + tv.MESSAGE_TGR_TABLE.currentMessage
                    + " IS NOT NULL )");
        } else if (messageState == MessageState.NOT_DELIVERED) {
            ps = con.prepareStatement("SELECT COUNT(" + this.publisher
                    + ") FROM " + this.toString() + " WHERE " + this.publisher
                    + " = ? AND " + this.pk.fqColumnName()
                    + " NOT IN ( SELECT "
                    + tv.MESSAGE_TGR_TABLE.currentMessage.fqColumnName()
                    + " FROM " + tv.MESSAGE_TGR_TABLE
                    + " WHERE "
                    + tv.MESSAGE_TGR_TABLE.currentMessage
                    + " IS NOT NULL )");
        }
        ps.setLong(1, publisherPk);
        final ResultSet rs = ps.executeQuery();
        // COUNT yields one row; the 0 fallback applies only if the driver returns none.
        if (rs.next()) {
            final long count = rs.getLong(1);
            return count;
        }
        return 0;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so callers need no checked handling
     * and a missing class fails as an error.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public MessageTable(final TableValidator tv, final DatabaseInfo dbInfo,
            final String prefix, final Logger log) {
        // Registers the table under the base name MEZZAGE with the given prefix. Every column is
        // NOT NULL; priority is INTEGER and the others are BIGINT.
        super(dbInfo, "MEZZAGE", prefix, log);
        this.body = makeColumn(dbInfo, "BODY", Types.BIGINT,
                TableValidator.NOT_NULL, log);
        this.properties = makeColumn(dbInfo, "PROPERTIES", Types.BIGINT,
                TableValidator.NOT_NULL, log);
        this.publishDate = makeColumn(dbInfo, "PUBLISH_DATE", Types.BIGINT,
                TableValidator.NOT_NULL, log);
        this.publisher = makeColumn(dbInfo, "PUBLISHER", Types.BIGINT,
                TableValidator.NOT_NULL, log);
        this.priority = makeColumn(dbInfo, "PRIORITY", Types.INTEGER,
                TableValidator.NOT_NULL, log);
    }
}
