package com.dratetro.workgroup.health.producer.util;

import com.dratetro.workgroup.health.common.CategoryItem;
import com.dratetro.workgroup.health.common.IItem;

/** 
 * Interface to a updater which can
 * change the list of health status items.
 * Items may be individually added (new CategoryItems or IItems), some may 
 * be specified to be removed either immediately or after some delay.
 * The values of any managed IItem objects may be modified
 * (using setValue() or setValueAndStatus() or setStatus()).
 */

public interface IHealthStatusUpdater
{
 /**
  * Adds an IItem object to the set of managed items.
  *@param item IItem to add
  *@see IItem
  */
  void add(IItem item);
  
 /** Adds a CategoryItem to the set of managed items.
  *@param item CategoryItem
  *@see CategoryItem
  */
  void add(CategoryItem item);
    
 /**
  * Inserts newItem before oldItem.
  *@param newItem IItem to add
  *@param oldItem oldItem existing IItem to be used for insertion reference point
  *@see CategoryItem
  */  
  void insertBefore(IItem newItem,IItem oldItem);

 /**
  * Inserts newItem after oldItem.
  *@param newItem IItem to add
  *@param oldItem oldItem existing IItem to be used for insertion reference point
  *@see CategoryItem
  */    
  void insertAfter(IItem newItem, IItem oldItem);

 /**
  * Inserts newItem at the end of the given CategoryItem.
  *@param newItem IItem to add
  *@param oldCategoryItem oldCategoryItem existing CategoryItem containing reference point
  *@see CategoryItem
  */  
  void insertAtEnd(IItem newItem,CategoryItem oldCategoryItem);

 /**
  * Inserts newItem at the start of the given CategoryItem.
  *@param newItem IItem to add
  *@param oldCategoryItem oldCategoryItem existing CategoryItem containing reference point
  *@see CategoryItem
  */  
  void insertAtStart(IItem newItem,CategoryItem oldCategoryItem);


 /**
  * Inserts newCategoryItem before oldCategoryItem.
  *@param newCategoryItem CategoryItem to add
  *@param oldCategoryItem oldCategoryItem existing CategoryItem to be used for insertion reference point
  *@see CategoryItem
  */  
  void insertBefore(CategoryItem newCategoryItem, CategoryItem oldCategoryItem);

 /**
  * Inserts newCategoryItem after oldCategoryItem.
  *@param newCategoryItem CategoryItem to add
  *@param oldCategoryItem oldCategoryItem existing CategoryItem to be used for insertion reference point
  *@see CategoryItem
  */  
  void insertAfter(CategoryItem newCategoryItem, CategoryItem oldCategoryItem);


 /**
  * Removes the indicated object immediately
  *@param  key key of object to be removed
  *@see IItemCollection#remove
  */
  void remove(String key);
  
 /**
  * Removes the indicated IItem
  *@param  item IItem to be removed
  *@see IItemCollection#remove
  */
  void remove(IItem item);
  
 /** 
  * Remove specified CategoryItem
  * @param item the item to remove
  * @see IItemCollection#remove
  */
  void remove(CategoryItem item);

 /**
  * Queues the specified object for removal
  * after the given time in seconds. May be called
  * again to update the time; the given time is 
  * counted from the time when the function is called.
  *@param  key key of object to be removed.
  *@param delay delay interval in seconds before the item is removed
  *@see IItemCollection#remove
  */  
  void remove(String key, int delay);
  
 /**
  * Queues the indicated IItem
  * for removal after the given time in seconds
  *@param  item IItem to be removed
  *@param delay delay interval in seconds before the item is removed
  */
  void remove(IItem item, int delay);
  
 /** 
  * Queues the specified CategoryItem
  * for removal after the given time in seconds.
  * @param item the item to remove
  * @param delay delay interval in seconds before the item is removed
  *@see IItemCollection#remove
  */
  void remove(CategoryItem item, int delay);

 /**
  * Updates the value for the referenced object with the
  * given value.
  *@param key key of IItem to be updated
  *@param value value to assign to the IItem. If no item is
  *defined for the given key then the result is ignored. 
  *@see IItem#setValue
  */
  void setValue(String key, String value);
  
 /**
  * Updates the value and the status for the referenced
  * IStatusItem object with the given value and status.
  *@param key key of IStatusItem to be updated
  *@param value value to assign to the IStatusItem. If no item is
  *defined for the given key then the result is ignored. 
  *@param status status to assign to the IStatusItem.
  *@see IStatusItem#setValueAndStatus
  */  
  void setValueAndStatus(String key, String value, int status);

 /**
  * Updates the status for the referenced
  * IStatusItem object with the given status.
  *@param key key of IItem to be updated
  *@param status status to assign to the IStatusItem.
  *@see IStatusItem#setStatus
  */  
  void setStatus(String key, int status);

 /**
  * Returns the current value of the item corresponding to the
  * given key, or null if undefined.
  *@param key key of IItem to be retrieved
  *@return the IItem corresponding to the given
  *key or null if none found
  */  
  Object get(String key);
}
