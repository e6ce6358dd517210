package com.dratetro.workgroup.health.common;

/**
 * 
 * An update that carries just the key of an item and its new value.
 * 
 */
public class ValueUpdate implements IValueUpdate
{
	// constructors
	
	public ValueUpdate()
	{
		super();
	}
	
	public ValueUpdate(String key)
	{
		m_key = key;
	}

	// IValueUpdate
	
	public String getKey()
	{
		return m_key;
	}

	/**
	 * Setters return this so calls chain, e.g. new ValueUpdate(key).setValue(v).
	 */
	public IValueUpdate setKey(String key)
	{
		m_key = key;
		return this;
	}

	/**
	 * Null until setValue is called; the key constructor sets no value.
	 */
	public String getValue()
	{
		return m_value;
	}

	public IValueUpdate setValue(String value)
	{
		m_value = value;
		return this;
	}
	
	// private data
	
	/**
	 * The key of the item this update applies to.
	 */
	private String m_key;
	
	/**
	 * The value in string representation.
	 */
	private String m_value;
	
	//
	// Static Members
	//
	
	private static final long serialVersionUID = 0x100L;
}
