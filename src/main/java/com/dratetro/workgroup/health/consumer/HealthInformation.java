package com.dratetro.workgroup.health.consumer;

import com.dratetro.workgroup.health.common.CategoryItem;
import com.dratetro.workgroup.health.common.CompleteMarker;
import com.dratetro.workgroup.health.common.HealthException;
import com.dratetro.workgroup.health.common.IItem;
import com.dratetro.workgroup.health.common.ILimitStatusItem;
import com.dratetro.workgroup.health.common.IStatusItem;
import com.dratetro.workgroup.health.common.IValueStatusLimitUpdate;
import com.dratetro.workgroup.health.common.IValueStatusUpdate;
import com.dratetro.workgroup.health.common.IValueUpdate;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Consumer-side copy of one health producer's status items. A complete set (element 0 the
 * ServiceIDItem, element 1 a CompleteMarker, then the items) replaces the copy; any other
 * payload (element 0 the ServiceIDItem, then items or value updates) is applied by item key.
 */
class HealthInformation
{
	private final Vector m_statusItems = new Vector();
	/**
	 * Maps an item key to its position in m_statusItems.
	 */
	private final Map<String, Integer> m_itemMap = new HashMap<String, Integer>();
	/**
	 * True once a complete set has been loaded and every update since could be applied.
	 */
	private boolean m_fFreshCompleteSet = false;
	private final Object m_synch = new Object();

	HealthInformation()
	{
	}

	/**
	 * Drops all items; the next update must be a complete set.
	 */
	void clear()
	{	synchronized (m_synch)
		{	m_statusItems.clear();
			m_itemMap.clear();
			// With the map empty, every keyed update now throws until a complete set arrives.
			m_fFreshCompleteSet = false;
		}
	}

	/**
	 * Applies a complete set or an update set.
	 * 
	 * @throws HealthException if the updates cannot be applied because no complete set is held or
	 *             an item key is unknown; the caller should request the complete set.
	 */
	void update(Vector items) throws HealthException
	{	synchronized (m_synch)
		{	if (items.size() > 1 && items.get(1) instanceof CompleteMarker)
			{	m_statusItems.clear();
				// The map holds positions in m_statusItems, so both are rebuilt together.
				m_itemMap.clear();
				// Index 2 skips the ServiceIDItem and the CompleteMarker.
				for (int i = 2; i < items.size(); i++)
				{	Object o = items.get(i);
					String key = getKey(o);
					// Items without a key are kept in order but can never be updated; for a
					// repeated key the later position wins.
					if (key != null)
					{	m_itemMap.put(key, new Integer(m_statusItems.size()));
					}
					m_statusItems.add(o);
				}
				m_fFreshCompleteSet = true;
				return;
			}

			String strUnknownKey = null;
			for (int i = 1; i < items.size(); i++) // First is ServiceIDItem
			{	Object o = items.get(i);
				// A value update changes the held item in place; any other object replaces the
				// item at that position.
				String key = o instanceof IValueUpdate ? ((IValueUpdate) o).getKey() : getKey(o);
				Integer index = key == null ? null : m_itemMap.get(key);
				if (index == null)
				{	strUnknownKey = String.valueOf(key);
					// Updates with known keys are still applied; only the last unknown key is
					// reported.
					continue;
				}
				if (o instanceof IValueUpdate)
				{	applyValueUpdate(m_statusItems.get(index.intValue()), (IValueUpdate) o);
				}
				else
				{	m_statusItems.set(index.intValue(), o);
				}
			}
			// Any unknown key marks the copy stale until the next complete set.
			if (strUnknownKey != null)
			{	m_fFreshCompleteSet = false;
				throw new HealthException("No complete set holds the item " + strUnknownKey);
			}
		}
	}

	/**
	 * @return the items held, in the producer's order.
	 */
	Vector getStatusItems()
	{	synchronized (m_synch)
		{	return new Vector(m_statusItems);
		}
	}

	/**
	 * @return the item with the key, or null.
	 */
	Object getItem(String key)
	{	synchronized (m_synch)
		{	Integer index = m_itemMap.get(key);
			// Returns the held object itself, which later value updates change in place.
			return index == null ? null : m_statusItems.get(index.intValue());
		}
	}

	boolean hasFreshCompleteSet()
	{	synchronized (m_synch)
		{	return m_fFreshCompleteSet;
		}
	}

	private static String getKey(Object o)
	{	if (o instanceof CategoryItem)
		{	return ((CategoryItem) o).getKey();
		}
		if (o instanceof IItem)
		{	return ((IItem) o).getKey();
		}
		return null;
	}

	/**
	 * Limits are set by a separate check first, so one update can set the limits and then the
	 * status or value.
	 */
	private static void applyValueUpdate(Object item, IValueUpdate update) throws HealthException
	{	if (update instanceof IValueStatusLimitUpdate && item instanceof ILimitStatusItem)
		{	IValueStatusLimitUpdate vslu = (IValueStatusLimitUpdate) update;
			((ILimitStatusItem) item).setCriticalLimit(vslu.getCriticalLimit())
				.setWarningLimit(vslu.getWarningLimit());
		}
		// Status items take status, value and suppression, other IItems only the value, and
		// anything else throws.
		if (update instanceof IValueStatusUpdate && item instanceof IStatusItem)
		{	IValueStatusUpdate vsu = (IValueStatusUpdate) update;
			IStatusItem si = (IStatusItem) item;
			si.setStatus(vsu.getStatus()).setValue(vsu.getValue());
			si.suppress(vsu.isSuppressed());
		}
		else if (item instanceof IItem)
		{	((IItem) item).setValue(update.getValue());
		}
		else
		{	throw new HealthException("Cannot apply the update of " + update.getKey() + " to " + item);
		}
	}
}
