package com.dratetro.workgroup.health.common;

/**
 * 
 * An update subclass that can contain general HealthLevel status.
 * 
 */
public class ValueStatusUpdate extends ValueUpdate implements IValueStatusUpdate
{
	// constructors
	
	public ValueStatusUpdate()
	{
		super();
	}
	
	public ValueStatusUpdate(String key)
	{
		super(key);
	}

	// IValueStatusUpdate
	
    /**
     * @param status The health status to set.
     * @return <code>this</code> for chaining.
     * @throws IllegalArgumentException
     *             If supplied status does not specify a valid health status.
     */
    public IValueStatusUpdate setStatus(int status)
    {
        // valid health status values are 0 through 4
        if(status != 0 && 
           status != 1 && 
           status != 2 &&
           status != 3 && 
           status != 4)
            throw new IllegalArgumentException("Status specified is not a valid health status!");

        m_status = status;
        
        return this;
    }

    /**
     * @return The health status set, or 0 if this update is suppressed.
     */
    public int getStatus()
    {
       // Suppression masks the status without erasing it, so clearing suppression brings back the
       // stored value.
       if(m_fSuppressed)
           return 0;
       else
       return m_status;
    }

    /**
     * Suppresses status of this update. Suppression means that the health
     * status reported for this update is 0.
     * @param fSuppress
     */
    public void suppress(boolean fSuppress)
    {
        m_fSuppressed = fSuppress;
    }
    
    /**
     * 
     * @return <code>true</code> if this update status is to be suppressed 
     * <code>false</code> otherwise.
     */
    public boolean isSuppressed()
    {
        return m_fSuppressed;
    }
    
	// private data
	
    /**
     * The health status.
     */
    private int m_status = 0;
    
    /**
     * Whether the status of this update is suppressed.
     */
    private boolean m_fSuppressed;
    
    //
    // Static Members
    //
    
    private static final long serialVersionUID = 0x100L;
}
