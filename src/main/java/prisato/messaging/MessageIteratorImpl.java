/*
 * Walks a result set whose first column holds message primary keys, loading each message by key
 * from the messaging store, limited to the given message state. When a selector string was given,
 * hasNextPrivately moves past rows whose message properties do not evaluate to TRUE. lastPk ties
 * the calls together: getNext sets it to the key of the message it returns, and hasNextPrivately
 * restores it after scanning ahead. remove deletes the row with that key, audits the call and
 * clears lastPk.
 */
package prisato.messaging;

import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;
import flux.messaging.Message;
import flux.messaging.MessageIterator;
import flux.messaging.MessageState;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.ResultSetIterator;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.audittrail.client.CallData;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.Messaging;
import prisato.messaging.selector.Selector;
import prisato.messaging.selector.SelectorBuilder;
import prisato.messaging.selector.ThreeValuedLogic;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database-backed implementation of the 'MessageIterator' interface.
 */

public class MessageIteratorImpl extends ResultSetIterator implements
		MessageIterator {

	/**
	 * Primary key of the row most recently returned by next(); remove() deletes this row and then resets it to
	 * null, so a second remove without a new next() fails.
	 */
	private Long lastPk;
	/**
	 * One instance serves every remove(); it reads lastPk from the outer object when it executes.
	 */
	private final Remove remove = new Remove();
	/**
	 * Message loaded by the latest hasNextPrivately scan; it is reset to null before each row is
	 * loaded.
	 */
	private MessageImpl message;

	/**
	 * Passed to the store with each key, so a row is loaded only within this state.
	 */
	private MessageState messageState;
	private Selector selector;
	/**
	 * True only when the selector string was null; an empty string still goes to the parser.
	 */
	private boolean isMessageSelectorNull;

	/**
	 * Constructs a MessageIterator with the specified parameters.
	 */

	public MessageIteratorImpl(Master master, Connection con, ResultSet rs,
		MessageState messageState, String messageSelector) throws SQLException {
		super(master, con, rs);
		this.messageState = messageState;
		this.isMessageSelectorNull = isMessageSelectorNull(messageSelector);
		// The selector is parsed once here and reused for every row checked in hasNextPrivately.
		if (!isMessageSelectorNull) {
			this.selector = SelectorBuilder.parse(messageSelector);
		}
	}

	// ------------------- <MessageIterator impl> --------------------------

	public Message next() throws EngineException {
		try {
			// genericNext declares RemoteException, which this local iterator does not expect, so
			// it is reported as an EngineException.
			return (Message) genericNext();
		} catch (RemoteException e) {
			throw new EngineException(ErrorMessages.makeShouldNotOccurError());
		}
	}

	public void remove() throws EngineException {
		Loggers aLogger = master.getAuditTrailLogger();
		String fullMethodName = getInterfaceName() + ".remove";
		// The audit entry records a call with no arguments and a void result, under the master's
		// transaction, engine and user.
		CallData data = AuditTrailUtils.auditCallStart(aLogger, fullMethodName,
			new Object[0], new Class[0], Void.TYPE, master.getTransactionId(),
			master.getEngineName(), master.getUserName());

		try {
			Loggers log = master.getClientLogger();
			log.push("");
			log.info(Messaging.messageRemove());
			// The closed check comes first, so on a closed iterator the lastPk check is not
			// reached.
			checkClosed();
			if (lastPk == null) {
				String message = ErrorMessages.makeNextWasNotCalled();
				log.warning(message);
				throw new IllegalStateException(message);
			}
			try {
				log.fine(Messaging.startingRemove());
				remove.execute(master, log);
				// Cleared only after the delete succeeds; on SQLException, lastPk keeps its value.
				lastPk = null;
			} catch (SQLException e) {
				log.log(Level.WARNING, e);
				throw new EngineException(e);
			}
			log.info(ClientMessages.end(true));
		} catch (EngineException e) {
			data.setException(e);
			throw e;
		} finally {
			AuditTrailUtils.auditCallEnd(aLogger, data);
		}
	}

	// -------------------- <ResultSetIterator impl methods overrides> ---------

	protected boolean hasNextPrivately() {
		// Saved because scanning ahead overwrites lastPk for each row it loads; restoring it keeps
		// remove() aimed at the message last returned by next().
		Long returnedPk = lastPk;
		try {
			while (super.hasNextPrivately()) {
				message = null;
				lastPk = new Long(rs.getLong(1));
				GetNext gn = new GetNext();
				gn.execute(master, master.getClientLogger());
				message = gn.getMessage();
				// A row whose message is not found ends the iteration here rather than being
				// skipped.
				if (message == null) {
					return false;
				}
				if (isMessageSelectorNull) {
					return true;
				}
				if (selector != null) {
					if (selector.evaluate(message.getMessageProperties(),
						master.getSystemLogger()) == ThreeValuedLogic.TRUE) {
						return true;
					}
				}
				// Moves the result set past a row that did not match before the loop checks for
				// another row.
				doResultSetNext();
			}
		} catch (SQLException e) {
			// Database and engine errors are logged at fine level and reported as having no
			// further elements.
			master.getSystemLogger().fine(e.getMessage());
		} catch (EngineException e) {
			master.getSystemLogger().fine(e.getMessage());
		} finally {
			lastPk = returnedPk;
		}
		return false;
	}

	protected Object getNext() throws EngineException, SQLException {
		// Records the current row's key so that a following remove() deletes this message.
		lastPk = new Long(rs.getLong(1));
		GetNext gn = new GetNext();
		gn.execute(master, master.getClientLogger());
		return gn.getMessage();
	}

	protected String getMessageForValidNext() {
		return Messaging.validNext();
	}

	protected String getInterfaceName() {
		return MessageIterator.class.getName();
	}

	private final boolean isMessageSelectorNull(String messageSelector) {
		if (messageSelector == null) {
			return true;
		}
		return false;
	}

	// ------------------- </ResultSetIterator impl methods overrides> --------

	private class Remove extends UseAndCloseConnectionExternal {
		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws SQLException {
			// Deletes the row whose key the outer iterator holds in lastPk when execute runs.
			master.getStore().getMessagingStore().removeMessage(con, lastPk);
		}
	}

	private class GetNext extends UseAndCloseConnectionExternal {
		private MessageImpl message;

		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws SQLException {
			// Reads the outer lastPk and messageState at execution time, so lastPk must be set
			// before execute is called.
			message = master.getStore().getMessagingStore()
				.getMessage(con, lastPk, messageState);
		}

		public MessageImpl getMessage() {
			return message;
		}
	}
}
