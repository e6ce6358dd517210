/*
 * Adds warning and critical limits, as strings, to a key, value and status update.
 */
package com.dratetro.workgroup.health.common;

public interface IValueStatusLimitUpdate extends IValueStatusUpdate
{
	public String getWarningLimit();
	
	public IValueStatusLimitUpdate setWarningLimit( String warningLimit );
	
	public String getCriticalLimit();
	
	public IValueStatusLimitUpdate setCriticalLimit( String criticalLimit );
}
