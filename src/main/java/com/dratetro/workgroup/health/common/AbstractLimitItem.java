package com.dratetro.workgroup.health.common;

/**
 * Abstract class for implementing monitor info objects that derive their status
 * information from comparisons of a measured value against limits.
 * So currently we support int, float and long limit status items. 
 */
public abstract class AbstractLimitItem
extends AbstractStatusItem implements ILimitStatusItem
{
	/**
	 * Base for items whose status follows from comparing a measured value against a warning and a
	 * critical limit.
	 */
	private static final long serialVersionUID = 6043215443481809279L;

	/**
	 * Indicates the direction in which the measured value must progress in order to
	 * be classified as non-healthy. 0 means no direction is set and no health status
	 * is determined, 1 means values at or above the limits are unhealthy and 2 means
	 * values at or below the limits are unhealthy.
	 */
	protected int m_limitDirection = 0;
	
	
	public AbstractLimitItem(String name, String description, String units)
	{
		super(name, description, units);
	}
	
	
	public AbstractLimitItem(String name, String description, String units, int index)
	{
		super(name, description, units, index);
	}

    
	public synchronized int getLimitDirection() {
		return m_limitDirection;
	}

    
	public synchronized void setLimitDirection(int direction) {
		if (m_limitDirection != direction) {
			m_fModified = true;
			m_limitDirection = direction;
		}
	}
    
    
	///////////////////////////////////////////////////////////////////////////
	//
	// Protected methods
	//
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Utility function which can be called by the subclass to determine the health
	 * status. Based on the current measured limit direction, this method
	 * determines the status based on whether the <i>value</i> exceeds or
	 * drops below the <i>warningLevel</i> and the <i>criticalLevel</i> (see
	 * {@link #setStatus} for details).
	 *
	 * @param value	current measured value to use to determine the health status
	 * @param warningLevel level at which the status should go to warning
	 * @param criticalLevel level at which the status should go to critical
	 */		
	protected void calculateHealthLevel(int value, int warningLevel, int criticalLevel)
	{
		// Critical is tested before warning, so with direction 1 and limits warning 80, critical
		// 90, a value of 95 gives 2, 85 gives 1, 50 gives 0.
		if (m_limitDirection == UPPER_BOUND) {
			if (value >= criticalLevel)
				setStatus(2);
			else if (value >= warningLevel)
				setStatus(1);
			else
				setStatus(0);
		} else if (m_limitDirection == LOWER_BOUND) {
			// With direction 2 the limits run downward, e.g. warning 20, critical 10: 5 gives 2,
			// 15 gives 1, 30 gives 0.
			if (value <= criticalLevel)
				setStatus(2);
			else if (value <= warningLevel)
				setStatus(1);
			else
				setStatus(0);				
		}
	}
	
	
	/**
	 * Utility function which can be called by the subclass to determine the health
	 * status. Based on the current floating point measured limit direction, this method
	 * determines the status based on whether the <i>value</i> exceeds or
	 * drops below the <i>warningLevel</i> and the <i>criticalLevel</i> (see
	 * {@link #setStatus} for details).
	 *
	 * @param value	current measured value to use to determine the health status
	 * @param warningLevel level at which the status should go to warning
	 * @param criticalLevel level at which the status should go to critical
	 */		
	protected void calculateHealthLevel(float value, float warningLevel, float criticalLevel)
	{
		// Any direction other than 1 or 2 leaves the current status unchanged.
		if (m_limitDirection == UPPER_BOUND) {
			if (value >= criticalLevel)
				setStatus(2);
			else if (value >= warningLevel)
				setStatus(1);
			else
				setStatus(0);
		} else if (m_limitDirection == LOWER_BOUND) {
			if (value <= criticalLevel)
				setStatus(2);
			else if (value <= warningLevel)
				setStatus(1);
			else
				setStatus(0);				
		}
	}
    
	
	/**
	 * Utility function which can be called by the subclass to determine the health
	 * status. Based on the current long integer measured limit direction, this method
	 * determines the status based on whether the <i>value</i> exceeds or
	 * drops below the <i>warningLevel</i> and the <i>criticalLevel</i> (see
	 * {@link #setStatus} for details).
	 *
	 * @param value	current measured value to use to determine the health status
	 * @param warningLevel level at which the status should go to warning
	 * @param criticalLevel level at which the status should go to critical
	 */		
	protected void calculateHealthLevel(long value, long warningLevel, long criticalLevel)
	{
		if (m_limitDirection == UPPER_BOUND) {
			if (value >= criticalLevel)
				setStatus(2);
			else if (value >= warningLevel)
				setStatus(1);
			else
				setStatus(0);
		} else if (m_limitDirection == LOWER_BOUND) {
			// Equal to a limit counts as reaching it, in both directions.
			if (value <= criticalLevel)
				setStatus(2);
			else if (value <= warningLevel)
				setStatus(1);
			else
				setStatus(0);				
		}
	}
}
