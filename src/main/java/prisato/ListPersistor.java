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

public class ListPersistor extends CollectionPersistor
{


	protected void deleteElement(
		Connection con, VariableDeleter vd, DatabaseScript script, CollectionItem itemToDelete, Set pkSet)
	throws SQLException
	{
		//remove the item in the collection
		vd.remove(con, script, itemToDelete.pk, null, pkSet);
	}


	protected void insertAnItemInTheCollection(
		Connection con, DatabaseScript script, VariableInserter vp, long collectionItemPk, Object item, List referenceList)
	throws SQLException
	{
		//(vp) insert the new collection (set/list) item
		vp.insert(con, script, collectionItemPk, null, item, referenceList);
	}


	protected Iterator getIterator(Object collection)
	{
		return ((List)collection).iterator();
	}


	protected void addToCollection(Connection con, SqlStore store, VariableFinder vr, Object collection, CollectionItem collectionItem, List referenceList)
	throws SQLException
	{
		List list=(List)collection;

		//(vr) get the collection item
		Object item=vr.retrieve(con, store, collectionItem.pk, null, referenceList);

		//since list may not really have all elements, pad it with nulls if needed
		while (collectionItem.elementPosition+1>list.size())
		{
			list.add(null);
		}

		//remove the item currently at that position
		list.remove(collectionItem.elementPosition);

		//add the collection item
		list.add(collectionItem.elementPosition, item);
	}


	public ListPersistor(TableValidator tv)
	{
		super(tv);
	}


}
