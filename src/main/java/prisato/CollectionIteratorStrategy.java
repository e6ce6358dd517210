package prisato;

import flux.FlowContext;

import prisato.variables.For_Each_Coll;

import java.util.Iterator;

/**
 * Since the Map Indexable Variable the elements can be Objects we need 
 * to handle the situation when the Collection is of Mapped Variable either
 * NV_ARRAY, etc., or more generic object type, eg: String Collection
 *
 *  
 */
public abstract class CollectionIteratorStrategy implements Iterator {
	/**
	 * Iteration consumes this array from the front: next returns the head and remove drops it.
	 */
	public Object[] temp_collection;
        public abstract void processIndexes(FlowContext context,For_Each_Coll item, Object var);
	public abstract Object convertCollectionToArray(Object var);

    public CollectionIteratorStrategy() {
    }

	public void setCollection(Object var) {
		temp_collection = (Object[]) var;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	public void remove() {
		// Copies every element after the first; for example, length 3 becomes 2, holding the old
		// indexes 1 and 2.
		if (temp_collection.length > 0){
			Object[] temp_array = new Object[temp_collection.length - 1];
			for (int i = 0; i < temp_array.length; i++) {
				temp_array[i] = temp_collection[i + 1];
			}
			temp_collection = temp_array;
		}else{
			temp_collection = new Object[0];
		}
	}
	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		if (temp_collection.length > 0)
			return true;
		else
			return false;
	}
	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	public Object next() {
		// Does not advance; a caller must call remove after each next, or it gets the same element
		// again. Throws on an empty array.
		return temp_collection[0];
	}
	
	public Object[] getTemp_collection() {
		return temp_collection;
	}
}
