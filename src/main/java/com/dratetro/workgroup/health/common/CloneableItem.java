package com.dratetro.workgroup.health.common;

/**
 * This class provides the basis for all cloneable health system objects. It
 * makes clone() public so that subclasses can be cloned without further
 * declarations or casting.
 */
public class CloneableItem implements Cloneable
{
	/**
	 * Public so callers can clone any item; the copy is shallow, sharing referenced objects such
	 * as Format.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
