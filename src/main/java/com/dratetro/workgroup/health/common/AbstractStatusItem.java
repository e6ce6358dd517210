package com.dratetro.workgroup.health.common;

/**
 * This abstract class forms the base class for all objects that indicate
 * status information about a health provider resource.
 */
public abstract class AbstractStatusItem extends AbstractItem
implements IStatusItem
{
	///////////////////////////////////////////////////////////////////////////
	//
	// Instance fields
	//
	///////////////////////////////////////////////////////////////////////////
	private int m_status;
	
	/** identifier of the associated healthset configuration property **/
	private String m_configProperty = null;

    /** does this status  item count for an object's overall status? **/
	private boolean m_fSuppressed;

	/** if this is set, we are reporting a more refined status than what is being
	 *  reported in the official status. This is for round-robin type health checks
	 *  which are reporting a status for one element of the collection but not representing
	 *  the entire collection.  The official status is determined from the collection as
	 *  a whole.
	 */
	private int m_minorStatus;
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Serializable ID
	//
	///////////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 256L;
	

	///////////////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Note that property names are client based values and as such should not be
	 * internationalized.
	 */
	public AbstractStatusItem()
	{
		m_status = 0;
	}
	
	
	/**
	 * Note that property names are client based values and as such should not be
	 * internationalized.
	 */
	public AbstractStatusItem(String name, String description, String units) 
	{
		super(name, description, units);
		m_status = 0;
	}

	
	/**
	 * Note that property names are client based values and as such should not be
	 * internationalized.
	 */
	public AbstractStatusItem(String name, String description, String units, int index) 
	{
		super(name, description, units, index);
		m_status = 0;
	}

	
	///////////////////////////////////////////////////////////////////////////
	//
	// Public methods
	//
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the current health status of this monitor item, or 0 (normal)
	 * if the item is suppressed.
	 *
	 * @return health status
	 */	
	public synchronized int getStatus()
	{
		// A suppressed item always reports 0 here, while the stored status is kept for when
		// suppression ends.
		if (m_fSuppressed)
			return 0;
		
		return m_status;
	}
    
    
	/**
	 * Returns the minor health status of this monitor item, or 0 (normal)
	 * if the item is suppressed.
	 *
	 * @return health status
	 */	
	public synchronized int getMinorStatus()
	{
		if (m_fSuppressed)
			return 0;
		
		return m_minorStatus;
	}
	
	
	/**
	 * Sets the health status of this monitor item. Accepted values are
	 * 0 (normal), 1 (warning), 2 (critical), 3 and 4. Any other value
	 * will cause an exception to be thrown.
	 *
	 * @param level new health status
     * @return self
	 */	
	public synchronized IStatusItem setStatus(int level)
	{
		// Only 0 to 4 are accepted; the minor status is not checked this way.
		if (level != 0 && 
		    level != 1 &&
		    level != 2 &&
            level != 4 &&
		    level != 3) {
			throw new IllegalArgumentException("Illegal value for health status!");
		}
		
		if (m_status != level) {
			m_status = level;
			m_fModified = true;
		}
        
        return this;
	}
	
	/**
	 * Sets the minor health status of this monitor item. The value is not validated.
	 *
	 * @param level new minor health status
     * @return self
	 */	
	public synchronized IStatusItem setMinorStatus(int level)
	{
		if (m_minorStatus != level) {
			m_minorStatus = level;
			m_fModified = true;
		}
        
        return this;
	}
			
	
	/**
	 * Sets the configuration key property used to configure the health set
     * 
     * @param property the configuration key for this item
     * @return self
	 */	
	public synchronized IStatusItem setConfigProperty(String property)
	{
		if (m_configProperty == null) {
			if (property != null) {
				m_configProperty = property;
				m_fModified = true;
			}
		} else if (!m_configProperty.equals(property)) {
			m_configProperty = property;
			m_fModified = true;
		}
		
		return this;
	}
	
	
	/**
	 * Sets the suppressed flag indicating that the health status of the
	 * monitor item shall not add to the overall status of the object the
	 * monitor item belongs to (i.e. when this property is <b>true</b>, the
	 * {@link #getStatus} method will always return 0). Client of the health
	 * set will not be able to see the actual status of the item until the
	 * suppress property is set to <b>false</b> again.
	 *
	 * @param state flag for suppressing item from contributing to overall status
	 */
	public synchronized void suppress(boolean state)
	{
		if (m_fSuppressed != state) {
			m_fSuppressed = state;
			// Counts as a modification because clients see a different status once suppression
			// changes.
			m_fModified = true;
		}
	}
	
	
	/**
	 * Returns the current suppressed status of a monitor item.
	 * 
	 * @return suppress flag
	 */
	public synchronized boolean isSuppressed()
	{
		return m_fSuppressed;
	}
	
	
	/**
	 * Utility function to get the configuration property identifier associated
	 * with this item. This method will simply return the name of the property
	 * as returned by {@link #getName} if the property identifier
	 * hasn't been set.
	 *
	 * @return property identifier
	 */
	public synchronized String getConfigProperty()
	{
		if (m_configProperty == null)
			return getName();
		
		return m_configProperty;
	}
	

	/**
	 * Sets the value and status of a monitor item in one lock.
     *
     * @param value string representing the monitored value
     * @param status enumerated health status
     * @return self
	 */
	public synchronized IStatusItem setValueAndStatus(String value, int status)
	{
		// Both setters run under the same lock, so no reader sees the new value with the old
		// status.
		setValue(value);
		setStatus(status);
        return this;
	}
    
    
    /**
     * Factory-pattern
     */
    public synchronized boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AbstractStatusItem)) 
        	return false;
        // Adds the raw status to the base comparison; the suppressed flag, minor status and config
        // property are not compared.
        if (!super.equals(o))
        	return false;

        final AbstractStatusItem abstractStatusItem = (AbstractStatusItem) o;

        if (m_status != abstractStatusItem.m_status)
            return false;

        return true;
    }

    
    public synchronized int hashCode()
    {
        int result = super.hashCode();
        result = 29 * result + m_status;
        return result;
    }
}
