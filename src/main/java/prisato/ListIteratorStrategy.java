/*
 * Adapts a List for a for-each loop: the list becomes an Object array held in the inherited
 * temp_collection, and processIndexes writes each item and its count into the flow context.
 */
package prisato;

import flux.FlowContext;

import prisato.variables.For_Each_Coll;

import java.util.List;

public class ListIteratorStrategy extends CollectionIteratorStrategy
{

  private List orig_collection;


  public void setCollection(Object temp_collection)
  {
    // The cast needs an Object[], such as convertCollectionToArray returns; passing the List
    // itself throws ClassCastException.
    this.temp_collection = (Object[])temp_collection;
  }


  /**
   * Stores the current item and the current count in the flow context.
   */
  public void processIndexes(FlowContext flowContext, For_Each_Coll forEachColl, Object itemInCollection) 
  {
    flowContext.put(forEachColl.loop_index, itemInCollection);
    // The count is stored as a String, so a count of 3 is put as "3".
    flowContext.put(forEachColl.coll_name_index, new StringBuffer("").append(forEachColl.current_count).toString());
  }


  public Object convertCollectionToArray(Object orig_collection)
  {
    return ((List)orig_collection).toArray();
  }


  public ListIteratorStrategy(Object orig_collection)
  {
    this.orig_collection=(List)orig_collection;
  }


}
