package prisato.store.sql.persist;

/** Holds the info needed to instantiate a collection class.
 */

public class Meta_Bag {

    /**
     * Class name of the collection, used to rebuild it on find.
     */
    public String BAG_CLASS;

    /**
     * If the collection has a comparator this field contains the complete
     * name of the comparator. If this field is NULL then not available.
     */
    public String comparator_class;
}
