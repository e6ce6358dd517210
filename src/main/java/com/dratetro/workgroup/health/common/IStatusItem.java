package com.dratetro.workgroup.health.common;

/**
 * The interface definition of an item that carries a health status
 * in addition to its value.
 *
 */
public interface IStatusItem extends IItem
{
	/**
	 * Get the status and provide the synchronisation
	 * @return the status
	 */
	public int getStatus();
    /**
     * Returns the item so calls can be chained.
     */
    public IStatusItem setStatus( int status );
    
	/**
	 * @return the minor status
	 */
	public int getMinorStatus();
	
	/**
	 * @param minorStatus the minor status to set
	 */
	public IStatusItem	setMinorStatus( int minorStatus );
    
	/**
	 * @return the config.property
	 */
	public String getConfigProperty();
	
	/**
	 * @param configProperty the property to set
	 */
	public IStatusItem	setConfigProperty( String configProperty );
	
	/**
	 * Set the value and overall status on the item in one transaction
	 * @param value
	 * @param healthLevel
	 * @return this, or null
	 */
	public IStatusItem setValueAndStatus( String value, int healthLevel );
	
	/**
	 * Suppress (turn off) or restore the monitoring of this item.
	 * It is assumed this is called only by the application using the framework.
	 * Should be implemented so that if suppressed is set true, then the
	 * results should be such that there is no appearance of the indicator
	 * disappearing. 
	 * @param suppressed
	 */
	public void suppress( boolean suppressed );
	
	/** Returns true if this item is suppressed, see suppress method
	 * <it>Note:</it> be careful about using this method because the monitor could be preparing new values while this
	 * module could be seeing the current.
	 * @return true if suppressed
	 */
	public boolean isSuppressed();
}
