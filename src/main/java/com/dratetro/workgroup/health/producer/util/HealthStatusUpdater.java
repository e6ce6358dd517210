package com.dratetro.workgroup.health.producer.util;

import com.dratetro.workgroup.health.common.CategoryItem;
import com.dratetro.workgroup.health.common.IItem;
import com.dratetro.workgroup.health.common.IItemCollection;
import com.dratetro.workgroup.health.common.IMutableHealthStatusProvider;
import com.dratetro.workgroup.health.common.IStatusItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Keeps a dynamic list of managed HealthStatus items. 
 * The items can be individually added (new CategoryItems or IItems), some may 
 * be specified to be removed either immediately or after some delay. getHealthStatusItems() 
 * returns a list of the current health status objects. 
 * getMutableHealthUpdates() is used to retrieve only the changed HealthStatus items.
 * The values of any managed IItem objects may be modified
 * (using setValue() or setValueAndStatus() or setStatus()).
 * <p>
 * Implements IHealthStatusUpdater and IMutableHealthStatusProvider since health
 * status items are accessed from two different contexts:<br>
 * (i)  the providing agent updates the health status items, and<br>
 * (ii) the producer manager retrieves the updates.<br>
 */

public final class HealthStatusUpdater 
  implements IHealthStatusUpdater, IMutableHealthStatusProvider
{
  /** Managed health items, looked up by key */
  private final IItemCollection m_healthItems = new IItemCollection();
  /** Map from object to counter which is decremented at each reporting to indicate
   * time before object is actually deleted
   */
  private final Map<Object, Integer> m_delays = new HashMap<Object, Integer>();
  /**
   * Set by every structural change and cleared only by getHealthStatusItems(); while set,
   * getMutableHealthUpdates() returns null so the consumer re-reads the full list.
   */
  private boolean m_itemsAdded = false;
  
  private static final Logger s_logger= 
    Logger.getLogger(HealthStatusUpdater.class.getPackage().getName());
  
 /**
  * Adds an IItem object to the set of managed items.
  *@param item IItem to add
  *@see IItem
  */
  public synchronized void add(IItem item) {
    // Adding an item cancels any pending delayed removal, so a re-added item is not dropped later
    // by an old countdown.
    this.resetDelayedRemove(item);
    m_healthItems.add(item);
    m_itemsAdded = true;
    s_logger.finer("Added " + item + " to set of managed items.");
  }

 /** Adds a CategoryItem to the set of managed items.
  */
public synchronized void add(CategoryItem item) {
   this.resetDelayedRemove(item);
   m_healthItems.add(item);
   m_itemsAdded = true;
}
  
 /**
  * Inserts newItem before oldItem.
  *@param newItem IItem to add
  *@param oldItem oldItem existing IItem to be used for insertion reference point
  *@see CategoryItem
  */  
  public synchronized void insertBefore(IItem newItem,IItem oldItem) {
    this.resetDelayedRemove(newItem);
    m_healthItems.insertBefore(newItem,oldItem);
    m_itemsAdded = true;
  }

 /**
  * Inserts newItem after oldItem.
  *@param newItem IItem to add
  *@param oldItem oldItem existing IItem to be used for insertion reference point
  *@see CategoryItem
  */  
  public synchronized void insertAfter(IItem newItem, IItem oldItem) {
    this.resetDelayedRemove(newItem);
    m_healthItems.insertAfter(newItem,oldItem);
    m_itemsAdded = true;
  }

 /**
  * Inserts newItem at the end of the given CategoryItem.
  *@param newItem IItem to add
  *@param oldCategoryItem oldCategoryItem existing CategoryItem containing reference point
  *@see CategoryItem
  */  
  public synchronized void insertAtEnd(IItem newItem,CategoryItem oldCategoryItem) {
    this.resetDelayedRemove(newItem);
    m_healthItems.insertAtEnd(newItem,oldCategoryItem);
    m_itemsAdded = true;
  }

 /**
  * Inserts newItem at the start of the given CategoryItem.
  *@param newItem IItem to add
  *@param oldCategoryItem oldCategoryItem existing CategoryItem containing reference point
  *@see CategoryItem
  */
  public synchronized void insertAtStart(IItem newItem,CategoryItem oldCategoryItem) {
    this.resetDelayedRemove(newItem);
    m_healthItems.insertAtStart(newItem,oldCategoryItem);
    m_itemsAdded = true;
  }

 /**
  * Inserts newCategoryItem before oldCategoryItem.
  *@param newCategoryItem CategoryItem to add
  *@param oldCategoryItem oldCategoryItem existing CategoryItem to be used for insertion reference point
  *@see CategoryItem
  */  
  public synchronized void insertBefore(CategoryItem newCategoryItem, CategoryItem oldCategoryItem) {
    this.resetDelayedRemove(newCategoryItem);
    m_healthItems.insertBefore(newCategoryItem,oldCategoryItem);
    m_itemsAdded = true;
  }

 /**
  * Inserts newCategoryItem after oldCategoryItem.
  *@param newCategoryItem CategoryItem to add
  *@param oldCategoryItem oldCategoryItem existing CategoryItem to be used for insertion reference point
  *@see CategoryItem
  */  
  public synchronized void insertAfter(CategoryItem newCategoryItem, CategoryItem oldCategoryItem) {
    this.resetDelayedRemove(newCategoryItem);
    m_healthItems.insertAfter(newCategoryItem,oldCategoryItem);
    m_itemsAdded = true;
  }



 /**
  * Removes the indicated object immediately
  *@param  key key of object to be removed
  *@see IItemCollection#remove
  */
  public synchronized void remove(String key) {
    // Lookup by key may yield either an IItem or a CategoryItem; a missing key does nothing and
    // leaves m_itemsAdded unchanged.
    Object o = m_healthItems.get(key);
    if (o != null) {
      this.resetDelayedRemove(o);  
      if (o instanceof IItem) m_healthItems.remove((IItem) o);
      else if (o instanceof CategoryItem) m_healthItems.remove((CategoryItem) o);
      m_itemsAdded = true;
    }
  }
  
 /**
  * Removes the indicated IItem
  *@param  item IItem to be removed
  *@see IItemCollection#remove
  */
  public synchronized void remove(IItem item) {
    this.resetDelayedRemove(item);
    m_healthItems.remove(item);
    m_itemsAdded = true;
  }
  
 /** 
  * Remove specified CategoryItem
  * @param item the item to remove
  * @see IItemCollection#remove
  */
  public synchronized void remove(CategoryItem item) {
    this.resetDelayedRemove(item);
    m_healthItems.remove(item);
    m_itemsAdded = true;
  }

 /**
  * Queues the specified object for removal
  * after the given time in seconds. May be called
  * again to update the time; the given time is 
  * counted from the time when the function is called.
  *@param  key key of object to be removed.
  *@param delay delay interval in seconds before the item is removed
  *@see IItemCollection#remove
  */  
  public synchronized void remove(String key, int delay) {
    // The lookup result is queued as is, so an unknown key queues a null entry;
    // checkDelayedRemoves() skips null keys.
    Object o = m_healthItems.get(key);
    this.addDelayedRemove(o,delay);
  }
  
 /**
  * Queues the indicated IItem
  * for removal after the given time in seconds
  *@param  item IItem to be removed
  *@param delay delay interval in seconds before the item is removed
  */
  public synchronized void remove(IItem item, int delay) {
    this.addDelayedRemove(item,delay);
  }
  
 /** 
  * Queues the specified CategoryItem
  * for removal after the given time in seconds.
  * @param item the item to remove
  * @param delay delay interval in seconds before the item is removed
  *@see IItemCollection#remove
  */
  public synchronized void remove(CategoryItem item, int delay) {
    this.addDelayedRemove(item,delay);
  }  

 /**
  * Updates the value for the referenced object with the
  * given value.
  *@param key key of IItem to be updated
  *@param value value to assign to the IItem. If no item is
  *defined for the given key then the result is ignored. 
  *@see IItem#setValue
  */
  public void setValue(String key, String value) {
    // Unlike the status setters, this casts without an instanceof check, so a key naming a
    // CategoryItem throws ClassCastException.
    IItem item = (IItem) m_healthItems.get(key);
    if (null != item) {
      item.setValue(value);
    }
  }
  
 /**
  * Updates the value and the status for the referenced
  * IStatusItem object with the given value and status.
  *@param key key of IStatusItem to be updated
  *@param value value to assign to the IStatusItem. If no item is
  *defined for the given key then the result is ignored. 
  *@param status status to assign to the IStatusItem.
  *@see IStatusItem#setValueAndStatus
  */  
  public void setValueAndStatus(String key, String value, int status) {
    IItem item = (IItem) m_healthItems.get(key);
    // Items that are not IStatusItem are silently ignored, as are unknown keys.
    if (null != item && item instanceof IStatusItem) {
      ((IStatusItem) item).setValueAndStatus(value,status);
    }
  }

 /**
  * Updates the status for the referenced
  * IStatusItem object with the given status.
  *@param key key of IItem to be updated
  *@param status status to assign to the IStatusItem.
  *@see IStatusItem#setStatus
  */  
  public void setStatus(String key, int status) {
    IItem item = (IItem) m_healthItems.get(key);
    if (null != item && item instanceof IStatusItem) {
      ((IStatusItem) item).setStatus(status);
    }
  }

 /**
  * Returns the current value of the item corresponding to the
  * given key
  *@param key key of IItem to be retrieved
  *@return the IItem corresponding to the given
  *key or null if none found
  */  
  public Object get(String key) {
    // Not synchronized, unlike the structural methods.
    return m_healthItems.get(key);
  }
 
  /* Queue the specified object for delayed removal
   */
  private void addDelayedRemove(Object item, int seconds) {
    // convert from seconds to heartbeat time intervals of 5000 ms
    int beats = 1 + ((1000*seconds)/5000);
    // A repeat call replaces the previous countdown, so the delay is counted from the latest call.
    // Example: 12 seconds gives 1 + 12000/5000 = 3 beats; 0 seconds gives 1 beat, removed at the
    // next report.
    m_delays.put(item,new Integer(beats));
  }

  /* Remove a delayed removal entry for the specified item if any
   */
  private void resetDelayedRemove(Object item) {
    m_delays.remove(item);
  }
  
  /* Update the delay remove queue and removal any entries which
   * have delay time elapsed
   */
  private void checkDelayedRemoves() {
    // Removals are collected first and applied after the loop, because remove() edits m_delays and
    // would break the live keySet iterator.
    List<Object> removeList = new LinkedList<Object>(); // to save items to remove
    Iterator<Object> i = m_delays.keySet().iterator();
    while (i.hasNext()) { 
      Object item = i.next();
      if (null != item) {
        // Only the counter value is replaced for an existing key, which does not change the key
        // set, so iteration stays valid.
        int beats = m_delays.get(item).intValue();
        beats--;
        // Counts start at 1 or more, so each entry reaches exactly 0 once; negative delays can
        // give a start below 1 and never reach 0.
        if (beats == 0) {
          removeList.add(item);
        }
        else m_delays.put(item,new Integer(beats));
      }
    }
    Iterator<Object> i2 = removeList.iterator(); 
    while (i2.hasNext()) { // remove the items 
      Object item = i2.next();
      if (item instanceof CategoryItem) {
        // remove() also clears the m_delays entry and sets m_itemsAdded, so the next update call
        // reports a full rewrite.
        remove((CategoryItem) item);
      }
      else if (item instanceof IItem) {
        remove((IItem) item);
      }
    }
  }
 
 /**
  * Get current heath status items, after processing pending
  * delayed removals.
  * @return Vector of the current managed HealthStatus objects.
  */  
  public synchronized Vector<?> getHealthStatusItems() {
    // Delayed removals run before the flag is cleared, so removals done here are already part of
    // the returned full list.
    checkDelayedRemoves();
    m_itemsAdded = false;
    return m_healthItems.getItemsVector();
  }
 
  /**
  * get the worst health level among the added items.
  * @return int the worst health level
  */  
  public synchronized int getItemsWorstHealthLevel() {
	  return m_healthItems.getItemsWorstHealthLevel();
  }
  
 /**
  * Get current dynamic changed health items, after processing
  * pending delayed removals.
  * @return Vector of modified HealthStatus objects, or null
  * if items were added or removed since the last call to
  * getHealthStatusItems() and so must be completely rewritten.
  */  
  public synchronized Vector<?> getMutableHealthUpdates() {
    // Removals done here set m_itemsAdded, so a removal that comes due forces null instead of a
    // partial change list.
    checkDelayedRemoves();
    if (m_itemsAdded) return null;
    return m_healthItems.getChanged();
  }
  
  /**
  * Not supported here; changed items are retrieved with
  * getMutableHealthUpdates().
  * @return always null
  */  
  @Override
public Vector<?> getHealthUpdates() {
    return null;
  }

}
