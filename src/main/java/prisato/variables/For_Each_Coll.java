package prisato.variables;

public class For_Each_Coll extends For_Each {	
	public Object orig_collection;		// original collection
	public Object temp_collection;		// the collection being used in iteration
	public String coll_name_index; 		// collection variable name to hold name or key of the element
	
	public For_Each_Coll() {
		// "key" is the default variable that receives each element's name or key.
		coll_name_index="key";
	}
	
}
