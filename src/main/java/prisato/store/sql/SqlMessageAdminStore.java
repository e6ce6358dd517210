/*
 * Persists and queries messages published through publishers, and matches them to triggers, over
 * plain JDBC on a connection the caller supplies. Publishing first prunes the publisher's
 * messages, dropping expired ones and making room under its maximum count, and then stores the new
 * message. Trigger processing reads pending triggers in key order and picks the next message for a
 * topic, serial queue or parallel queue, filtering candidates by an optional selector. It then
 * records the assignment and moves the trigger on to waiting. Table and column names all come from
 * the store's table validator, so every statement follows that shared schema.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.SubState;
import flux.logging.Level;
import flux.logging.Logger;
import flux.messaging.Message;
import flux.messaging.MessageIterator;
import flux.messaging.MessageState;
import flux.messaging.PublishingStyle;

import prisato.ConfigurationHelper;
import prisato.Master;
import prisato.core.PublishingInfo;
import prisato.messaging.MessageImpl;
import prisato.messaging.MessageIteratorImpl;
import prisato.messaging.PublisherImpl;
import prisato.messaging.selector.Selector;
import prisato.messaging.selector.SelectorBuilder;
import prisato.messaging.selector.ThreeValuedLogic;
import prisato.store.sql.persist.VariableDeleter;
import prisato.store.sql.persist.VariableFinder;
import prisato.store.sql.persist.VariableInserter;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own beyond helpers built around one store, so each call works only through
 * the connection it is given.
 */
public class SqlMessageAdminStore {
    private VariableDeleter deleter;
    /**
     * Used when loading a message and its variables, both for single lookups and for
     * selector-driven removal.
     */
    private VariableFinder retriever;
    /**
     * Used by storeMessage to write a message's variables along with its row.
     */
    private VariableInserter persistor;
    private SqlStore store;
    /**
     * Supplies every table and column object the SQL below is built from.
     */
    private TableValidator tv;
    private final Master master;
    /**
     * All three variable helpers and the table validator come from the same store, so they share
     * its database settings.
     */
    public SqlMessageAdminStore(Master master, SqlStore store) {
        this.master = master;
        deleter = new VariableDeleter(store);
        retriever = new VariableFinder(store);
        persistor = new VariableInserter(store);
        this.store = store;
        this.tv = store.getTableValidator();
    }

    /**
     * A null message key is handed to the topic path, which writes the assignment directly. A
     * non-null key goes through the store, which locks the message before assigning it, so two
     * triggers cannot claim the same queued message.
     */
    public int assignMessageToTriggerForQueue(Connection con, PublishingInfo pi, Number messagePK) throws SQLException {
        if (messagePK == null) {
            return assignMessageToTriggerForTopic(con, pi, messagePK);
        } else {
            return store.lockAndAssignMessage(con, messagePK, pi);
        }
    }

    /**
     * Binds the message key, which may be null, and the trigger's message variable key into the
     * store's assignment statement. The return value is the number of rows updated.
     */
    public int assignMessageToTriggerForTopic(Connection con, PublishingInfo pi, Number messagePK) throws SQLException {        
        PreparedStatement ps = con.prepareStatement(store.getAssignMessageToTriggerBaseSql());
        // A null key is bound through the database-specific helper, which allows the assignment to
        // be cleared as well as set.
        DatabaseUtils.setPossibleNullLong(this.store.getDatabaseInfo(), ps, 1, messagePK);
        ps.setLong(2, pi.messageVariablePk);
        return ps.executeUpdate();
    }

    /**
     * Removes every message for every publisher by delegating to the message table.
     */
    private final long clearMessages(Connection con) throws SQLException {
        MessageTable mt = tv.MESSAGE_TABLE;
        return mt.clear(con, this.store);
    }

    /**
     * Returns the raw key column for one publisher's messages, filtered by delivery state. Rows
     * come back in ascending priority number and then ascending key, so lower numbers come first
     * and, within a priority, older messages come first.
     */
    private final ResultSet findAllMessagesFor(Connection con, long publisher, MessageState ds) throws SQLException {
        final MessageTable mt = tv.MESSAGE_TABLE;
        final String select = "SELECT ";
        PreparedStatement ps = null;
        // A statement is built only for ALL, DELIVERED and NOT_DELIVERED; ps stays null for any
        // other state.
        if (ds == MessageState.ALL) {
            final String pk = ((Table) mt).pk.toString();
            ps = con.prepareStatement(new StringBuffer(select).append(pk).append(" FROM ").append(mt).append(" WHERE ").append(mt.publisher).append(
                " = ? ORDER BY ").append(mt.priority).append(", ").append(pk).append(" ASC").toString());
        } else if (ds == MessageState.DELIVERED) {
            // A message counts as delivered when any trigger row currently holds its key as its
            // current message.
            final MessageTriggerTable mttt = tv.MESSAGE_TGR_TABLE;
            final String pk = ((Table) mt).pk.toString();
            ps =
                    con.prepareStatement(new StringBuffer(select).append(pk)
                                             .append(" FROM ")
                                             .append(mt)
                                             .append(" WHERE ")
                                             .append(mt.publisher)
                                             .append(" = ? AND ")
                                             .append(pk)
                                             .append(" IN  ( SELECT ")
                                             .append(mttt.currentMessage.fqColumnName())
                                             .append(" FROM ")
                                             .append(mttt)
                                             .append(" WHERE ")
                                             .append(mttt.currentMessage)
                                             .append(" IS NOT NULL )")
                                             .append(" ORDER BY ")
                                             .append(mt.priority)
                                             .append(", ")
                                             .append(pk)
                                             .append(" ASC")
                                             .toString());
        } else if (ds == MessageState.NOT_DELIVERED) {
            // This is the reverse of the delivered case: the message key must not appear as any
            // trigger's current message. The IS NOT NULL filter keeps the NOT IN subquery free of
            // nulls, since a single null there would make NOT IN match nothing.
            final MessageTriggerTable mttt = tv.MESSAGE_TGR_TABLE;
            final String pk = ((Table) mt).pk.toString();            
            ps =
                con.prepareStatement(new StringBuffer(select).append(pk)
                                         .append(" FROM ")
                                         .append(mt)
                                         .append(" WHERE ")
                                         .append(mt.publisher)
                                         .append(" = ? AND ")
                                         .append(pk)
                                         .append(" NOT IN  ( SELECT ")
                                         .append(mttt.currentMessage.fqColumnName())
                                         .append(" FROM ")
                                         .append(mttt)
                                         .append(" WHERE ")
                                         .append(mttt.currentMessage)
                                         .append(" IS NOT NULL )")
                                         .append(" ORDER BY ")
                                         .append(mt.priority)
                                         .append(", ")
                                         .append(pk)
                                         .append(" ASC")
                                         .toString());
        }
        // The same single parameter, the publisher key, serves all three query shapes.
        ps.setLong(1, publisher);

        // The statement is left open because the caller consumes the result set; getAll hands it
        // to the message iterator.
        return ps.executeQuery();

    }

    /**
     * Enforces one-at-a-time delivery for a serial queue. If any trigger on this publisher already
     * holds a current message, no new message is offered. Otherwise the method returns the first
     * message, in priority and then key order, that passes the selector. The second parameter is
     * not used.
     */
    public Number findOldestMessageForSerialQueue(Connection con, long ignored, long publisherPK, String selector) throws SQLException {
        // If there is a trigger with current message set not null, then immediately,
        // return.
        PreparedStatement ps =
                con.prepareStatement(new StringBuffer("SELECT ")
                                         .append(((Table) tv.MESSAGE_TGR_TABLE).pk)
                                         .append(" FROM ")
                                         .append(tv.MESSAGE_TGR_TABLE)
                                         .append(" WHERE ")
                                         .append(tv.MESSAGE_TGR_TABLE.publisher)
                                         .append(" = ? AND ")
                                         .append(tv.MESSAGE_TGR_TABLE.currentMessage)
                                         .append(" IS NOT NULL")
                                         .toString());
        ps.setLong(1, publisherPK);
        ResultSet rs = ps.executeQuery();
        // Any single row is enough to block; its value is never read.
        if (rs.next()) {
            return null;
        }
        ps.close();

        // The priority column is selected only to support the ORDER BY; just column 1 is read.
        ps =
                con.prepareStatement(new StringBuffer("SELECT ")
                                         .append(((Table) tv.MESSAGE_TABLE).pk)
                                         .append(", ")
                                         .append(tv.MESSAGE_TABLE.priority)
                                         .append(" FROM ")
                                         .append(tv.MESSAGE_TABLE)
                                         .append(" WHERE ")
                                         .append(tv.MESSAGE_TABLE.publisher)
                                         .append(" = ? ORDER BY ")
                                         .append(tv.MESSAGE_TABLE.priority)
                                         .append(", ")
                                         .append(((Table) tv.MESSAGE_TABLE).pk)
                                         .append(" ASC")
                                         .toString());
        ps.setLong(1, publisherPK);
        rs = ps.executeQuery();
        Number pk = null;
        // Each candidate is loaded and tested in turn, so one message that fails the selector does
        // not block those behind it.
        while(rs.next()) {
            pk = (Number) rs.getObject(1);
            if (evaluateSelector(con, pk, selector)) {
                return pk;
            }
        }

        ps.close();
        return null;
    }

    /**
     * For a parallel queue, several triggers may each hold a different message at once. This query
     * skips messages already held as the current message of a trigger on the same publisher, then
     * returns the first remaining one, in priority and key order, that passes the selector. The
     * trigger key is not used.
     */
    public Number findOldestMessageForParallelQueueThatIsUnassigned(Connection con, long triggerVariablePk, long publisherPK, String selector) throws SQLException {
        PreparedStatement ps =
                con.prepareStatement(new StringBuffer("SELECT ")
                                         .append(((Table) tv.MESSAGE_TABLE).pk.fqColumnName())
                                         .append(", ")
                                         .append(tv.MESSAGE_TABLE.priority)
                                         .append(" FROM ")
                                         .append(tv.MESSAGE_TABLE)
                                         .append(" WHERE ")
                                         .append(tv.MESSAGE_TABLE.publisher.fqColumnName())
                                         .append(" = ? AND ")
                                         .append(((Table) tv.MESSAGE_TABLE).pk.fqColumnName())
                                         .append(" NOT IN(SELECT ")
                                         .append(tv.MESSAGE_TGR_TABLE.currentMessage)
                                         .append(" FROM ")
                                         .append(tv.MESSAGE_TGR_TABLE)
                                         .append(" WHERE ")
                                         .append(tv.MESSAGE_TGR_TABLE.publisher.fqColumnName())
                                         .append(" = ? AND ")
                                         .append(tv.MESSAGE_TGR_TABLE.currentMessage)
                                         .append(" IS NOT NULL) ORDER BY ")
                                         .append(tv.MESSAGE_TABLE.priority)
                                         .append(", ")
                                         .append(((Table) tv.MESSAGE_TABLE).pk.fqColumnName())
                                         .append(" ASC")
                                         .toString());
        // The publisher key is bound twice: once for the outer message filter and once for the
        // trigger subquery.
        ps.setLong(1, publisherPK);
        ps.setLong(2, publisherPK);
        ResultSet rs = ps.executeQuery();
        Number messagePK = null;
        while(rs.next()) {
            messagePK = (Number) rs.getObject(1);
            if (evaluateSelector(con, messagePK, selector)) {
                return messagePK;
            }
        }
        return null;
    }

    /**
     * Returns true only when the selector evaluates to TRUE against the message's properties. A
     * null key gives false and a null selector accepts any message. A message that cannot be
     * loaded, a FALSE or UNKNOWN result, or an exception during evaluation all count as a
     * non-match.
     */
    private final boolean evaluateSelector(Connection con, Number pk, String selector) throws SQLException {
        if (pk == null) {
            return false;
        }
        if (selector == null) {
            return true;
        }

        // The message is loaded with state ALL so the lookup is not filtered by delivery state.
        MessageImpl msg = getMessage(con, pk.longValue(), MessageState.ALL);
        if (msg == null) {
            return false;
        }
        // The selector text is parsed again on every call, once per candidate row.
        Selector s = SelectorBuilder.parse(selector);
        try {
            ThreeValuedLogic tvl = (ThreeValuedLogic) s.evaluate(msg.getMessageProperties(), master.getSystemLogger());
            if (tvl == ThreeValuedLogic.TRUE) {
                return true;
            }
        } catch (Exception e) {
            // Evaluation errors are logged at FINEST and treated as no match rather than passed to
            // the caller.
            master.getSystemLogger().log(Level.FINEST, e);
        }
        return false;

    }

    /**
     * It returns every newer key in ascending key order, so the first qualifying row is the
     * oldest newer message.
     */
    private final Number findMessageNewerThan(Connection con, long publisherPK, long lastPK, String selector) throws SQLException {
        // The publisher key and lastPK are bound as the two parameters. Passing -1 as lastPK
        // selects every message, assuming keys are non-negative.
        PreparedStatement selectMinPk =
                con.prepareStatement(new StringBuffer("SELECT ")
                                         .append(((Table) tv.MESSAGE_TABLE).pk)
                                         .append(" FROM ")
                                         .append(tv.MESSAGE_TABLE)
                                         .append(" WHERE ")
                                         .append(tv.MESSAGE_TABLE.publisher)
                                         .append(" = ? AND ")
                                         .append(((Table) tv.MESSAGE_TABLE).pk)
                                         .append(" > ? ORDER BY ")
                                         .append(((Table) tv.MESSAGE_TABLE).pk)
                                         .append(" ASC")
                                         .toString());
        selectMinPk.setLong(1, publisherPK);
        selectMinPk.setLong(2, lastPK);

        Object min = null;
        
        ResultSet rs = selectMinPk.executeQuery();
        while (rs.next()) {
            min = rs.getObject(1);
            if (evaluateSelector(con, (Number) min, selector)) {
            return (Number) min;
            }
        }
        return null;
    }

    /**
     * Delegates to the message table, which uses the variable finder to rebuild the message with
     * its variables for the given state.
     */
    private final MessageImpl getMessage(Connection con, long pk, MessageState s) throws SQLException {
        return tv.MESSAGE_TABLE.find(con, store, pk, retriever, s, tv);
    }

    /**
     * Counts rows that match this publisher key with the TOPIC style. A count of zero means the
     * publisher is treated as a queue. A key with no publisher row also counts zero, so it is
     * treated as a queue too.
     */
    private final boolean isQueue(Connection con, long publisherPK) throws SQLException {
        PublisherTable pt = tv.PUBLISHER_TABLE;
        PreparedStatement ps =
                con.prepareStatement(new StringBuffer("SELECT COUNT(")
                                         .append(((Table) pt).pk.fqColumnName())
                                         .append(") FROM ")
                                         .append(pt)
                                         .append(" WHERE ")
                                         .append(((Table) pt).pk.fqColumnName())
                                         .append("= ? AND ")
                                         .append(pt.style.fqColumnName())
                                         .append(" = ?")
                                         .toString());
        ps.setLong(1, publisherPK);
        ps.setString(2, PublishingStyle.TOPIC.toString());
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // COUNT always yields one row, so the else branch only guards against a driver that
            // returns none.
            return rs.getInt(1) == 0;
        } else {
            return true;
        }
    }

    /**
     * Pages through triggers whose ready row is in the TRIGGERING state, joining each trigger to
     * its owning variable, ready row and action to gather what publishing needs. Rows are ordered
     * by trigger key and only keys above lastTrigger are read. A caller can pass the last key it
     * received to get the next page. For example, lastTrigger 40 and amountToFetch 2 over pending
     * keys 41, 45 and 50 returns 41 and 45, and the next call with 45 returns 50.
     */
    public Collection getNextNPendingTriggers(Connection con, long lastTrigger, int amountToFetch) throws SQLException {
        final String where = " WHERE ";
        final MessageTriggerTable mt = tv.MESSAGE_TGR_TABLE;
        // The store's deadlock priority setting is applied before the joined tables are read under
        // its locking hints.
        store.setDeadlockPriority(con);
        PreparedStatement ps =
                con.prepareStatement(new StringBuffer("SELECT ")
                                         .append(tv.VARIABLE_TABLE_OWNER.fqColumnName())
                                         .append(",")
                                         .append(mt.publisher.fqColumnName())
                                         .append(",")
                                         .append(mt.lastMessage.fqColumnName())
                                         .append(",")
                                         .append(mt.filter.fqColumnName())
                                         .append(",")
                                         .append(((Table) mt).pk.fqColumnName())
                                         .append(",")
                                         .append(tv.READY_TABLE.flowChartName.fqColumnName())
                                         .append(",")
                                         .append(tv.ACTION_TABLE_FLOW_CHART.fqColumnName())
                                         .append(",")
                                         .append(tv.ACTION_TABLE_NAME.fqColumnName())
                                         .append(" FROM ")
                                         .append(tv.READY_TABLE)
                                         .append(store.getLockingText())
                                         .append(", ")
                                         .append(mt)
                                         .append(store.getLockingText())
                                         .append(", ")
                                         .append(tv.VARIABLE_TABLE)
                                         .append(store.getLockingText())
                                         .append(", ")
                                         .append(tv.ACTION_TABLE)
                                         .append(store.getLockingText())
                                         .append(where)
                                         .append(tv.READY_TABLE.state.fqColumnName())
                                         .append(" = ? AND ")
                                         .append(((Table) mt).pk.fqColumnName())
                                         .append(" > ? AND ")
                                         .append(tv.VARIABLE_TABLE_USER_VARIABLE.fqColumnName())
                                         .append(" = ")
                                         .append(((Table) mt).pk.fqColumnName())
                                         .append(" AND ")
                                         .append(tv.VARIABLE_TABLE_OWNER.fqColumnName())
                                         .append(" = ")
                                         .append(tv.READY_TABLE.action.fqColumnName())
                                         .append(" AND ")
                                         .append(tv.READY_TABLE.action.fqColumnName())
                                         .append(" = ")
                                         .append(tv.ACTION_TABLE_PK.fqColumnName())
                                         .append(" ORDER BY ")
                                         .append(((Table) mt).pk.fqColumnName())
                                         .append(" ASC")
                                         .toString());

        // Both parameters are bound: the TRIGGERING state and the key after which reading starts.
        ps.setString(1, SubState.TRIGGERING.toString());
        ps.setLong(2, lastTrigger);
        ResultSet rs = ps.executeQuery();
        final List list = new LinkedList();
        // The limit is applied while reading, not in the SQL, so the database may match more rows
        // than are consumed. The size check comes after rs.next(), so one extra row may be
        // advanced past but is never added.
        while (rs.next() && (list.size() < amountToFetch)) {
            // Columns are read back by name, using the same column objects as the SELECT list, in
            // the order the PublishingInfo constructor takes them.
            list.add(new PublishingInfo(rs.getLong(tv.VARIABLE_TABLE_OWNER.toString()), (Number) rs.getObject(mt.lastMessage.toString()), rs.getLong(mt.publisher.toString()), rs.getLong(((Table) mt).pk.toString()), rs.getString(mt.filter.toString()), rs.getString(tv.READY_TABLE.flowChartName.toString()), rs.getLong(tv.ACTION_TABLE_FLOW_CHART.toString()), rs.getString(tv.ACTION_TABLE_NAME.toString())));
        }        
        ps.close();
        return list;
    }

    /**
     * Marks a trigger's ready row as WAITING and stamps its execution time with the current time
     * in milliseconds. The logger parameter is unused. The return value is the number of rows
     * changed, so 0 means the row was no longer in TRIGGERING.
     */
    public int setTriggerToFire(Connection con, long trigger, Logger ignoredThough) throws SQLException {


        final ReadyTable r = tv.READY_TABLE;

        // Only rows still in the TRIGGERING state are moved to WAITING.
        PreparedStatement ps = con.prepareStatement(new StringBuffer("UPDATE ").append(tv.READY_TABLE).append(store.getRowLockingText()).append(" SET ").append(r.state).append(" = ?, ").append(r.executionTime).append(" = ? ").append(" WHERE ").append(r.action).append(" = ? AND ").append(r.state).append(" = ?").toString());
        ps.setString(1, SubState.WAITING.toString());
        ps.setLong(2, System.currentTimeMillis());
        ps.setLong(3, trigger);
        ps.setString(4, SubState.TRIGGERING.toString());
        return ps.executeUpdate();
    }


    /**
     * The message table records its inserts into a script, which runs them on the same connection
     * in one pass.
     */
    private final void storeMessage(Connection con, MessageImpl message) throws SQLException {
        final DatabaseScript script = new DatabaseScript();
        tv.MESSAGE_TABLE.insert(con, script, message, persistor);
        script.execute(con);
    }

    /**
     * Deletes every message owned by the publisher, applying the store's update-locking suffix.
     */
    private final long removeMessageByPublisher(Connection con, long publisherPK) throws SQLException {
        return tv.MESSAGE_TABLE.deleteByPublisher(con, publisherPK, store, store.forUpdateSuffix());
    }

    /**
     * Selects all of the publisher's message rows with the store's locking suffix, then lets the
     * message table decide row by row, using the selector, which rows to delete. The count it
     * returns is passed through unchanged.
     */
    public long removeMessages(Connection con, Selector s, long publisherPK) throws SQLException, EngineException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT * FROM ").append(tv.MESSAGE_TABLE).append(" WHERE ").append(tv.MESSAGE_TABLE.publisher).append(" =? ").append(store.forUpdateSuffix()).toString());
        ps.setLong(1, publisherPK);
        ResultSet rs = ps.executeQuery();        
        return tv.MESSAGE_TABLE.removeMessages(con, store, retriever, s, rs, this.master.getSystemLogger());        
    }

    /**
     * Deletes one message by key through the message table and returns the count it reports.
     */
    public long removeMessage(Connection con, long pk) throws SQLException {        
        return tv.MESSAGE_TABLE.delete(con, pk, store.forUpdateSuffix(), this.store);
    }

    /**
     * Finds the keys of this publisher's messages whose publish date is before removeTime, then
     * deletes them one at a time through the message table so each deletion follows the same path
     * as removeMessage.
     */
    private final void removeAllMessagesOlderThan(Connection con, long publisherPK, long removeTime) throws SQLException {
        final MessageTable mt = tv.MESSAGE_TABLE;
        PreparedStatement ps =
                con.prepareStatement(new StringBuffer("SELECT ")
                                         .append(mt.pk)
                                         .append(" FROM ")
                                         .append(mt)
                                         .append(" WHERE ")
                                         .append(mt.publisher)
                                         .append(" =? AND ")
                                         .append(mt.publishDate)
                                         .append(" < ? ")
                                         .toString());
        ps.setLong(1, publisherPK);
        ps.setLong(2, removeTime);
        ResultSet rs = ps.executeQuery();
        while(rs.next()) {
            mt.delete(con, rs.getLong(1), store.forUpdateSuffix(), this.store);
        }
        ps.close();
    }


    /**
     * Picks one victim for size pruning: the lowest key, meaning the oldest message, among the
     * publisher's messages at the highest priority number. Returns whether a row was deleted.
     */
    private final boolean removeOldestMessageWithLowestOrEqualPriority(Connection con, long publisherPK, boolean beforeAdd, int priority) throws SQLException {
        final MessageTable mt = tv.MESSAGE_TABLE;
        PreparedStatement ps = null;
        if (beforeAdd) {
            // Oldest message in the largest priority number, only if that number
            // is not below the priority of the message about to be added.
            ps =
                    con.prepareStatement(new StringBuffer("SELECT MIN(")
                                             .append(mt.pk)
                                             .append(") FROM ")
                                             .append(mt)
                                             .append(" WHERE ")
                                             .append(mt.publisher)
                                             .append(" = ? AND ")
                                             .append(mt.priority)
                                             .append(" >=  ? ")
                                             .append("AND ")
                                             .append(mt.priority)
                                             .append(" = (SELECT MAX(")
                                             .append(mt.priority)
                                             .append(") FROM ")
                                             .append(mt)
                                             .append(" WHERE ")
                                             .append(mt.publisher)
                                             .append("=? )")
                                             .toString());

            ps.setLong(1, publisherPK);
            ps.setLong(2, priority);
            ps.setLong(3, publisherPK);
        } else {
            // After an addition, the priority floor is dropped, so the oldest message at the
            // highest priority number is always the candidate.
            ps =
                    con.prepareStatement(new StringBuffer("SELECT MIN(")
                                             .append(mt.pk)
                                             .append(") FROM ")
                                             .append(mt)
                                             .append(" WHERE ")
                                             .append(mt.publisher)
                                             .append(" = ? ")
                                             .append("AND ")
                                             .append(mt.priority)
                                             .append(" = (SELECT MAX(")
                                             .append(mt.priority)
                                             .append(") FROM ")
                                             .append(mt)
                                             .append(" WHERE ")
                                             .append(mt.publisher)
                                             .append("=?)")
                                             .toString());
            ps.setLong(1, publisherPK);
            ps.setLong(2, publisherPK);
        }
        
        ResultSet rs = ps.executeQuery();


        // An aggregate with no GROUP BY returns one row even when nothing matched. In that case
        // MIN is NULL, which getLong reads as 0, and the result then depends on what delete
        // reports for that key.
        if (rs.next()) {
            return mt.delete(con, rs.getLong(1), store.forUpdateSuffix(), this.store) > 0;
        } else {
            return false;
        }
    }


    /**
     * Clears messages for all publishers; the overload below limits this to one publisher.
     */
    public long clear(Connection con) throws SQLException {
        return clearMessages(con);
    }

    public final long clear(Connection con, PublisherImpl publisher) throws SQLException {
        return removeMessageByPublisher(con, publisher.PK);
    }

    /**
     * For a topic, messages are never assigned away, so each trigger keeps a high-water key of the
     * last message it saw. The next message is the oldest newer key that passes the selector. A
     * null last key starts from -1, so the search includes every message.
     */
    public Number findOldestMessageForTopic(Connection con, long triggerVariablePk, long publisherPK, Number lastMessagePK, String selector) throws SQLException {
        if (lastMessagePK == null) {
            return findMessageNewerThan(con, publisherPK, -1, selector);
        } else {
            return findMessageNewerThan(con, publisherPK, lastMessagePK.longValue(), selector);
        }
    }

    /**
     * Retrieves a specific message.
     */
    public MessageImpl get(Connection con, long messagePK, MessageState ds) throws SQLException {
        // Adds the stored publish time to the properties as PUBLISH_DATE, converted from epoch
        // milliseconds to a Date, so property-based readers can see it.
        MessageImpl msg = getMessage(con, messagePK, ds);
        if (msg != null) {
            msg.getMessageProperties().put("PUBLISH_DATE", new Date(msg.publish_date));
        }
        return msg;
    }

    public final MessageIterator getAll(Connection con, PublisherImpl publisher, MessageState ds, String selection) throws SQLException {
        // The result set from the state query is handed to the iterator, which applies the
        // selection text while it walks the rows.
        final ResultSet messages = findAllMessagesFor(con, publisher.PK, ds);
        return new MessageIteratorImpl(master, con, messages, ds, selection);
    }

    /**
     * Prunes first, using the new message's priority, so the size check counts only messages that
     * remain after expired ones are removed. If room cannot be made, nothing is stored. The caller
     * then gets back a new MessageImpl with empty maps and no key, publisher or publish date set.
     */
    public final Message publish(Connection con, PublisherImpl publisher, String publisherName, Map body, Map properties) throws SQLException {
        //prune before adding.
        final boolean roomForMore = prune(con, publisher, true, checkAndReturnPriority(properties));
        final MessageImpl message = new MessageImpl();
        if (roomForMore) {
            message.properties.putAll(properties);
            message.body.putAll(body);
            // MESSAGE_ORIGIN is written after the caller's properties are copied, so it overrides
            // any value supplied for that key.
            message.getMessageProperties().put("MESSAGE_ORIGIN", publisherName);
            message.publish_date = System.currentTimeMillis();
            message.publisher = publisher.PK;
            // The key comes from the master's global increasing sequence. This ordering by key is
            // what findMessageNewerThan and the oldest-first queries rely on.
            message.PK = master.getGlobalIncreasingPk();
            storeMessage(con, message);
        }            
        return message;

    }


    /**
     * Reads PRIORITY from the properties and defaults to 10 when it is absent. A value that is
     * present must be an Integer, or the cast throws ClassCastException.
     */
    private final int checkAndReturnPriority(Map props) {
        Integer priority = null;
        Object o = props.get("PRIORITY");
        if (o == null) {
            priority = new Integer(10);
        } else {
            priority = (Integer) o;
        }
        return priority;
    }

    /**
     * Stores an existing message under a different publisher, keeping its key, properties and
     * dates. This path does not prune.
     */
    public void publishForConversion(Connection con, PublisherImpl publisher, MessageImpl msg) throws SQLException {
        //Must map message to new publisher.        
        msg.publisher = publisher.PK;
        this.storeMessage(con, msg);
    }

    /**
     * Prunes expired messages, and prunes for size.
     * @param publisher
     * @param beforeAddition - should we leave one slot for future additions?
     * @return false if room was needed but no message could be removed. Otherwise, returns true.
     * @throws SQLException
     */
    public final boolean prune(Connection con, PublisherImpl publisher, boolean beforeAddition, int messagePriority) throws SQLException {
        // Expired messages are removed before the size check so they do not count toward the
        // maximum.
        pruneExpired(publisher, con);
        return pruneForSize(publisher, con, beforeAddition, messagePriority);

    }

    /**
     * Publishers without an expiration setting keep their messages until pruned for size or
     * removed.
     */
    private final void pruneExpired(final PublisherImpl publisher, final Connection dbTransaction) throws SQLException {
        if (publisher.getExpiration() != null) {
            pruneOutdatedMessages(dbTransaction, publisher);
        }
    }

    /**
     * A maximum of -1 means unlimited. Otherwise the message count for all states is compared with
     * the maximum, and at most one message is removed per call.
     */
    private final boolean pruneForSize(final PublisherImpl publisher, final Connection dbTransaction, boolean beforeAddition, int messagePriority) throws SQLException {
        final long maxSize = publisher.getMaxMessages();
        if (maxSize != -1) {
            //we have a max size for publisher.
            final long size = size(dbTransaction, publisher, MessageState.ALL, null);
            // Only one message is removed even when the count is over the limit by more than one,
            // so later calls keep trimming.
            if (somethingToPrune(size, maxSize, beforeAddition)) {
                return removeOldestMessageWithLowestOrEqualPriority(dbTransaction, publisher.PK, beforeAddition, messagePriority);                
            } else {
                return true;
            }
        } else {
            //no max size, so there is always room for more.
            return true;
        }
    }

    /**
     * With no selection, the count comes straight from the database by state. With a selection,
     * every matching message is walked through the iterator and counted.
     */
    public final long size(Connection con, PublisherImpl publisher, MessageState ms, String selection) throws SQLException {
        if (selection == null) {
            return sizeByState(con, publisher, ms);
        } else {
            long size = 0;
            MessageIterator mi = getAll(con, publisher, ms, selection);
            try {
                while(mi.hasNext()) {
                    mi.next();
                    size++;
                }
            } catch (EngineException ee) {
                // Iterator failures are logged at fine, and the count reached so far is returned
                // instead of an error.
                master.getSystemLogger().fine(ee.getMessage());
            } catch (RemoteException re) {
                master.getSystemLogger().fine(re.getMessage());
            } finally {
                // The iterator is always closed in finally, so the result set it wraps is released
                // even when counting fails.
                if (mi != null) {
                    try {
                        mi.close();
                    } catch (EngineException ee1) {
                        master.getSystemLogger().fine(ee1.getMessage());
                    } catch (RemoteException re1) {
                        master.getSystemLogger().fine(re1.getMessage());
                    }
                }
            }
            return size;
        }
    }

    /**
     * Delegates the count to the message table, keyed by publisher and delivery state.
     */
    public final long sizeByState(Connection con, PublisherImpl publisher, MessageState ds) throws SQLException {
        return tv.MESSAGE_TABLE.sizeByPublisherAndMessageState(con, publisher.PK, ds, tv);
    }

    /**
     * Before an addition, a full publisher must free a slot, so the test uses >=. For example,
     * with a maximum of 5 and 5 stored messages, one is pruned before the sixth is added. After an
     * addition, pruning starts only once the count exceeds the maximum.
     */
    private final boolean somethingToPrune(final long size, final long maxSize, boolean beforeAddition) {
        if (beforeAddition) {
            return size >= maxSize;
        } else {
            return size > maxSize;
        }
    }

    /**
     * The expiration is a time expression converted to a millisecond offset, and messages
     * published before now minus that offset are removed. For example, at a current time of
     * 1,000,000 with a 60,000 ms offset, messages with a publish date below 940,000 are deleted.
     */
    private final void pruneOutdatedMessages(final Connection con, final PublisherImpl publisher) throws SQLException {
        final long currentTime = System.currentTimeMillis();
        final long expired = ConfigurationHelper.getTimeExpressionAsMillisecondOffset(publisher.getExpiration());
        final long removeTime = currentTime - expired;
        removeAllMessagesOlderThan(con, publisher.PK, removeTime);
    }

    /**
     * Deletes the message a trigger just consumed, but only for queues. Topic messages stay in
     * place because other triggers still reach them through their own last-message keys. A null
     * publisher or null current message does nothing.
     */
    public void removeMessageForTrigger(Connection con, Number publisherPK, Number currentMessage) throws SQLException {
        if (publisherPK != null) {
            if (this.isQueue(con, publisherPK.longValue())) {
                if (currentMessage != null) {
                    this.removeMessage(con, currentMessage.longValue());
                }
            }
        }
    }

 
}
