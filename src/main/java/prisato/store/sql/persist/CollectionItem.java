package prisato.store.sql.persist;

/**
 * Defines a collection table row.
 */
public class CollectionItem {
	 /**
	  * Fields are public and set directly by callers.
	  */
	 public CollectionItem() {

	 }

     public long pk;
     public long collectionId;
     public int elementPosition;
}
