package com.dratetro.workgroup.health.common;

import java.text.Format;
import java.util.logging.Logger;

/**
 * Health status item that has a float value and a float warning/critical threshold.
 *
 */
public final class FloatHealthStatusItem extends AbstractLimitItem
{
	private float m_value;
	private float m_warningLimit;
	private float m_criticalLimit;
	private static final long serialVersionUID = 256L;
	private static Logger s_logger = Logger.getLogger(FloatHealthStatusItem.class.getPackage().getName());

	public FloatHealthStatusItem(String name, String description, String units)
	{
		super(name, description, units);
		m_value = 0.0f;
		m_warningLimit = 0.0f;
		m_criticalLimit = 0.0f;
	}

	public FloatHealthStatusItem(String name, String description, String units, int index)
	{
		super(name, description, units, index);
		m_value = 0.0f;
		m_warningLimit = 0.0f;
		m_criticalLimit = 0.0f;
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
		else
		{
			return Float.toString(m_value);
		}
	}

	/**
	 * Get current warning limit to be associated with this item's value.
	 *
	 * @return current warning limit
	 */
	public synchronized float getWarningLimit()
	{
		return m_warningLimit;
	}

	/**
	 * Get current critical limit to be associated with this item's value.
	 *
	 * @return current critical limit
	 */
	public synchronized float getCriticalLimit()
	{
		return m_criticalLimit;
	}

	/**
	 * Set float value on this item.
	 *
	 * @param value the new value
	 * @return this item
	 */
	public synchronized FloatHealthStatusItem setValue(float value)
	{
		// Recomputing the health level only on a real change keeps repeated identical samples from
		// touching the level or the modified flag.
		if (Float.compare(m_value, value) != 0)
		{
			m_value = value;
			m_fModified = true;
			// The level is always recomputed from all three current fields, so setting value,
			// warning and critical in any order ends in the same level.
			calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
		}
		return this;
	}

	/**
	 * Set float warning limit on this item.
	 *
	 * @param warningLimit a warning limit to set on this item.
	 * @return this item
	 */
	public synchronized FloatHealthStatusItem setWarningLimit(float warningLimit)
	{
		// Each limit setter recomputes the level, so the level can briefly reflect a warning limit
		// paired with the old critical limit while limits are set one at a time.
		if (Float.compare(m_warningLimit, warningLimit) != 0)
		{
			m_warningLimit = warningLimit;
			m_fModified = true;
			calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
		}
		return this;
	}

	/**
	 * Set critical limit on this item.
	 *
	 * @param criticalLimit a critical limit to set on this item.
	 * @return this item
	 */
	public synchronized FloatHealthStatusItem setCriticalLimit(float criticalLimit)
	{
		if (Float.compare(m_criticalLimit, criticalLimit) != 0)
		{
			m_criticalLimit = criticalLimit;
			m_fModified = true;
			calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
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
			// Null input throws NullPointerException from parseFloat, which is not caught; a
			// malformed string is logged and the value and level stay unchanged.
			float f = Float.parseFloat(value);
			if (Float.compare(m_value, f) != 0)
			{
				m_value = f;
				m_fModified = true;
				calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
			}
		}
		catch (NumberFormatException e)
		{
			s_logger.warning("Unable to parse float value from string, not setting value for FloatHealthStatusItem ! " + this.getName() + " Details : " + e.toString());
		}

		return this;
	}

	/**
	 * Get string representation of current warning limit for this item.
	 * TODO: use limit format to generate this string?
	 *
	 * @return the warning limit as a string
	 */
	@Override
	public synchronized String getWarningLimitString()
	{
		// Limits ignore the item's Format and always use Float.toString, e.g. 5.0f becomes "5.0",
		// which Float.parseFloat reads back exactly.
		return Float.toString(m_warningLimit);
	}

	/**
	 * Parse string to float and set as warning limit on this item.
	 * TODO: should we use a DecimalFormat or NumberFormat instead of raw parse?  Will create issues with round tripping if changes are not performed on both "sides".
	 *
	 * @param warningLimit
	 * @return this health item
	 */
	@Override
	public synchronized ILimitStatusItem setWarningLimit(String warningLimit)
	{
		try
		{
			// Same parse rules as setValue(String): a bad string is logged and the old warning
			// limit and level are kept.
			float f = Float.parseFloat(warningLimit);
			if (Float.compare(m_warningLimit, f) != 0)
			{
				m_warningLimit = f;
				m_fModified = true;
				calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
			}
		}
		catch (NumberFormatException e)
		{
			s_logger.warning("Unable to parse float value from warning limit string, not setting warning limit for FloatHealthStatusItem ! " + this.getName() + " Details : " + e.toString());
		}

		return this;
	}

	/**
	 * Get string representation of current critical limit for this item.
	 * TODO: use limit format to generate this string?
	 *
	 * @return the critical limit as a string
	 */
	@Override
	public synchronized String getCriticalLimitString()
	{
		return Float.toString(m_criticalLimit);
	}

	/**
	 * Parse string to float and set as critical limit on this item.
	 * TODO: should we use a DecimalFormat or NumberFormat instead of raw parse?  Will create issues with round tripping if changes are not performed on both "sides".
	 *
	 * @param criticalLimit
	 * @return this health item
	 */
	@Override
	public synchronized ILimitStatusItem setCriticalLimit(String criticalLimit)
	{
		try
		{
			float f = Float.parseFloat(criticalLimit);
			if (Float.compare(m_criticalLimit, f) != 0)
			{
				m_criticalLimit = f;
				m_fModified = true;
				calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
			}
		}
		catch (NumberFormatException e)
		{
			s_logger.warning("Unable to parse float value from critical limit string, not setting critical limit for FloatHealthStatusItem ! " + this.getName() + " Details : " + e.toString());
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

		if (!(o instanceof FloatHealthStatusItem))
		{
			return false;
		}

		if (!super.equals(o))
		{
			return false;
		}

		FloatHealthStatusItem fhsItem = (FloatHealthStatusItem) o;

		// Float.compare keeps NaN equal to NaN and 0.0f distinct from -0.0f, matching how the
		// setters detect changes.
		if (Float.compare(m_criticalLimit, fhsItem.m_criticalLimit) != 0)
		{
			return false;
		}

		if (Float.compare(m_value, fhsItem.m_value) != 0)
		{
			return false;
		}

		if (Float.compare(m_warningLimit, fhsItem.m_warningLimit) != 0)
		{
			return false;
		}

		return true;
	}

	@Override
	public synchronized int hashCode()
	{
		int result = super.hashCode();

		// Zero contributes 0 rather than its bit pattern; -0.0f compares unequal to 0.0f and so
		// contributes its own bits, consistent with equals.
		int temp = 29 * result + (Float.compare(m_value, 0.0f) != 0? Float.floatToIntBits(m_value): 0);
		result = temp;

		temp = 29 * result + (Float.compare(m_warningLimit, 0.0f) != 0? Float.floatToIntBits(m_warningLimit): 0);
		result = temp;

		temp = 29 * result + (Float.compare(m_criticalLimit, 0.0f) != 0? Float.floatToIntBits(m_criticalLimit): 0);
		result = temp;

		return result;
	}
}
