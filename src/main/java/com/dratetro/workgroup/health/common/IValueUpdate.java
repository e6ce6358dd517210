package com.dratetro.workgroup.health.common;

import java.io.Serializable;

/**
 * An object which is a type of item would implement this class to return
 * an instance of itself, but its data containing just a key and value.
 */
public interface IValueUpdate extends Serializable
{
	/**
	 * The key identifies which item an update applies to.
	 */
	public String getKey();
	
	public IValueUpdate setKey( String key );
	
	public String getValue();
	
	/**
	 * Returns the update itself so setters can be chained.
	 */
	public IValueUpdate setValue( String value );

}
