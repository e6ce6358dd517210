package com.dratetro.workgroup.health.common;

import java.text.Format;
import java.util.logging.Logger;

/**
 * Health status item that has a float value and a float warning/critical threshold and float lowHi range.
 *
 */
public final class FloatRangeHealthStatusItem extends AbstractLimitItem implements ILimitRangeStatusItem
{
	private float m_value;
	private float m_loLimit;
	private float m_hiLimit;
	private float m_warningLimit;
	private float m_criticalLimit;
	private static final long serialVersionUID = 256L;
	public static Logger s_logger = Logger.getLogger(FloatRangeHealthStatusItem.class.getPackage().getName());

	public FloatRangeHealthStatusItem(String name, String description, String units)
	{
		super(name, description, units);
		m_value = 0.0f;
		m_loLimit = 0.0f;
		m_hiLimit = 0.0f;
		m_warningLimit = 0.0f;
		m_criticalLimit = 0.0f;
	}

	public FloatRangeHealthStatusItem(String name, String description, String units, int index)
	{
		super(name, description, units, index);
		m_value = 0.0f;
		m_loLimit = 0.0f;
		m_hiLimit = 0.0f;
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
	 * Get current low limit for this item's value.
	 *
	 * @return current low limit
	 */
	public synchronized float getLoLimit()
	{
		return m_loLimit;
	}

	/**
	 * Get current hi limit for this item's value.
	 *
	 * @return current hi limit
	 */
	public synchronized float getHiLimit()
	{
		return m_hiLimit;
	}

	/**
	 * Get current warning limit for this item's value.
	 *
	 * @return current warning limit
	 */
	public synchronized float getWarningLimit()
	{
		return m_warningLimit;
	}

	/**
	 * Get current critical limit for this item's value.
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
	public synchronized FloatRangeHealthStatusItem setValue(float value)
	{
		if (Float.compare(m_value, value) != 0)
		{
			m_value = value;
			m_fModified = true;
			// Only value, warning and critical feed the health level; the lo and hi limits never
			// do.
			calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
		}
		return this;
	}

	/**
	 * Set float lolimit on this item.
	 *
	 * @param lolimit a lowlimit to set on this item.
	 * @return this item
	 */
	public synchronized FloatRangeHealthStatusItem setLoLimit(float lolimit)
	{
		// Changing the lo limit marks the item modified but does not recompute the health level.
		if (Float.compare(m_loLimit, lolimit) != 0)
		{
			m_loLimit = lolimit;
			m_fModified = true;
		}
		return this;
	}

	/**
	 * Set float hilimit on this item.
	 *
	 * @param hilimit a hi limit to set on this item.
	 * @return this item
	 */
	public synchronized FloatRangeHealthStatusItem setHiLimit(float hilimit)
	{
		// Changing the hi limit marks the item modified but does not recompute the health level.
		if (Float.compare(m_hiLimit, hilimit) != 0)
		{
			m_hiLimit = hilimit;
			m_fModified = true;
		}
		return this;
	}

	/**
	 * Set float warning limit on this item.
	 *
	 * @param warningLimit a warning limit to set on this item.
	 * @return this item
	 */
	public synchronized FloatRangeHealthStatusItem setWarningLimit(float warningLimit)
	{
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
	public synchronized FloatRangeHealthStatusItem setCriticalLimit(float criticalLimit)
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
			s_logger.warning("Unable to parse float value from string, not setting value for FloatRangeHealthStatusItem ! " + this.getName() + " Details : " + e.toString());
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
			s_logger.warning("Unable to parse float value from warning limit string, not setting warning limit for FloatHealthRangeStatusItem ! " + this.getName() + " Details : " + e.toString());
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
			s_logger.warning("Unable to parse float value from critical limit string, not setting critical limit for FloatRangeHealthStatusItem ! " + this.getName() + " Details : " + e.toString());
		}

		return this;
	}

	/**
	 * Get string representation of current low limit for this item.
	 * TODO: use limit format to generate this string?
	 *
	 * @return the low limit as a string
	 */
	@Override
	public synchronized String getLoLimitString()
	{
		return Float.toString(m_loLimit);
	}

	/**
	 * Parse string to float and set as lowlimit on this item.
	 * TODO: should we use a DecimalFormat or NumberFormat instead of raw parse?  Will create issues with round tripping if changes are not performed on both "sides".
	 *
	 * @param loLimit
	 * @return this health item
	 */
	@Override
	public synchronized ILimitRangeStatusItem setLoLimit(String loLimit)
	{
		try
		{
			// Null input throws NullPointerException from parseFloat, which is not caught; a
			// malformed string is logged and the lo limit is kept.
			float f = Float.parseFloat(loLimit);
			if (Float.compare(m_loLimit, f) != 0)
			{
				m_loLimit = f;
				m_fModified = true;
			}
		}
		catch (NumberFormatException e)
		{
			s_logger.warning("Unable to parse float value from lo limit string, not setting lo limit for FloatRangeHealthStatusItem ! " + this.getName() + " Details : " + e.toString());
		}

		return this;
	}

	/**
	 * Get string representation of current High limit for this item.
	 * TODO: use limit format to generate this string?
	 *
	 * @return the High limit as a string
	 */
	@Override
	public synchronized String getHiLimitString()
	{
		return Float.toString(m_hiLimit);
	}

	/**
	 * Parse string to float and set as high limit on this item.
	 * TODO: should we use a DecimalFormat or NumberFormat instead of raw parse?  Will create issues with round tripping if changes are not performed on both "sides".
	 *
	 * @param hiLimit
	 * @return this health item
	 */
	@Override
	public synchronized ILimitRangeStatusItem setHiLimit(String hiLimit)
	{
		try
		{
			// Null input throws NullPointerException from parseFloat, which is not caught; a
			// malformed string is logged and the hi limit is kept.
			float f = Float.parseFloat(hiLimit);
			if (Float.compare(m_hiLimit, f) != 0)
			{
				m_hiLimit = f;
				m_fModified = true;
			}
		}
		catch (NumberFormatException e)
		{
			s_logger.warning("Unable to parse float value from hi limit string, not setting hi limit for FloatRangeHealthStatusItem ! " + this.getName() + " Details : " + e.toString());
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

		if (!(o instanceof FloatRangeHealthStatusItem))
		{
			return false;
		}

		if (!super.equals(o))
		{
			return false;
		}

		FloatRangeHealthStatusItem frhsItem = (FloatRangeHealthStatusItem) o;

		// All five floats must match under Float.compare, so NaN equals NaN and 0.0f differs from
		// -0.0f.
		if (Float.compare(m_criticalLimit, frhsItem.m_criticalLimit) != 0)
		{
			return false;
		}

		if (Float.compare(m_hiLimit, frhsItem.m_hiLimit) != 0)
		{
			return false;
		}

		if (Float.compare(m_loLimit, frhsItem.m_loLimit) != 0)
		{
			return false;
		}

		if (Float.compare(m_value, frhsItem.m_value) != 0)
		{
			return false;
		}

		if (Float.compare(m_warningLimit, frhsItem.m_warningLimit) != 0)
		{
			return false;
		}

		return true;
	}

	@Override
	public synchronized int hashCode()
	{
		int result = super.hashCode();

		// Fields are folded in a fixed order with multiplier 29; a zero field adds 0 but still
		// multiplies the running result.
		int temp = 29 * result + (Float.compare(m_value, 0.0f) != 0? Float.floatToIntBits(m_value): 0);
		result = temp;

		temp = 29 * result + (Float.compare(m_loLimit, 0.0f) != 0? Float.floatToIntBits(m_loLimit): 0);
		result = temp;

		temp = 29 * result + (Float.compare(m_hiLimit, 0.0f) != 0? Float.floatToIntBits(m_hiLimit): 0);
		result = temp;

		temp = 29 * result + (Float.compare(m_warningLimit, 0.0f) != 0? Float.floatToIntBits(m_warningLimit): 0);
		result = temp;

		temp = 29 * result + (Float.compare(m_criticalLimit, 0.0f) != 0? Float.floatToIntBits(m_criticalLimit): 0);
		result = temp;

		return result;
	}
}
