package com.dratetro.workgroup.health.common;

/**
 * Health status item that has a string value that happens to be HTML.
 *
 */
public final class HTMLHealthItem extends AbstractItem
{
	private String m_value;
	private static final long serialVersionUID = 256L;

	public HTMLHealthItem()
	{
		super();

		m_value = "www.vendor.example";
	}

	public HTMLHealthItem(String name, String value)
	{
		super();

		this.setName(name);
		m_value = value;
	}

	public HTMLHealthItem(String value)
	{
		super();

		m_value = value;
	}

	public HTMLHealthItem(String name, String value, int index)
	{
		super();

		this.setName(name);
		this.setIndex(index);
		m_value = value;
	}

	public HTMLHealthItem(String value, int index)
	{
		super();

		this.setIndex(index);
		m_value = value;
	}

	/**
	 * Get current value of this item.
	 *
	 * @return the current value
	 */
	public synchronized String getValue()
	{
		return m_value;
	}

	/**
	 * Get string representation of the current value of this item.  This will be the same as calling getValue().
	 *
	 * @return a string representation for the current value of this item.
	 */
	public synchronized String getValueString()
	{
		return m_value;
	}

	@Override
	public String getKey()
	{
		// The "Html" prefix separates this item's keys from other item types that share the same
		// base key.
		return "Html" + super.getKey();
	}

	/**
	 * Set new value on this item.
	 * TODO: add length check or cleaning here?  Probably important.
	 *
	 * @param value
	 * @return this item
	 */
	public synchronized IItem setValue(String value)
	{
		// Null is a legal value here; the two branches avoid calling equals on a null m_value, and
		// a change to or from null sets the modified flag.
		if (m_value == null)
		{
			if (value != null)
			{
				m_value = value;
				m_fModified = true;
			}
		}
		else
		{
			if (!m_value.equals(value))
			{
				m_value = value;
				m_fModified = true;
			}
		}
		return this;
	}

	@Override
	public synchronized boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof HTMLHealthItem))
		{
			return false;
		}

		if (!super.equals(o))
		{
			return false;
		}

		HTMLHealthItem htmlHealthItem = (HTMLHealthItem) o;

		// Two items with null values are equal; a null and a non-null value are not.
		if (m_value != null? !m_value.equals(htmlHealthItem.m_value): htmlHealthItem.m_value != null)
		{
			return false;
		}
		return true;
	}

	@Override
	public synchronized int hashCode()
	{
		int result = super.hashCode();

		// The hash depends only on m_value; a null value hashes to 0.
		result = m_value != null? m_value.hashCode(): 0;

		return result;
	}
}
