/*
 * Administers publishers stored in the publisher table, which is reached through the store's table
 * validator. Reads, inserts, updates and deletes go straight to that table. The public clear and
 * remove first ask a PublisherInUse subclass whether the engine's JMS adapters, the checkpoint
 * table, the message trigger table or the message table still refer to a publisher, and refuse if
 * so. put inserts a clone with a fresh primary key for a new name, or updates in place when the
 * publishing style is unchanged.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.messaging.Publisher;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.messaging.PublisherImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public class SqlPublisherAdminStore {

	private final SqlStore store;
	private final Master master;

	/**
	 * Narrows the table's long result to int.
	 */
	protected int specificClear(Connection con) throws SQLException {
	  return (int) store.getTableValidator().PUBLISHER_TABLE.clear(con);
	}

	public PublisherImpl get(Connection con, String name) throws SQLException {
		return store.getTableValidator().PUBLISHER_TABLE.findByName(con, name);
	}

	public PublisherImpl getByPk(Connection con, long publisherPk)
            throws SQLException {
	     return store.getTableValidator().PUBLISHER_TABLE.find(con, publisherPk);
	}

	public Collection getAll(Connection con) throws SQLException {
	  return store.getTableValidator().PUBLISHER_TABLE.findAll(con);
	}

	/**
	 * The any* checks count all rows of a table, so a single row for any publisher counts as in
	 * use.
	 */
	protected boolean anyPublisherUsedByPendingMessage(Connection con) throws SQLException {
		return store.getTableValidator().MESSAGE_TABLE.size(con)>0;
	}

	protected boolean anyPublisherUsedByMessageTrigger(Connection con) throws SQLException {
		return store.getTableValidator().MESSAGE_TGR_TABLE.size(con)>0;
	}

	/**
	 * Both this and the final-checkpoint check count the checkpoint table, so flow and final
	 * checkpoints are not told apart here.
	 */
	protected boolean anyPublisherUsedByFlow(Connection con) throws SQLException {
		return store.getTableValidator().CHECKPOINT_TABLE.size(con)>0;
	}

	protected boolean anyPublisherUsedByFinalCheckpoint(Connection con) throws SQLException {
		return store.getTableValidator().CHECKPOINT_TABLE.size(con)>0;
	}

	/**
	 * The per-publisher checks count only rows that reference the given primary key.
	 */
	protected boolean publisherUsedByPendingMessage(Connection con, long pk)
            throws SQLException {
		return store.getTableValidator().MESSAGE_TABLE.sizeByPublisher(con, pk)>0;
	}

	protected boolean publisherUsedByMessageTrigger(Connection con, long pk)
            throws SQLException {
		return store.getTableValidator().MESSAGE_TGR_TABLE.sizeByPublisher(con, pk)>0;
	}

	protected boolean publisherUsedByFinalCheckpoint(Connection con, long pk)
            throws SQLException {
		return store.getTableValidator().CHECKPOINT_TABLE.sizeByPublisher(con, pk)>0;
	}

	protected boolean publisherUsedByFlow(Connection con, long pk)
            throws SQLException {
		return store.getTableValidator().CHECKPOINT_TABLE.sizeByPublisher(con, pk)>0;
	}

	/**
	 * The publisher's own name selects the row to update.
	 */
	public void updatePublisher(Connection con, Publisher publisher) throws SQLException {
		store.getTableValidator().PUBLISHER_TABLE.updateByName(con, (PublisherImpl)publisher, publisher.getName());
	}

	public void putNewPublisher(Connection con, PublisherImpl publisher) throws SQLException {
		store.getTableValidator().PUBLISHER_TABLE.insert(con, publisher.PK, publisher);
	}

	protected void specificRemove(Connection con, String name) throws SQLException {
		store.getTableValidator().PUBLISHER_TABLE.deleteByName(con, name);
	}

	/**
	 * The old name selects the row, while the object being written already carries the new name.
	 */
	protected void specificRename(Connection con, PublisherImpl publisherWithNewName, String oldName)
            throws SQLException {
        store.getTableValidator().PUBLISHER_TABLE.updateByName(con, publisherWithNewName, oldName);
	}


	public int size(Connection con) throws SQLException {
		return store.getTableValidator().PUBLISHER_TABLE.size(con);
	}
	
	/**
	 * Refuses to clear while any publisher is still referenced anywhere; otherwise deletes all
	 * rows.
	 */
	public final int clear(Connection con) throws SQLException, EngineException {
		if ( (new AnyPublisherInUse(master, this)).inUse(con) ) throw new EngineException(ErrorMessages.makePublisherInUse());
		return specificClear(con);
	}

	public final PublisherImpl getNonNullPublisher(Connection con, String publisherName)
            throws EngineException, SQLException {
		PublisherImpl publisher = get(con, publisherName);
		if (publisher == null)
			throw new EngineException(ErrorMessages.makePublisherDoesNotExists(publisherName));
		return publisher;
	}

	/**
	 * For a new name, the fresh primary key is set on a clone, not on the caller's object. For an
	 * existing name, the publishing style must be unchanged, and the caller's object is written by
	 * name.
	 */
	public final void put(Connection con, Publisher publisher) throws SQLException, EngineException {
		PublisherImpl original = get(con, publisher.getName());
		if (original == null)  {
			PublisherImpl clone = (PublisherImpl)((PublisherImpl)publisher).clone();
			clone.PK = store.getNextPk();
			putNewPublisher(con, clone);
		}	else {
			if (original.getPublishingStyle() != publisher.getPublishingStyle())
				throw new EngineException(ErrorMessages.makePublishingStylesMustMatch());
			updatePublisher(con, publisher);
		}
	}

	/**
	 * Returns null without error when no publisher has this name. Otherwise it checks usage by the
	 * stored primary key, deletes the row and returns the publisher as it was read before
	 * deletion.
	 */
	public final PublisherImpl remove(Connection con, String name) throws SQLException, EngineException {
		PublisherImpl cpType = get(con, name);
		if (cpType != null) {
			if ( (new SpecificPublisherInUse(master, this, cpType.PK)).inUse(con) ) throw new EngineException(ErrorMessages.makePublisherInUse(name));
			specificRemove(con, name);
		}
		return cpType;
	}

	/**
	 * The publisher is read under its old name and renamed in memory, and the row found by the old
	 * name is overwritten.
	 */
	public final void rename(Connection con, String oldName, String newName)
            throws SQLException, EngineException {
        PublisherImpl publisher = get(con, oldName);
		if (publisher == null)
			throw new EngineException(ErrorMessages.makePublisherDoesNotExists(oldName));
		publisher.setName(newName);
        specificRename(con, publisher, oldName);
	}

	public SqlPublisherAdminStore(Master master, SqlStore store) {
		this.master = master;
		this.store = store;
	}
	
	/**
	 * inUse runs its checks in a fixed order and stops at the first true one, so later table
	 * queries are skipped. The JMS adapter check comes first and needs no connection.
	 */
	private static abstract class PublisherInUse {
		
		protected SqlPublisherAdminStore store;
		protected Master master;
		
		boolean inUse(Connection con) throws SQLException {
			if ( publisherUsedByJmsAdapter() ) return true;
			if ( publisherUsedByFlow(con) ) return true;
			if ( publisherUsedByFinalCheckpoint(con) ) return true;
			if ( publisherUsedByMessageTrigger(con) ) return true;
			if ( publisherUsedByPendingMessage(con) ) return true;
			return false;
		}
		
		protected abstract boolean publisherUsedByJmsAdapter();
		protected abstract boolean publisherUsedByFlow(Connection con) throws SQLException;
		protected abstract boolean publisherUsedByFinalCheckpoint(Connection con) throws SQLException;
		protected abstract boolean publisherUsedByMessageTrigger(Connection con) throws SQLException;
		protected abstract boolean publisherUsedByPendingMessage(Connection con) throws SQLException;
		
		protected PublisherInUse(Master master, SqlPublisherAdminStore store) {
			this.store = store;
			this.master = master; 
		}
		
	}
	
	/**
	 * Asks about a single publisher, identified by the primary key given at construction.
	 */
	private static class SpecificPublisherInUse extends PublisherInUse {
		
		private final long publisherPk;
	
		protected boolean publisherUsedByJmsAdapter() {
			return master.getEngine().isPublisherUsedByJmsAdatpre(publisherPk);
		}
	
		protected boolean publisherUsedByPendingMessage(Connection con) throws SQLException {
			return store.publisherUsedByPendingMessage(con, publisherPk);
		}
	
		protected boolean publisherUsedByFinalCheckpoint(Connection con) throws SQLException {
			return store.publisherUsedByFinalCheckpoint(con, publisherPk);
		}
	
		protected boolean publisherUsedByFlow(Connection con) throws SQLException {
			return store.publisherUsedByFlow(con, publisherPk);
		}
	
		protected boolean publisherUsedByMessageTrigger(Connection con) throws SQLException {
			return store.publisherUsedByMessageTrigger(con, publisherPk);
		}
	
		public SpecificPublisherInUse(Master master, SqlPublisherAdminStore store, long publisherPk) {
			super(master, store);
			this.publisherPk = publisherPk;
		}
		
	}
	
	/**
	 * Treats any registered JMS adapter, or any row in the checked tables, as a publisher being in
	 * use.
	 */
	private static class AnyPublisherInUse extends PublisherInUse {
	
		protected boolean publisherUsedByJmsAdapter() {
			return master.getEngine().isJmsAdapterListNotEmpty();
		}
	
		protected boolean publisherUsedByPendingMessage(Connection con) throws SQLException {
			return store.anyPublisherUsedByPendingMessage(con);
		}
	
		protected boolean publisherUsedByFinalCheckpoint(Connection con) throws SQLException {
			return store.anyPublisherUsedByFinalCheckpoint(con);
		}
	
		protected boolean publisherUsedByFlow(Connection con) throws SQLException {
			return store.anyPublisherUsedByFlow(con);
		}
	
		protected boolean publisherUsedByMessageTrigger(Connection con) throws SQLException{
			return store.anyPublisherUsedByMessageTrigger(con);
		}
	
		public AnyPublisherInUse(Master master, SqlPublisherAdminStore store) {
			super(master, store); 
		}
		
	}

}
