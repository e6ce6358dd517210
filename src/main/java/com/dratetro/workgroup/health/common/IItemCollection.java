package com.dratetro.workgroup.health.common;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A collection of IItems that is used in place of a list. The
 * reason we don't use a list is that access needs to be synchronised.<br>
 * This class also provides a beginUpdate and endUpdate, although these methods
 * will do nothing at the moment.
 */
public class IItemCollection extends AbstractCollection
{
	/** used to log message **/
    private static final Logger s_logger = Logger.getLogger( IItemCollection.class.getPackage().getName() );

    /**
     * Keyed by item key, so adding an item whose key is already present replaces the stored object
     * but keeps its original position in the iteration order.
     */
    private LinkedHashMap<String, Object> m_items = new LinkedHashMap<String, Object>();
    /**
     * All access to m_items goes through this lock rather than "this", so callers synchronising on
     * the collection do not block it.
     */
    private final Object m_objSync = new Object();
    
    @Override
    public int size()
    {
        int size;
        
        // Reading under the lock gives a size consistent with concurrent add, remove and insert
        // calls.
        synchronized( m_objSync )
        {
            size = m_items.size();
        }
        
        return size;
    }

    @SuppressWarnings("unchecked")
	@Override
    public Iterator iterator()
    {
        // Only the copying of the map values is synchronised.

        final Iterator iterator;

        synchronized( m_objSync )
        {
            // The returned iterator walks a copy taken under the lock, so a later add, remove or
            // insert does not affect it. Removing through it also removes from the collection.
            iterator = new ArrayList<Object>( m_items.values() ).iterator();
        }

        return new Iterator()
        {
            private Object m_last;

            public boolean hasNext()
            {
                return iterator.hasNext();
            }

            public Object next()
            {
                m_last = iterator.next();
                return m_last;
            }

            public void remove()
            {
                iterator.remove();
                synchronized( m_objSync )
                {
                    m_items.values().remove( m_last );
                }
            }
        };
    }

    /** add an item to the collection **/ 
    public void add( IItem item )
    {
        synchronized( m_objSync )
        {
            // A null item is silently ignored rather than rejected.
            if ( item != null )
            {
                // A duplicate key overwrites the earlier entry in place instead of moving it to
                // the end.
                m_items.put( item.getKey(), item );
            }            
        }
    }

    /** add a category item to the collection **/
    public void add( CategoryItem categoryItem )
    {
        synchronized( m_objSync )
        {
            if ( categoryItem != null )
            {
                m_items.put( categoryItem.getKey(), categoryItem );
            }            
        }
    }
    
    /**
     * make a new linked hash map, put the items in the right order,
     * so the Iterator will work as expected 
     * @param newCategoryItem the category item that should be inserted in hash map
     * or null if the item should be inserted 
     * @param newItem the item that should be inserted or null if the category
     * item should be inserted
     * @param oldCategoryItem the category relative to which the new items should be inserted
     * or null if the old item is used
     * @param oldItem the item before/after which the new item should be inserted
     * or null if the oldCategoryItem should be used
     * @param before true if the new item should be before the old item, else false 
     */
    @SuppressWarnings("unchecked")
	private void insertHelper( CategoryItem newCategoryItem,
                               IItem newItem,
                               CategoryItem oldCategoryItem,
                               IItem oldItem, 
                               boolean before )
    {
        // At least one new object and one reference object are required; with assertions disabled
        // a null here surfaces later as a NullPointerException.
        assert( newCategoryItem != null || newItem != null );
        assert( oldCategoryItem != null || oldItem != null );
        
        // The map is rebuilt because a LinkedHashMap can only append, so insertion in the middle
        // needs a fresh copy in the desired order.
        LinkedHashMap<String, Object> items = new LinkedHashMap<String, Object>();
        Object next;
        // Set once the old category is passed while inserting after it; the new entry is then
        // written just before the next category, i.e. after the last child of the old category.
        boolean addToEndOfCategory = false;
        
        /* - to make the Iterator work as expected, the new map items should be entered
         *   in the correct order
         * - for this a new linked hash map should made where the items are added in
         *   the correct order
         * - either the old item, its category or a category after the old item's category
         *   must match what was given as a parameter
         * - in first two cases the Iterator will return the items in the correct order
         * - else it must be verified if the end of the old items's category is reached
         * - if it is then the new item must be inserted before anything else happens */
        for( Iterator iterator = m_items.values().iterator(); iterator.hasNext(); )
        {
            // Non-category entries are treated as IItem below; any other type would fail the cast.
            next = iterator.next();
            
            if ( next instanceof CategoryItem )
            {
                if ( oldCategoryItem != null &&
                       ((CategoryItem)next).getKey().equals( oldCategoryItem.getKey() ) )
                {
                    // the passed category item is matched
                    if ( newItem != null )
                    {
                        // a new child item is added
                        if ( before )
                        {
                            // add the category as before
                            items.put( ((CategoryItem)next).getKey(), (CategoryItem)next );
                            
                            // add the new child item
                            items.put( newItem.getKey(), newItem );
                            
                            // don't end up putting the category item at end
                            next = null;                            
                        }
                        else
                        {
                            // the new item should be placed at end of category
                            addToEndOfCategory = true;
                        }
                    }
                    else if ( before )
                    {
                        // a new category is added
                        
                        // add the new category
                        items.put( newCategoryItem.getKey(), newCategoryItem );
                    }
                    else
                    {
                        // a new category should be added after old category
                        // => add new category after last item of old category
                        addToEndOfCategory = true;
                    }
                }
                else if ( addToEndOfCategory )
                {
                    // last item of the old category reached

                    // the new items should be added at the end of the old category
                    if ( newItem != null )
                    {
                        // Reaching the following category means the old category's children are
                        // finished, so the new child goes here.
                        items.put( newItem.getKey(), newItem );
                    }
                    else
                    {
                        items.put( newCategoryItem.getKey(), newCategoryItem );
                    }
                    
                    // Cleared so the pending entry is placed only once.
                    addToEndOfCategory = false;                    
                }

                // Null only when the matched category was already written above, preventing it
                // from being put a second time.
                if ( next != null )
                {
                    // finally add the item
                    items.put( ((CategoryItem)next).getKey(), (CategoryItem)next );
                }                    
            }
            else
            {
                // When the old item or category is never found, nothing is inserted and the map is
                // just copied; no error is reported.
                if ( oldItem != null &&
                       ((IItem)next).getKey().equals( oldItem.getKey() ) )
                {
                    // the passed item is matched, now add the new one
                    if ( before )
                    {
                        // add new item before old item
                        items.put( newItem.getKey(), newItem );
                            
                        // now add old item
                        items.put( oldItem.getKey(), oldItem );
                    }
                    else
                    {
                        // add new item after old item

                        // first put the old item in the map
                        items.put( oldItem.getKey(), oldItem );
                        
                        // now add new item
                        items.put( newItem.getKey(), newItem );
                    }
                }
                else
                {
                    // this is any other item => simply add it
                    items.put( ((IItem)next).getKey(), (IItem)next );
                }
            }
        }
        
        // Still pending means the old category was the last one, so the new entry belongs at the
        // very end.
        if ( addToEndOfCategory )
        {
            // end of old was reached without having set the item,
            // now put new item at the very end
            if ( newCategoryItem != null )
            {
                items.put( newCategoryItem.getKey(), newCategoryItem );                
            }
            else
            {
                items.put( newItem.getKey(), newItem );
            }
        }        
        
        // set the new map as the one to use for iterating
        m_items = items;
    }
    
    /** 
     * The insert methods below modify the collection, so they need
     * to be synchronised.
     */ 
    public void insertBefore( IItem newItem,
                              IItem oldItem )
    {
        synchronized( m_objSync )
        {
            if ( newItem != null &&
                 oldItem != null )
            {
                // Null arguments are silently ignored, never passed to insertHelper.
                insertHelper( null, newItem, null, oldItem, true );
            }
        }
    }
    
    public void insertAfter( IItem newItem,
                             IItem oldItem )
    {
        synchronized( m_objSync )
        {
            if ( newItem != null &&
                 oldItem != null )
            {
                insertHelper( null, newItem, null, oldItem, false );
            }
        }
    }
    
    public void insertAtEnd( IItem newItem,
                             CategoryItem oldCategoryItem )
    {
        synchronized( m_objSync )
        {
            if ( newItem != null &&
                 oldCategoryItem != null )
            {
                // Places the item after the last child of the category, i.e. just before the next
                // category.
                insertHelper( null, newItem, oldCategoryItem, null, false );
            }
        }
    }
    
    public void insertAtStart( IItem newItem,
                               CategoryItem oldCategoryItem )
    {
        synchronized( m_objSync )
        {
            if ( newItem != null &&
                 oldCategoryItem != null )
            {
                // Places the item straight after the category entry, ahead of its existing
                // children.
                insertHelper( null, newItem, oldCategoryItem, null, true );
            }
        }
    }
    
    public void insertBefore( CategoryItem newCategoryItem,
                              CategoryItem oldCategoryItem )
    {
        synchronized( m_objSync )
        {
            if ( newCategoryItem != null &&
                 oldCategoryItem != null )
            {
                // The new category goes immediately before the old category entry.
                insertHelper( newCategoryItem, null, oldCategoryItem, null, true );
            }
        }
    }
    
    public void insertAfter( CategoryItem newCategoryItem,
                             CategoryItem oldCategoryItem )
    {
        synchronized( m_objSync )
        {
            if ( newCategoryItem != null &&
                 oldCategoryItem != null )
            {
                // The new category goes after all children of the old category, not directly after
                // the category entry.
                insertHelper( newCategoryItem, null, oldCategoryItem, null, false );
            }
        }
    }
    
    /** get the specified object out of the collection **/
    public Object get( String strKey )
    {
        Object item;
        
        synchronized( m_objSync )
        {
            // Returns null both for a missing key and for a null key not present.
            item = m_items.get( strKey );
        }
        
        return item;
    }

    /** this method is not supported use add( IItem item ) or add( CategoryItem categoryItem ) instead **/
    public boolean add( Object o )
    {
        // Overridden so untyped objects cannot enter the map; only the typed add overloads accept
        // items.
        throw new UnsupportedOperationException();
    }    

    /** remove an item from the collection **/ 
    public void remove( IItem item )
    {
        synchronized( m_objSync )
        {
            if ( item != null )
            {
                // Removing a category removes only its own entry; its following children stay and
                // become part of the preceding category.
                m_items.remove( item.getKey() );
            }            
        }
    }

    /** remove a category item from the collection **/
    public void remove( CategoryItem categoryItem )
    {
        synchronized( m_objSync )
        {
            if ( categoryItem != null )
            {
                m_items.remove( categoryItem.getKey() );
            }            
        }
    }

    /** this method is not supported use remove( IItem item ) or remove( CategoryItem categoryItem ) instead **/
    public boolean remove( Object obj )
    {
        // Overridden to reject untyped removal; use the typed overloads.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Empty hook; subclasses may override to batch changes.
     */
    public void beginUpdate()
    {
        //for overriding
    }
    
    public void endUpdate()
    {
        //for overriding
    }
    
    /**
     * Get a vector of clones of the IItems in the collection, obtained via
     * cloneAndSetUnmodified( 0 ). Items for which no clone is returned are skipped.
     * @returns vector of data with modified items.
     */
    public Vector getChanged()
    {
        Vector items = new Vector();

        // The whole copy runs under the lock, so it is a consistent snapshot.
        synchronized( m_objSync )
        {
            for (Iterator iterator = m_items.values().iterator(); iterator.hasNext(); )
            {
                Object item = iterator.next();
                Object clone = null;
                
                // Category entries are not IItem and are therefore never included.
                if ( item instanceof IItem )
                {
                    try
                    {
                        // Argument 0 is passed to cloneAndSetUnmodified; getItemsVector passes 1
                        // instead.
                        clone = ((IItem)item).cloneAndSetUnmodified( IItem.MODIFIED );
                    }
                    catch( CloneNotSupportedException cnsExc )
                    {
                        // A failed clone is logged and the item skipped, so the result can be
                        // shorter than the collection.
                        s_logger.log( Level.WARNING, "Item can not be cloned", cnsExc );
                    }
                }

                if ( clone != null )
                {
                    // add the clone of the item
                    items.add( clone );
                }
            }
        }

        return items;
    }

    /**
     * Get a vector of clones of the items in the collection, providing the
     * synchronisation if required. The whole collection is returned.
     * @returns vector of data.
     */
    public Vector getItemsVector()
    {
        Vector items = new Vector();

        synchronized( m_objSync )
        {
            for (Iterator iterator = m_items.values().iterator(); iterator.hasNext(); )
            {
                Object item = iterator.next();
                Object clone = null;
                
                try
                {
                    // Unlike getChanged, category items are included here through CloneableItem.
                    if ( item instanceof IItem )
                    {
                        // Argument 1 here versus 0 in getChanged; the two methods differ only in
                        // this and in including category items.
                        clone = ((IItem)item).cloneAndSetUnmodified( IItem.ALL );
                    }
                    else if ( item instanceof CloneableItem )
                    {
                        // cloneable item is used for non IItem items e.g. CategoryItem
                        clone = ((CloneableItem)item).clone();
                    }
                }   
                catch( CloneNotSupportedException cnsExc )
                {
                    s_logger.log( Level.WARNING, "Item can not be cloned", cnsExc );
                }

                if ( clone != null )
                {
                    // add the clone of the item
                    items.add( clone );
                }
            }
        }

        return items;
    }                 
    
    /** Calculates based on getStatus() the resulting health
     * status for the collection.
     * @return the worst health level found in the collection (children) **/
    public int getItemsWorstHealthLevel()
    {
        // Returns 0 when the collection is empty or holds no qualifying status item.
        int healthLevel = 0;
        
        synchronized( m_objSync )
        {
            for( Iterator iterator = m_items.values().iterator(); iterator.hasNext(); )
            {
                Object item = iterator.next();
                int itemHealthLev = 0;
                
                if ( item instanceof AbstractStatusItem )
                {
                    AbstractStatusItem asItem = (AbstractStatusItem)item;
                    itemHealthLev = asItem.getStatus();
                    
                    // Only statuses 1 and 2 count; 0 and anything outside 1..2 are ignored.
                    // Example: statuses 1, 5 and 2 give 2.
                    if ( itemHealthLev > 0 &&
                         itemHealthLev <= 2 )
                    {
                        // status item has a suspect status => handle further
                        if ( itemHealthLev > healthLevel )
                        {
                            // so far the calculated status item has not yet the worst health level 
                            // => modify calculated health level based on this status item
                            healthLevel = itemHealthLev;
                        }                     
                    }
                }
            }
        }

        return healthLevel;
    }
   


}
