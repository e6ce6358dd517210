package com.dratetro.workgroup.health.common;

import java.text.Format;
import java.util.logging.Logger;

/**
 * Health status item that has a float value.
 *
 */
public final class FloatHealthItem extends AbstractItem
{
	private float m_value;
	private static final long serialVersionUID = 256L;
	private static Logger s_logger = Logger.getLogger(FloatHealthItem.class.getPackage().getName());

	public FloatHealthItem(String name, String description, String units)
	{
		super(name, description, units);
		m_value = 0.0f;
	}

	public FloatHealthItem(String name, String description, String units, int index)
	{
		super(name, description, units, index);
		m_value = 0.0f;
	}

	/**
	 * Get current value of this item.
	 *
	 * @return the current value
	 */
	public synchronized float getValue()
	{
		return m_value;
	}

	/**
	 * Get string representation of the current value of this item.  This will format the value according to this item's format instance (if one is set) or it will just return a toString() string representation of the current float value.
	 *
	 * @return a string representation for the current value of this item.
	 */
	public synchronized String getValueString()
	{
		Format format = getFormat();
		if (format != null)
		{
			return format.format(new Float(m_value));
		}

		return Float.toString(m_value);
	}

	/**
	 * Set float value on this item.
	 *
	 * @param value the new value
	 * @return this item
	 */
	public synchronized FloatHealthItem setValue(float value)
	{
		// Float.compare is used rather than == so NaN counts as equal to NaN and 0.0f differs from
		// -0.0f; the modified flag is set only on a real change.
		if (Float.compare(m_value, value) != 0)
		{
			m_value = value;
			m_fModified = true;
		}
		return this;
	}

	/**
	 * Parse string to float and set on this item.
	 * TODO: should we use a DecimalFormat instead of raw parse?  Will create issues with round tripping if changes are not performed on both "sides".
	 *
	 * @param value string representation of new value for this item
	 * @return this health item
	 */
	@Override
	public synchronized IItem setValue(String value)
	{
		try
		{
			// Null input throws NullPointerException from parseFloat, which is not caught here;
			// only a malformed string is logged and leaves the value unchanged.
			float f = Float.parseFloat(value);
			if (Float.compare(m_value, f) != 0)
			{
				m_value = f;
				m_fModified = true;
			}
		}
		catch (NumberFormatException e)
		{
			s_logger.warning("Unable to parse float value from string, not setting value for FloatHealthItem " + this.getName() + " Details : " + e.toString());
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

		if (!(o instanceof FloatHealthItem))
		{
			return false;
		}

		if (!super.equals(o))
		{
			return false;
		}

		FloatHealthItem floatHealthItem = (FloatHealthItem) o;

		// Float.compare treats NaN as equal to itself, which keeps equals reflexive for NaN
		// values.
		return Float.compare(m_value, floatHealthItem.m_value) == 0;
	}

	@Override
	public synchronized int hashCode()
	{
		int result = super.hashCode();

		// The final result depends only on the bits of m_value; the superclass hash only decides
		// whether a zero is returned, so equal items still hash equally.
		int temp = Float.compare(29 * result + m_value, 0.0f) != 0? Float.floatToIntBits(m_value): 0;
		result = temp;

		return result;
	}
}
