/*
 * Stores message triggers, one row per trigger, holding the publisher it follows, the last and
 * current message keys, and an optional selector text in the filter column. Insert and full update
 * are returned as Statement objects for the caller to run, while updateLastMessage executes at
 * once on the connection. MessageTable's delivered and not-delivered queries count a message as
 * delivered when some row here holds its key in the current-message column.
 */
package prisato.store.sql;

import flux.logging.Logger;

import prisato.variables.messaging.Message_Trigger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class MessageTriggerTable extends Table {

    // Columns ------------------------------------------------
    public final Column publisher; //Long

    /**
     * Nullable, like currentMessage and filter; only publisher is NOT NULL.
     */
    public final Column lastMessage; //Long

    public final Column currentMessage; //Long

    public final Column filter; //String

    // Methods -----------------------------------------------

    public Statement getInsertStatement(final long pk, final long publisher,
            final Number lastMessage, final String selector) {
        // The current-message column is not listed, so a new trigger row gets whatever the table
        // gives that column by default.
        final Statement s = new Statement(this.dbInfo, "INSERT INTO "
                + this.toString() + " (" + this.pk + "," + this.publisher + ","
                + this.lastMessage + "," + this.filter + ") "
                + "VALUES(?,?,?,?)");
        s.setLong(1, pk);
        s.setLong(2, publisher);
        // lastMessage and selector may be null; the DatabaseUtils helpers bind them for this
        // database.
        DatabaseUtils.setPossibleNullLong(this.dbInfo, s, 3, lastMessage);
        DatabaseUtils.setPossibleNullString(this.dbInfo, s, 4, selector);
        return s;
    }

    public Statement update(final Connection con, final long pk,
            final long publisher, final Number currentMessage,
            final Number lastMessage, final String selector)
            throws SQLException {
        // Builds the statement without executing it; the caller runs it, for example inside a
        // script.
        final Statement s =
                new Statement(this.dbInfo, "UPDATE " + this.toString() + " SET "
                        + this.publisher + " = ?, " + this.currentMessage
                        + " = ?, " + this.lastMessage + " = ?, " + this.filter
                        + " = ? " + "WHERE " + this.pk + " = ?");
        s.setLong(1, publisher);
        // Each Number is passed with type BIGINT so that a null can be bound.
        s.setObject(2, currentMessage, Types.BIGINT);
        s.setObject(3, lastMessage, Types.BIGINT);
        DatabaseUtils.setPossibleNullString(this.dbInfo, s, 4, selector);
        s.setLong(5, pk);

        return s;

    }

    public void updateLastMessage(final Connection con, final long triggerPk,
            final long lastMessage) throws SQLException {
        final PreparedStatement ps = con.prepareStatement("UPDATE "
                + this.toString() + " SET " + this.lastMessage + " = ?"
                + " WHERE " + this.pk + " = ?");
        ps.setLong(1, lastMessage);
        ps.setLong(2, triggerPk);
        // Runs immediately, unlike update, and changes only the last-message column.
        ps.executeUpdate();
    }

    public long sizeByPublisher(final Connection con, final long publisher)
            throws SQLException {
        return super.size(con, this.publisher, publisher);
    }

    public Message_Trigger find(final Connection con, final long pk)
            throws SQLException {
        final PreparedStatement ps = con.prepareStatement("SELECT * FROM "
                + this.toString() + " WHERE " + this.pk + " = ?");
        ps.setLong(1, pk);
        final ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            final Message_Trigger messageTrigger = new Message_Trigger();
            // Columns are read with getObject, so a NULL column yields null rather than 0.
            messageTrigger.publisher =
                    (Number) rs.getObject(this.publisher.toString());
            messageTrigger.last_message =
                    (Number) rs.getObject(this.lastMessage.toString());
            messageTrigger.currentMessage =
                    (Number) rs.getObject(this.currentMessage.toString());
            messageTrigger.message_selector = rs.getString(this.filter.toString());

            return messageTrigger;
        }

        // A missing trigger returns null rather than throwing.
        return null;

    }

    public MessageTriggerTable(final DatabaseInfo dbInfo, final String prefix,
            final Logger log) {
        super(dbInfo, "MESSAGE_TGR", prefix, log);
        this.publisher = makeColumn(dbInfo, "PUBLISHER", Types.BIGINT,
                TableValidator.NOT_NULL, log);
        this.lastMessage = makeColumn(dbInfo, "LAST_MESSAGE", Types.BIGINT,
                null, log);
        this.currentMessage = makeColumn(dbInfo, "CURRENT_MESSAGE",
                Types.BIGINT, null, log);
        this.filter = makeColumn(dbInfo, "FILTER", Types.VARCHAR, null, log);

    }
}
