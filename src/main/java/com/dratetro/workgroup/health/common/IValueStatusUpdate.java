package com.dratetro.workgroup.health.common;

/**
 * An object which is a type of item would implement this class to return
 * an instance of itself, but its data containing just a key, value and status.
 */
public interface IValueStatusUpdate extends IValueUpdate
{
	/**
	 * The status travels with the key and value in the update.
	 */
	public int getStatus();
	
	public IValueStatusUpdate setStatus( int status );

	/** Suppress (turn off) or restore the monitoring of this item.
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
