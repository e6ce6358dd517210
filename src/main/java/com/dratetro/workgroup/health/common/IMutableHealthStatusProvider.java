package com.dratetro.workgroup.health.common;

import java.util.Vector;

/**
 * This interface represents types of objects that can provide a list of zero
 * or more mutable updates to the health items contained within them.
 */
public interface IMutableHealthStatusProvider extends IHealthStatusProvider
{	
	/** 
	 * Get all of the mutable updates for this object or its health items.  See
	 * {@link #getHealthUpdates()} for more details.  Immutable health items are
	 * also skipped.
	 * @return Vector containing mutable items as returned by 
	 * {@link IItem#cloneAndSetUnmodified(int)}
	 */
	public Vector getMutableHealthUpdates() throws HealthException;
}
