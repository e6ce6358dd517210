package prisato;

import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;
import prisato.store.sql.persist.CollectionItem;
import prisato.store.sql.persist.CollectionPersistor;
import prisato.store.sql.persist.VariableDeleter;
import prisato.store.sql.persist.VariableFinder;
import prisato.store.sql.persist.VariableInserter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Stores a set as a bag of items. Unlike a list, a set has no positions, so the stored order only
 * follows the set's own iteration order and each item is simply added back.
 */
public class SetPersistor extends CollectionPersistor
{
	protected void deleteElement(
		Connection con, VariableDeleter vd, DatabaseScript script, CollectionItem itemToDelete, Set pkSet)
	throws SQLException
	{
		// Only the item's key identifies it. The null stands where a position would go, since a
		// set has none.
		vd.remove(con, script, itemToDelete.pk, null, pkSet);
	}

	protected void insertAnItemInTheCollection(
		Connection con, DatabaseScript script, VariableInserter vp, long collectionItemPk, Object item, List referenceList)
	throws SQLException
	{
		// Null again in the position slot, because a set item has no position.
		vp.insert(con, script, collectionItemPk, null, item, referenceList);
	}

	protected Iterator getIterator(Object collection)
	{
		// The stored order is whatever order this iterator gives.
		return ((Set)collection).iterator();
	}

	protected void addToCollection(Connection con, SqlStore store, VariableFinder vr, Object collection, CollectionItem collectionItem, List referenceList)
	throws SQLException
	{
		// Items that are equal by equals collapse into one when added back, so the reloaded set
		// may hold fewer items than were stored.
		Object item=vr.retrieve(con, store, collectionItem.pk, null, referenceList);
		((Set)collection).add(item);
	}

	public SetPersistor(TableValidator tv)
	{
		super(tv);
	}
}
