/*
 * Iterates a Set for a for-each loop by turning it into an array, and writes each element and the
 * loop count into the flow context.
 */
package prisato.file;

import flux.FlowContext;

import prisato.CollectionIteratorStrategy;
import prisato.variables.For_Each_Coll;

import java.util.Set;

public class SetIteratorStrategy extends CollectionIteratorStrategy  {

	public Object temp_collection[];
	  public Set orig_collection;

	
	public void processIndexes(FlowContext theContext, For_Each_Coll theVariable, Object theCurrentElement){
	      // The element is stored under the loop-index key, and the count is stored as a string
	      // under the collection-index key.
	      theContext.put(theVariable.loop_index,theCurrentElement);
	      theContext.put(theVariable.coll_name_index, "" + theVariable.current_count);
	  }

	  public Object convertCollectionToArray(Object aCollection){
	      // The array follows the set's iteration order.
	      return ((Set)aCollection).toArray();
	  }
	   
	public SetIteratorStrategy(Object aCollection){
		orig_collection = (Set)aCollection;
	}
	
}
