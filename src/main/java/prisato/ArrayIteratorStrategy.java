/*
 * For-each strategy over an Object array: each item goes into the flow context under the loop
 * index name, and the current count, as a string, under the collection index name.
 */
package prisato;

import flux.FlowContext;

import prisato.variables.For_Each_Coll;

public class ArrayIteratorStrategy extends CollectionIteratorStrategy {
	public Object[]	orig_collection;
    public void processIndexes(FlowContext flowContext, For_Each_Coll var, Object itemInCollection){
        flowContext.put(var.loop_index, itemInCollection);
	    flowContext.put(var.coll_name_index, new StringBuffer("").append(var.current_count).toString());
	}
	
	public Object convertCollectionToArray (Object orig_collection){
		return orig_collection;
	}

    /**
     * The cast makes a non-array argument throw ClassCastException.
     */
    public ArrayIteratorStrategy( Object orig_collection ){
        this.orig_collection = (Object[])orig_collection;
    }
	public ArrayIteratorStrategy(Object[] temp_collection){
		this.temp_collection = temp_collection;
	}
}
