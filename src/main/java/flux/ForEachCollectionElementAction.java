package flux;

/**
    This interface is implemented by a module that loops
    over the elements of a collection or array.
*/
public interface ForEachCollectionElementAction 
    extends ForEachAction
{   
	/**
		Returns the collection or array property.
	*/
	public Object getCollection();
	
	/**
		Returns the map key index, which is used
		if the array or collection is composed of 
		map elements.
	*/
	public java.lang.String getMapKeyIndex();
	
	/**
		Sets the <CODE>collection</CODE> property.
		
		@param collection the collection or array.
    */
    public void setCollection(Object collection);
	
	/**
		Sets the map key index, which is used
		if the array or collection is composed of 
		map elements.
		@param key the new key index.
	*/
	public void setMapKeyIndex(java.lang.String key);
}
