/*
 * Stores, reloads and removes a collection as one meta row plus one item row per element, leaving
 * what an element is and how it is stored to subclasses. insert writes the meta row under the
 * owner's key with the collection's class and any comparator class, then adds an item row with a
 * running order number for each element the subclass iterator yields. find reads that meta row
 * back, builds an empty collection of the recorded class by reflection, records it in the
 * reference list, and lets addToCollection add each item. delete lets deleteElement clear each
 * element before its item row goes, and removes the meta row last.
 */
package prisato.store.sql.persist;

import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

public abstract class CollectionPersistor implements PersistanceStrategy {
    
    /**
     * Source of the bag item and meta bag table objects that all the persistence methods here use.
     */
    protected final TableValidator tv;

    protected CollectionPersistor(TableValidator tv) {
        this.tv = tv;
    }

    /**
     * pk is the collection id, the same key insert stored as collectionId.
     */
    public void delete(Connection con, DatabaseScript script, long pk,
                       Class type, Set pkSet, SqlStore store)
    throws SQLException {

        List listItems = tv.BAG_ITEM_TABLE.findByCollectionIdForUpdate(con, pk, store);

        VariableDeleter deleter = new VariableDeleter(store);

        Iterator it = listItems.iterator();
        while(it.hasNext()) {
            CollectionItem collectionItem = (CollectionItem) it.next();
            // The subclass removes the element's own data before the item row's delete is added,
            // and receives pkSet unchanged.
            deleteElement(con, deleter, script, collectionItem, pkSet);
            script.add(tv.BAG_ITEM_TABLE.getDeleteStatement(collectionItem.pk));
        }

        // Added only after every item row's delete, so the meta row's delete comes last in the
        // script.
        script.add(tv.META_BAG_TABLE.getDeleteByCollectoinId(pk));
    }

    /**
     *  This method reconstructs the collection and then add the elements to it.
     *  (The subclass defines what adding to the collection means.) 
     * 
     */
    public Object find(Connection con, SqlStore store,
                       long foreignPk, Class type, List referenceList)
    throws SQLException {

        // foreignPk is the collection id; the meta row tells which class to instantiate and
        // whether it needs a comparator.
        Meta_Bag metaBag = tv.META_BAG_TABLE.findByCollectionId(con, foreignPk);

        /*
        * This is why we can deal generically with collection: the collection is instantiated
        * using a meta data object (=Meta_Bag=) which is the same no matter
        * what kind of collection.
        */

        Object collection = instantiateCollection(metaBag);

        // The collection enters referenceList, paired with its key, before any element is loaded,
        // so the list already holds it while addToCollection runs.
        referenceList.add(new Reference(collection, foreignPk));
        List collectionItems = tv.BAG_ITEM_TABLE.findByCollectionId(con, foreignPk);

        VariableFinder finder = new VariableFinder(store);
        loadCollection(con, store, finder, collection, collectionItems, referenceList);

        return collection;
    }

    /**
     * Items are handed to addToCollection in the order the lookup returned them; subclasses may
     * override this to change how the items are applied.
     */
    protected void loadCollection(Connection con, SqlStore store, VariableFinder finder,
                                  Object collection, List collectionItems, List referenceList)
    throws SQLException {

        Iterator it = collectionItems.iterator();
        while(it.hasNext()) {
            CollectionItem collectionItem = (CollectionItem) it.next();
            addToCollection(con, store, finder, collection, collectionItem, referenceList);
        }
    }

    public void insert(Connection con, DatabaseScript script, SqlStore store,
                       long foreignPk, Object collection, List referenceList)
    throws ClassCastException, SQLException {

        // The collection id is the owner's key, while the meta row itself takes a fresh key from
        // the store.
        long collectionId = foreignPk;
        script.add(tv.META_BAG_TABLE.getInsertStatement(store.getNextPk(), collectionId,
                                                        collection.getClass(), getComparator(collection)));

        // Order numbers follow the iterator: for [a, null, b] the item rows get 0, 1 and 2.
        int order = 0;
        VariableInserter inserter = new VariableInserter(store);
        Iterator it = getIterator(collection);
        while(it.hasNext()) {

            Object item = it.next();

            // Each item row gets its own fresh key, and that key is what the subclass stores the
            // element under.
            long collectionItemPk = store.getNextPk();
            script.add(tv.BAG_ITEM_TABLE.getInsertStatement(collectionItemPk, collectionId, order++));

            // A null element still keeps its item row and order slot but gets no element data.
            if(item != null) {
                insertAnItemInTheCollection(con, script, inserter, collectionItemPk, item, referenceList);
            }
        }
    }

    /**
     * Adds the element described by one item row to the collection built in find.
     */
    protected abstract void addToCollection(Connection con, SqlStore store, VariableFinder finder,
                                            Object collection, CollectionItem collectionItem,
                                            List referenceList)
    throws SQLException;

    /**
     * Removes the stored data of one element; the item row itself is deleted by delete.
     */
    protected abstract void deleteElement(Connection con, VariableDeleter deleter,
                                          DatabaseScript script, CollectionItem collectionItem,
                                          Set pkSet)
    throws SQLException;

    /**
     * Only a SortedSet or SortedMap with a non-null comparator yields a class; natural ordering
     * and every other collection give null, which makes find take the no-argument construction
     * path.
     */
    protected Class getComparator(Object collection) {
        Comparator c = null;
        if (collection instanceof SortedSet) {
            c = ((SortedSet) collection).comparator();
        } else if (collection instanceof SortedMap) {
            c = ((SortedMap) collection).comparator();
        }
        if (c != null) {
            return c.getClass();
        }
        return null;
    }

    /**
     * The iteration order defines the order numbers written by insert.
     */
    protected abstract Iterator getIterator(Object collection);

    protected abstract void insertAnItemInTheCollection(Connection con, DatabaseScript script,
                                                        VariableInserter inserter,
                                                        long collectionItemPk,
                                                        Object item, List referenceList)
    throws SQLException;

    /**
     * Uses the public no-argument constructor and turns each reflection failure into an
     * SQLException whose message comes from ErrorMessages; comparators are created this way as
     * well.
     */
    private final Object createInstance(String className)
    throws SQLException {
        try {
            return ClassForName.forName(className).newInstance();
        } catch (InstantiationException e) {
            throw new SQLException(ErrorMessages.makeInstantiationError(className));
        } catch (IllegalAccessException e) {
            throw new SQLException(ErrorMessages.makeIllegalAccessError(className));
        } catch (ClassNotFoundException e) {
            throw new SQLException(ErrorMessages.makeClassNotFoundError(className));
        }
    }

    /**
     * First creates the comparator with its no-argument constructor, then calls the collection's
     * declared constructor that takes exactly one Comparator, as a TreeSet(Comparator) would be
     * called, and turns every reflection failure into an SQLException.
     */
    private final Object createWithComparator(Meta_Bag metaBag)
    throws SQLException {

        try{

            Comparator c = (Comparator) createInstance(metaBag.comparator_class);

            Object argList[] = {c};
            // The Comparator class is loaded on first use and cached in the static field below.
            Class paramList[] = {(comparatorClass != null ? comparatorClass : (comparatorClass = loadClass("java.util.Comparator")))};

            Class setClass = ClassForName.forName(metaBag.BAG_CLASS);
            Constructor constructor = setClass.getDeclaredConstructor(paramList);

            return constructor.newInstance(argList);

        } catch(ClassNotFoundException e) {
            throw new SQLException(ErrorMessages.makeClassNotFoundError(metaBag.BAG_CLASS));
        } catch(NoSuchMethodException e) {
            throw new SQLException(e.getMessage());
        } catch (SecurityException e) {
            throw new SQLException(e.getMessage());
        } catch (InstantiationException e) {
            throw new SQLException(ErrorMessages.makeInstantiationError(metaBag.BAG_CLASS));
        } catch (IllegalAccessException e) {
            throw new SQLException(ErrorMessages.makeIllegalAccessError(metaBag.BAG_CLASS));
        } catch (IllegalArgumentException e) {
            throw new SQLException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     *
     * Given the Meta_Bag object, this method instantiate the correct collection.
     * 
     * This would be the equivalent of having different factory methods
     *
     */
    private final Object instantiateCollection(Meta_Bag metaBag)
    throws SQLException {

        // A null or empty comparator name both mean the collection is built without a comparator.
        if(metaBag.comparator_class != null && !metaBag.comparator_class.equals("")) { // Comparator, has to be a sorted collection
            return createWithComparator(metaBag);
        }

        // If the collection has no comparator the BAG_CLASS itself
        // has the correct name
        return createInstance(metaBag.BAG_CLASS);
    }

    private static Class comparatorClass;

    /**
     * A missing class becomes a NoClassDefFoundError, an Error, so callers need not declare
     * ClassNotFoundException.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
