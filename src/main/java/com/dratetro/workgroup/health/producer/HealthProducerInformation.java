/*
 * Holds one producer's health items in a Vector with a key-to-index map, and works out an overall
 * health level from the items' statuses. processCompleteSet replaces the whole list and rebuilds
 * the index; processUpdates then patches single items in place by key, but does nothing until a
 * complete set has been loaded. getCompleteSet, getHealthStatusItems and getSummary hand out
 * cloned items, so the stored ones are not shared. A table of suppressed keys survives a
 * complete-set replacement and is applied again to the new items. All state is guarded by m_synch.
 */
package com.dratetro.workgroup.health.producer;

import com.dratetro.workgroup.health.common.CategoryItem;
import com.dratetro.workgroup.health.common.CloneableItem;
import com.dratetro.workgroup.health.common.CompleteMarker;
import com.dratetro.workgroup.health.common.HTMLHealthItem;
import com.dratetro.workgroup.health.common.HealthLevelItem;
import com.dratetro.workgroup.health.common.IItem;
import com.dratetro.workgroup.health.common.ILimitStatusItem;
import com.dratetro.workgroup.health.common.IStatusItem;
import com.dratetro.workgroup.health.common.IValueStatusLimitUpdate;
import com.dratetro.workgroup.health.common.IValueStatusUpdate;
import com.dratetro.workgroup.health.common.IValueUpdate;
import com.dratetro.workgroup.health.common.ServiceIDItem;
import com.dratetro.workgroup.health.common.StrHealthItem;
import com.dratetro.workgroup.health.common.StrHealthStatusItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

class HealthProducerInformation
{	private final Vector m_statusItems;
	private final Map<String, Integer> m_itemMap;
	/**
	 * Keys whose status is suppressed; it is used as a set, and every entry's value is the shared
	 * m_suppressed object.
	 */
	private final Map<String, Object> m_suppressedItems;
	/**
	 * Highest status among the IStatusItems; m_minorHealthLevel is the highest minor status among
	 * the items at that status. Both are 0 when there are no such items.
	 */
	private int m_healthLevel;
	private int m_minorHealthLevel;
	
	//Logger Object
	private static Logger s_logger = Logger.getLogger(HealthProducerInformation.class.getPackage().getName());
		
	private static CompleteMarker s_completeMarker = new CompleteMarker();
	private HealthLevelItem m_healthLevelItem;

	private final Object m_synch = new Object();
	private final Object m_suppressed = new Object();
	
	/**
	 * This maintains a list of the Item keys for the most recent summary.
	 * Each time a new summary is generated this member is reset with new information.
	 * The idea behind this is to keep track of what needs to be sent to consumers to
	 * reset the health status of an item.
	 */
	private Set<String> m_previousSummaryItems = new HashSet<String>();
   	
	public HealthProducerInformation()
	{     m_statusItems = new Vector();
		m_itemMap = new HashMap<String, Integer>();
		m_suppressedItems = new HashMap<String, Object>();
		m_healthLevel = 0;
		m_minorHealthLevel = 0;
		m_healthLevelItem = new HealthLevelItem();
		m_healthLevelItem.setHealthLevel(m_healthLevel, m_minorHealthLevel);
	}
		
	public int getHealthLevel()
	{	synchronized (m_synch)
		{	return m_healthLevel;
		}
	}
	
	public int getMinorHealthLevel()
	{   synchronized (m_synch)
		{	return m_minorHealthLevel;
		}
	}
	
	/**
	 * Returns the stored item itself, not a clone, or null when the key has no index.
	 */
	public Object getItem(String strItemKey)
	{	synchronized (m_synch)
		{	if (m_itemMap.containsKey(strItemKey))
			{	Integer nIndex = m_itemMap.get(strItemKey);
				return m_statusItems.get(nIndex);
			}
			return null;    		
		}
	}
	

	/**
	 * This creates a deep copy of the data structure
	 * and puts it in a new vector (which it returns).  This should make
	 * announcing the complete set to consumers thread safe (if announced by the requesting
	 * thread, but not by a notification thread )
	 * 
	 * (Complete set includes a ServiceIDItem and as many status items as needed)
	 * @param svcIDItem
	 * @return Vector containing complete set of health items
	 */
	public Vector getCompleteSet(ServiceIDItem svcIDItem)
	{	synchronized (m_synch)
		{	Vector completeSet = new Vector();
			// Layout: the ServiceIDItem, then the shared marker, both added as given, then clones
			// of the stored items; items that fail to clone are left out.
			completeSet.add(svcIDItem);
			completeSet.add(s_completeMarker);
			deepCopy(m_statusItems, completeSet);
			return completeSet;
		}
	}
	
	/**
	 * This creates and returns a deep copy of the data structure.  It is
	 * thread safe only if the caller shall call it and only announce the
	 * set in the same thread. 
	 *  
	 * @param svcIDItem   The svcID of this producer.
	 */
	public Vector getHealthStatusItems(ServiceIDItem svcIDItem)
	{       synchronized (m_synch)
		{	   Vector statusItems = new Vector();
			   statusItems.add(svcIDItem);
			   deepCopy(m_statusItems, statusItems);
		
			   return statusItems;
		}		
	}
	
	/**
	 * Steps run in this order because updateSuppressedItems looks keys up in the index that
	 * computeIndices has just rebuilt.
	 */
	public void processCompleteSet(Vector statusItems)
	{	synchronized (m_synch)
		{	m_statusItems.clear();
			m_itemMap.clear();
			deepCopy(statusItems, m_statusItems);
			
			computeIndices();
			computeHealthLevel();
			
			updateSuppressedItems();
		}
	}
	
	/**
	 * Marks the freshly copied items suppressed again and drops keys missing from the new index.
	 * It loops over a copy, because removing from m_suppressedItems during its own iteration would
	 * throw ConcurrentModificationException. Example: suppressed {A, B} and a new set holding only
	 * A: B is dropped, and A is suppressed again, which also recomputes the level.
	 */
	private void updateSuppressedItems()
	{	
		s_logger.finest("Updating suppressed items after rebuilding item index table.");

		if (m_suppressedItems.size() == 0)
		{	s_logger.finest("No suppressed items.  Nothing to do.");
			return;
		}
		
		Map<String, Object> si = new HashMap<String, Object>(m_suppressedItems);
		
		for (String strKey : si.keySet())
		{	if (!m_itemMap.containsKey(strKey))
			{ 	m_suppressedItems.remove(strKey);
				s_logger.finest(strKey + " was suppressed but no longer appears to be a valid item.  Removing from suppressed items table.");
			}
			else
			{	suppressHealthStatusForItem(strKey, true);
				s_logger.finest("suppressing item: " + strKey);
			}
		}
	}

	/**
	 * Elements that are not CloneableItem, or whose clone throws, are skipped with no log, so dest
	 * can end up shorter than src.
	 */
	private void deepCopy(Vector src, Vector dest)
	{	Iterator it = src.iterator();		
		Object o;
		while (it.hasNext())
		{	o = it.next();
	 		try
			{	CloneableItem ci = (CloneableItem)o;
			    dest.add(ci.clone());
	  		}
			catch (Exception e)
			{
			}		
		}
	}
	
	/**
	 * Synchronizes on m_synch while applying the items
	 * of the passed Vector.  (May thus throw a ClassCastException).
	 * This is done instead of a complete replacement with
	 * the given vector.
	 */
	public void processUpdates(Vector statusItems)
	{
		// Element 0 is skipped as the ServiceIDItem. Each element takes the first matching branch,
		// in the order limit update, status update, value update; anything else replaces the
		// stored item with the same key. The level is computed once after the loop.
		synchronized (m_synch)
		{	int max = statusItems.size();    		
			if (m_statusItems.size() > 0)
			{	for (int i = 1; i < max; i++) // First is ServiceIDItem
				{	Object o = statusItems.get(i);
		        
					if (o instanceof IValueStatusLimitUpdate)
					{	processValueStatusLimitUpdate((IValueStatusLimitUpdate) o);
					}
					else if (o instanceof IValueStatusUpdate)
					{	processValueStatusUpdate((IValueStatusUpdate) o);
					}
					else if (o instanceof IValueUpdate)            			
					{	processValueUpdate((IValueUpdate) o);
					}
					else
					{	processItem(o);
					}           	            
				}
				
				computeHealthLevel();
			}
		}	 
	}
	
	private void computeIndices()
	{     synchronized (m_synch)
		{	int maxItems = m_statusItems.size();
			m_itemMap.clear();
			
			for (int i = 0; i < maxItems; i++)
			{	String key = null;
				Object o = m_statusItems.get(i);
				// Category items are checked before IItem. An element of neither type, or one with
				// a null key, gets no index and can't be updated by key; with duplicate keys the
				// later position wins.
				if (o instanceof CategoryItem)
					key = ((CategoryItem) o).getKey();
				else if (o instanceof IItem)
					key = ((IItem) o).getKey();
			
				if (key != null)
				{	m_itemMap.put(key, new Integer(i));
				}
		        
			}
		}
	}

	/**
	 * Example with (status, minor) items (1,5), (2,0), (2,3): the level goes to 1/5, then to 2/0
	 * on the higher status, then to 2/3 on the tie, so it ends at 2/3.
	 */
	private void computeHealthLevel()
	{	synchronized (m_synch)
		{	m_healthLevel = 0;
			m_minorHealthLevel = 0;
			
			for (Object o : m_statusItems)
			{	if (o instanceof IStatusItem)
				{	IStatusItem si = (IStatusItem) o;
					int status = si.getStatus();
					int minorStatus = si.getMinorStatus();
					
					if (status > m_healthLevel)
					{	m_healthLevel = status;
						m_minorHealthLevel = minorStatus;
					}	
					else if (status == m_healthLevel)
					{	if (minorStatus > m_minorHealthLevel)
						{	m_minorHealthLevel = minorStatus;
						}
					}                                                                           
				}
			}
			s_logger.finest("Producer's Health Level determined to be " + m_healthLevel + ", minor " + m_minorHealthLevel);
		}
	}

	/**
	 * IItem is tested before CategoryItem. An object of neither type leaves key null, which
	 * setItem logs as not found.
	 */
	private void processItem(Object o)
	{ 	   String key = null;
		   if (o instanceof IItem)
		   {	key = ((IItem)o).getKey();
		   }
		   else if (o instanceof CategoryItem)
		   {	key = ((CategoryItem)o).getKey();
		   }		   		   		  		
		   try
		   {     setItem(key, o);
	   }
    	   catch (Exception e)
    	   {    	s_logger.warning("Unable to clone item: " + e.toString());
		   }
	}
	
	/**
	 * Writing at the same index keeps m_itemMap valid. A suppressed flag on the old item is copied
	 * to the new one, and a flag already set on the new item is kept.
	 */
	private void setItem(String key, Object o)
	{	Integer indexObj = m_itemMap.get(key);
		if (indexObj != null)
		{    Object objPrev = m_statusItems.set((int)indexObj, o);
			
			// If new item's suppressed flag is not true, but old item's was
			// set new item's suppressed flag to match the old item's. 
			if(o instanceof IStatusItem && objPrev instanceof IStatusItem
				&& ((IStatusItem)objPrev).isSuppressed())
			{	((IStatusItem)o).suppress(true);
			}
		}
		else
		{    s_logger.warning("Unable to find key " + key + " in hashtable!");
		}
	}

	/**
	 * Changes the stored item in place through chained setters; if the stored object isn't an
	 * ILimitStatusItem, the cast throws ClassCastException out of processUpdates. The suppressed
	 * flag is set on the incoming update object, not on the stored item.
	 */
	private void processValueStatusLimitUpdate(IValueStatusLimitUpdate vslu)
	{     
	   Integer indexObj = m_itemMap.get(vslu.getKey());
	   if (indexObj != null)
		{	int index = indexObj.intValue();
			Object o = m_statusItems.get(index);
			if (o != null)
			{	ILimitStatusItem item = (ILimitStatusItem) o;               
				item.setCriticalLimit(vslu.getCriticalLimit())
					   	.setWarningLimit(vslu.getWarningLimit())
						.setStatus(vslu.getStatus())
						.setValue(vslu.getValue());

				vslu.suppress(m_suppressedItems.containsKey(vslu.getKey()));
			}
			else
			{	s_logger.warning("Unable to get a ILimitStatusItem at index " + index + " unable to process update!");
			}
		}
		else
		{	s_logger.warning("Item map does not contain the following item - " + vslu.getKey());
		}
	}
	
	private void processValueStatusUpdate(IValueStatusUpdate vsu)
	{     
		Integer indexObj = m_itemMap.get(vsu.getKey());
		if (indexObj != null)
		{	int index = indexObj.intValue();
			Object o = m_statusItems.get(index);
			if (o != null)
			{				
				IStatusItem item = (IStatusItem) o;
		        
				item.setStatus(vsu.getStatus()).setValue(vsu.getValue());

				vsu.suppress(m_suppressedItems.containsKey(vsu.getKey()));
			}
			else
			{	s_logger.warning("Unable to get a IStatusItem at index " + index + " unable to process update!");
			}
		}
		else
		{	s_logger.warning("Item map does not contain the following item - " + vsu.getKey());
		}
	}

	/**
	 * Only the value changes. IItem is tried first; otherwise each of the three concrete item
	 * types is tested on its own, and an object of none of them is left as it is.
	 */
	private void processValueUpdate(IValueUpdate vu)
	{	Integer indexObj = m_itemMap.get(vu.getKey());
		if (indexObj != null)
		{	int index = indexObj.intValue();
			Object o = m_statusItems.get(index);
			if (o != null)
			{	if (o instanceof IItem)
				{     IItem item = (IItem) o;
					item.setValue(vu.getValue());
				}
				else
				{
					if(o instanceof StrHealthItem)
					{
						StrHealthItem item = (StrHealthItem) o;
						item.setValue(vu.getValue());						
			        }
					if(o instanceof StrHealthStatusItem)
					{
						StrHealthStatusItem item = (StrHealthStatusItem) o;
						item.setValue(vu.getValue());						
					}
					if(o instanceof HTMLHealthItem)
					{
						HTMLHealthItem item = (HTMLHealthItem) o;
						item.setValue(vu.getValue());						
					}			        
				}
			}
		}
		else
		{	s_logger.warning("Item map does not contain the following item - " + vu.getKey());
		}
	}

	/**
	 * Begins with the one shared level item, refreshed on each call. Next come clones of items
	 * with status 1 or 2, then clones of items that were in the last summary but no longer have
	 * those statuses. Example: last summary {A, B}, now A has status 1 and B has status 0. A is
	 * added in the first loop and B in the second, and the next call remembers only {A}.
	 */
	public Vector getSummary()
	{	synchronized (m_synch)
		{	Vector summary = new Vector();
	 
			m_healthLevelItem.setHealthLevel(getHealthLevel(), getMinorHealthLevel());
			summary.add(m_healthLevelItem);
			
			Object o;
			Set<String> nowSummaryItems = new HashSet<String>();
			
			for (Object t : m_statusItems)
			{	if (t instanceof IStatusItem)
				{	IStatusItem si = (IStatusItem) t;
					int nItemStatus = si.getStatus();
					if (nItemStatus == 1 || nItemStatus == 2)
					{	m_previousSummaryItems.remove(si.getKey());
						try
						{	o = ((CloneableItem)t).clone();
							nowSummaryItems.add(si.getKey());
							summary.add(o);
						}
						catch (Exception e)
						{	s_logger.warning("Unable to clone item for summary! " + e.toString());
						}
					}
				}
			}

			for (String key : m_previousSummaryItems)
			{	o = getItem(key);
				if (o instanceof IStatusItem)
				{	try
					{	o = ((CloneableItem)o).clone();
						summary.add(o);
					}
					catch (Exception e)
					{	s_logger.warning("Unable to clone item for summary! " + e.toString());
					}
				}
			}

			m_previousSummaryItems = nowSummaryItems;

			return summary;
	
		}
	}
	
   	public boolean isItemSuppressed(String strItemKey)
   	{	synchronized (m_synch)
   		{	return m_suppressedItems.containsKey(strItemKey);
   		}
   	}
   	
   	/**
   	 * Returns with nothing changed if the key has no index or its item is not an IStatusItem.
   	 * Otherwise it sets the item's flag, adds or removes the key in the table, and recomputes the
   	 * level.
   	 */
   	public void suppressHealthStatusForItem(String strItemKey, boolean fSuppress)
   	{	synchronized (m_synch)
   		{	Integer index = m_itemMap.get(strItemKey);
   			if (index == null)
   				return;
   			int nIndex = index;
   			if (nIndex < 0 || nIndex > m_statusItems.size())
   				return;
   			
   			Object o = m_statusItems.get(nIndex);
   			if (o instanceof IStatusItem)
   			{	IStatusItem si = (IStatusItem) o;
   				si.suppress(fSuppress);
   				
   				if (fSuppress)
   				{	s_logger.finest("suppress item: " + si.getName());
   				}
   				else
   				{	s_logger.finest("do not suppress item: " + si.getName());
   				}
   				
   				if (fSuppress)
   				{  m_suppressedItems.put(strItemKey, m_suppressed);
   					s_logger.finest("Added health item key to suppressed items table: " + strItemKey);
   				}
   				else if (m_suppressedItems.containsKey(strItemKey))
   				{	Object m_suppressed = m_suppressedItems.remove(strItemKey);
   					if (m_suppressed != null)
   						s_logger.finest("Removed health item key to suppressed items table: " + strItemKey);
   					else
   						s_logger.finest("Unable to removed health item key to suppressed items table: " + strItemKey);
   				}
   			
   				computeHealthLevel();
   			}
   		}
   	}

}
