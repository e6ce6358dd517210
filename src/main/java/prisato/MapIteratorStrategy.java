/*
 * Walks a map's keys using the array-based iteration inherited from CollectionIteratorStrategy,
 * and looks up each key's value as the key is returned. processIndexes then writes that value and
 * the item it is given into the flow context.
 */
package prisato;

import flux.FlowContext;

import prisato.variables.For_Each_Coll;

import java.util.Iterator;
import java.util.Map;

public class MapIteratorStrategy extends CollectionIteratorStrategy
{
    public Map orig_collection;
    public Object current_item;
    public Iterator iterator;

    
    public void setCollection(Object temp_collection)
    {
        // The argument must already be an Object[], such as the key array built by
        // convertCollectionToArray, or the cast fails.
        this.temp_collection = (Object[])temp_collection;
    }


    public void processIndexes(FlowContext flowContext, For_Each_Coll var, Object itemInCollection)
    {
        flowContext.put(var.loop_index, current_item);
        flowContext.put(var.coll_name_index, itemInCollection);
    }


    public Object next()
    {
        // The value is looked up here so that processIndexes can put it under loop_index; for a
        // map {a=1}, next returns "a" and current_item becomes 1.
        Object key = super.next();
        current_item = orig_collection.get(key);
        return key;
    }


    public Object convertCollectionToArray(Object orig_collection)
    {
        return ((Map)orig_collection).keySet().toArray();
    }


    public MapIteratorStrategy(Object orig_collection)
    {
        this.orig_collection = (Map)orig_collection;
    }
}
