/*
 * Gives one entry point for publishers and their messages by splitting each call between two SQL
 * helpers. Publisher records go to the publisher store and message work goes to the message store.
 * Every method runs on the Connection the caller passes and does no commit or rollback here, so
 * transaction boundaries belong to the caller. Calls that take a publisher name first resolve it
 * with getNonNullPublisher on the same connection, then hand the resolved publisher, or its PK, to
 * the message store.
 */
package prisato.store;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.Message;
import flux.messaging.MessageIterator;
import flux.messaging.MessageState;
import flux.messaging.Publisher;

import prisato.core.PublishingInfo;
import prisato.messaging.MessageImpl;
import prisato.messaging.PublisherImpl;
import prisato.messaging.selector.Selector;
import prisato.store.sql.SqlMessageAdminStore;
import prisato.store.sql.SqlPublisherAdminStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Store for publishers and their messages.
 *  
 */

public class MessagingStore {

	/**
	 * Publisher admin store. Besides publisher records, it supplies the PublisherImpl lookups that
	 * message calls need.
	 */
	private final SqlPublisherAdminStore publish;
	private final SqlMessageAdminStore message;

	/* Administration */

	public final int clear(Connection con) throws SQLException,
			EngineException {
		// Clears through the publisher store and returns an int count. clearAllMessages instead
		// clears through the message store and returns a long.
		return publish.clear(con);
	}

	public final long clearAllMessages(Connection con) throws SQLException {
		return message.clear(con);
	}

	public final long clearMessage(Connection con, String publisherName)
			throws SQLException, EngineException {
		// The message store clears by the resolved publisher object, not by name, so the name
		// lookup must succeed first.
		return message.clear(con, publish.getNonNullPublisher(con, publisherName));
	}

	public final PublisherImpl get(Connection con, String name)
			throws SQLException {
		return publish.get(con, name);
	}

	public final Collection getAll(Connection con) throws SQLException {
		return publish.getAll(con);
	}

	public final MessageIterator getAllMessages(
		Connection con, String publisherName, MessageState messageState,
			String messageSelector) throws SQLException, EngineException {
		PublisherImpl publisher = publish.getNonNullPublisher(con, publisherName);
		// Example: for a TOPIC publisher, a request for one state still returns messages in every
		// state, because the state is replaced with ALL before the query. Other publishing styles
		// keep the caller's state.
		if (publisher.getPublishingStyle() == flux.messaging.PublishingStyle.TOPIC)
			// topics are always queried with all message states
			messageState = flux.messaging.MessageState.ALL;
		return message.getAll(con, publisher, messageState,
				messageSelector);
	}

	public final PublisherImpl getByPk(Connection con, long pk)
			throws SQLException {
		return publish.getByPk(con, pk);
	}

	public final MessageImpl getMessage(Connection con, long messagePk,
			flux.messaging.MessageState messageState) throws SQLException {
		return message.get(con, messagePk, messageState);
	}

	public final void put(Connection con, Publisher publisher)
			throws SQLException, EngineException {
		publish.put(con, publisher);
	}

	public final PublisherImpl remove(Connection con, String name)
			throws SQLException, EngineException {
		return publish.remove(con, name);
	}

	public final void rename(Connection con, String oldName, String newName)
			throws SQLException, EngineException {
		publish.rename(con, oldName, newName);
	}

	public final int size(Connection con) throws SQLException {
		return publish.size(con);
	}

	/* Publishing */

	public final Message publish(Connection con, String originatorName,
			String publisherName, Map body, Map properties) throws SQLException,
			EngineException {
		return message.publish(con, publish.getNonNullPublisher(con, publisherName),
				originatorName, body, properties);
	}

	public void publishForConversion(Connection con, String publisher,
			MessageImpl message) throws SQLException, EngineException {
		// The parameter named message hides the field, so the field must be reached through
		// this.message.
		this.message.publishForConversion(con, publish
				.getNonNullPublisher(con, publisher), message);
	}

	/* Client */

	public final long messageSize(Connection con, String publisherName,
			MessageState messageState, String messageSelector)
			throws SQLException, EngineException {
		PublisherImpl publisher = publish.getNonNullPublisher(con, publisherName);
		// Same TOPIC rule as getAllMessages, so the count and the iterator agree on which messages
		// they cover.
		if (publisher.getPublishingStyle() == flux.messaging.PublishingStyle.TOPIC)
			// topics are always queried with all message states
			messageState = flux.messaging.MessageState.ALL;
		return message.size(con, publisher, messageState, messageSelector);
	}

	/* Message Removal */

	public final long removeMessages(Connection con, Selector selector,
			String publisherName) throws SQLException, EngineException {
		// Only the resolved publisher's PK field is passed, so the message store filters by key
		// rather than by name.
		return message.removeMessages(con, selector, publish.getNonNullPublisher(con,
				publisherName).PK);
	}

	public final boolean removeMessage(Connection con, long messagePk)
			throws SQLException {
		// The message store reports a count. Any positive count, such as 1, yields true, and 0
		// yields false.
		return message.removeMessage(con, messagePk) > 0L;
	}

	public final void prune(Connection con) throws SQLException {
		// Loads every publisher and prunes each one's messages in turn, skipping null entries,
		// with the same false and -1 arguments for all.
		Collection publishers = this.getAll(con);
		Iterator iterator = publishers.iterator();
		while (iterator.hasNext()) {
			PublisherImpl publisher = (PublisherImpl) iterator.next();
			if (publisher != null)
				message.prune(con, publisher, false, -1);
		}
	}

	public final int assignMessageToTriggerForQueue(
		Connection con, PublishingInfo info, Number messagePk)
			throws SQLException {
		return message.assignMessageToTriggerForQueue(con, info,
				messagePk);
	}

	public final int assignMessageToTriggerForTopic(
			Connection con, PublishingInfo info, Number messagePk)
			throws SQLException {
		return message.assignMessageToTriggerForTopic(con, info,
				messagePk);
	}

	public final Number findOldestMessageForParallelQueue(Connection con,
			long triggerVariablePk, long publisherPk, String selector) throws SQLException {
		// Delegates to the message store's unassigned-only variant of the oldest-message query.
		return message
				.findOldestMessageForParallelQueueThatIsUnassigned(con,
						triggerVariablePk, publisherPk, selector);
	}

	public final Number findOldestMessageForSerialQueue(Connection con,
			long triggerVariablePk, long publisherPk, String selector) throws SQLException {
		return message.findOldestMessageForSerialQueue(con,
				triggerVariablePk, publisherPk, selector);
	}

	public final Number findOldestMessageForTopic(Connection con,
			long triggerVariablePk, long publisherPk, Number lastMessagePk, String selector)
			throws SQLException {
		return message.findOldestMessageForTopic(con, triggerVariablePk,
				publisherPk, lastMessagePk, selector);
	}

	public Collection getNextNPendingTriggers(Connection con, long lastTriggerPk,
			int amountToFetch) throws SQLException {
		return message.getNextNPendingTriggers(con, lastTriggerPk,
				amountToFetch);
	}

	public int setTriggerToFire(Connection con, long triggerPk, Logger logger)
			throws SQLException {
		return message.setTriggerToFire(con, triggerPk, logger);
	}

	public void removeMessageForTrigger(Connection con,
			Number publisher, Number currentMessage) throws SQLException {
		this.message.removeMessageForTrigger(con, publisher, currentMessage);
	}

	/**
	 * Creates a new MessagingStore with the specified managers.
	 */

	public MessagingStore(SqlPublisherAdminStore publish,
			SqlMessageAdminStore message) {
		this.publish = publish;
		this.message = message;
	}

}
