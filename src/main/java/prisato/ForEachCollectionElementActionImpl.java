/*
 * Steps through a Set, List, Object[] or Map one element per execute call, keeping its position in
 * a For_Each_Coll record in the variable manager. Each call picks a strategy for the original
 * collection's type. At the start of a pass the strategy turns the original into a working array,
 * and on each call it takes the next element, hands it to processIndexes, removes it, and the
 * remainder is stored in temp_collection. When nothing remains, the record is reset and a false
 * result ends the loop. setVariable also updates a "collection" substitution entry with the
 * remainder.
 */
package prisato;

import flux.Action;
import flux.EngineException;
import flux.Flow;
import flux.FlowContext;
import flux.ForEachAction;
import flux.ForEachCollectionElementAction;
import flux.logging.Logger;

import prisato.file.SetIteratorStrategy;
import prisato.logging.messages.action.ForEachCollectionElementActionMessages;
import prisato.variables.For_Each;
import prisato.variables.For_Each_Coll;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ForEachCollectionElementAction steps through each Object of a provided Collection.
 * This action uses a collection iterator strategy to traverse the collection.
 * 
 */
public class ForEachCollectionElementActionImpl extends ForEachActionImpl implements
	ForEachCollectionElementAction
{

	public Object getCollection()
	{
		For_Each_Coll variable = (For_Each_Coll)getVariable();
		return variable.orig_collection;
	}

	public void setCollection(Object collection)
	{
		// null passes the check. Resetting temp_collection and current_count makes the next
		// execute start a new pass over the new collection.
		throwIfNotCollection(collection);
		For_Each_Coll variable = (For_Each_Coll)getVariable();
		variable.orig_collection = collection;
		variable.temp_collection = null;
		variable.current_count = 0;
		setVariable(variable);
	}

	public void setMapKeyIndex(String collectionNameIndex)
	{
		For_Each_Coll variable = (For_Each_Coll)getVariable();
		variable.coll_name_index = collectionNameIndex;
		setVariable(variable);
	}

	public String getMapKeyIndex()
	{
		For_Each_Coll variable = (For_Each_Coll)getVariable();
		return variable.coll_name_index;
	}

	public Object execute(FlowContext flowContext) throws Exception
	{
		Logger logger = flowContext.getLogger();

		For_Each_Coll variable = (For_Each_Coll)getVariable();

		Object orig_collection = variable.orig_collection;
		Object temp_collection = variable.temp_collection;

		//get the type appropriate strategy
		CollectionIteratorStrategy cis =
			IteratorFactory.getStrategy(orig_collection);

		// The strategy is chosen from the original collection on every call; any type other than
		// Set, List, Object[] or Map gives null and an EngineException.
		if(cis == null)
			throw new EngineException(ForEachCollectionElementActionMessages
				.invalidCollectionType(temp_collection));

		// A count of zero marks a fresh pass (after construction, setCollection or expiry), so
		// only then is the original converted; later calls continue from the stored remainder.
		if(variable.current_count == 0)
			temp_collection = cis.convertCollectionToArray(orig_collection);

		//now do it in every invocation as it may have changed
		cis.setCollection(temp_collection);

		//Do work
		ForEachAction.ForEachResult retval = new ForEachAction.ForEachResult();
		// For a two-element collection, the first call starts a pass and returns true with one
		// element left, and the second returns true with none left. The third finds nothing,
		// expires and resets the count to 0, so the call after that starts over.
		if(cis.hasNext())
		{
			Object itemInCollection = cis.next();

			ForEachCollectionElementActionMessages.currentCount(logger,
				variable.current_count);
			ForEachCollectionElementActionMessages
				.currentItem(logger, itemInCollection);

			// The strategy receives the whole record, including the loop index and map key index
			// set on this action.
			cis.processIndexes(flowContext, variable, itemInCollection);

			//increment our counter
			incrementCount(variable);

			retval.result = true;

			//remove this element from temp collection
			cis.remove();
			// The remainder after remove is stored so that the next call resumes from it instead
			// of from the original.
			variable.temp_collection = cis.getTemp_collection();

			//update variables to output
			setVariable(variable);
		}
		else
		{
			// got to expire
			retval = markExpired(logger);
		}

		return retval;
	}

	private final void incrementCount(For_Each_Coll variable)
	{
		variable.current_count++;
	}

	private final ForEachAction.ForEachResult markExpired(Logger logger)
	{
		ForEachAction.ForEachResult retval = new ForEachAction.ForEachResult();
		//done our run
		ForEachCollectionElementActionMessages.noMoreItems(logger);

		expireOldData();

		retval.result = false;

		return retval;
	}

	private final void expireOldData()
	{

		For_Each_Coll variable = (For_Each_Coll)getVariable();

		variable.current_count = 0;
		variable.temp_collection = null;
		setVariable(variable);
	}

	public static class IteratorFactory
	{
		public static CollectionIteratorStrategy getStrategy(Object a_collection)
		{
			CollectionIteratorStrategy returnValue = null;

			// Types are checked in the order Set, List, Object[], Map. A class that is both a Set
			// and a List is treated as a Set, and null or any other object matches nothing and
			// yields null.
			if(a_collection instanceof Set)
				returnValue = new SetIteratorStrategy(a_collection);
			else if(a_collection instanceof List)
				returnValue = new ListIteratorStrategy(a_collection);
			else if(a_collection instanceof Object[])
				returnValue = new ArrayIteratorStrategy(a_collection);
			else if(a_collection instanceof Map) //a map
				returnValue = new MapIteratorStrategy(a_collection);

			return returnValue;
		}
	}

	private final void throwIfNotCollection(Object collection)
	{
		if(collection == null)
			return;

		//making sure that collection is valid
		CollectionIteratorStrategy cis = IteratorFactory.getStrategy(collection);

		//if cis is still null, then that means it was invalid
		if(cis == null)
			throw new IllegalStateException(ForEachCollectionElementActionMessages
				.invalidCollectionType(collection));
	}

	public void verify() throws EngineException
	{
		For_Each_Coll variable = (For_Each_Coll)getVariable();
		throwIfNotCollection(variable.orig_collection);
	}

	/**
	 * Besides storing the record, this points an existing "collection" substitution entry at the
	 * remaining elements. The entry is only replaced, never added, and is left alone when
	 * temp_collection is null.
	 */
	protected void setVariable(For_Each variable)
	{
		getVariableManager().put(
			"FOR_EACH_COLL", variable);

		Map subMap =
			(Map)getVariableManager().get(
				"SUBSTITUTION_VARIABLE");
		//update substitution variable, if applicable
		if(subMap != null && ((For_Each_Coll)variable).temp_collection != null
			&& subMap.containsKey("collection"))
			subMap.put("collection", ((For_Each_Coll)variable).temp_collection);
	}

	protected For_Each getVariable()
	{
		// A missing record is created and stored here, so later reads return the same object.
		if(!getVariableManager().contains(
			"FOR_EACH_COLL"))
			getVariableManager().put(
				"FOR_EACH_COLL",
				new For_Each_Coll());
		return (For_Each_Coll)getVariableManager().get(
			"FOR_EACH_COLL");
	}

	public Flow addFlow(Action action)
	{
		// "RESULT.result" reads the flag that execute sets: true while elements remain and false
		// on expiry.
		return addFlow(action, "RESULT.result");
	}

	public Set getHiddenVariableNames()
	{
		Set set = super.getHiddenVariableNames();
		set.add("FOR_EACH_COLL");
		return set;
	}

	public ForEachCollectionElementActionImpl()
	{
		// Gives the action its own new FlowChartImpl and a default name.
		super(new FlowChartImpl(), "For Each Collection Element Action");
	}

	public ForEachCollectionElementActionImpl(FlowChartImpl fc, String actionName)
	{
		super(fc, actionName);
	}
}
