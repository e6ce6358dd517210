package com.dratetro.workgroup.health.common;

import java.text.Format;

/**
 * Status item holding a boolean value together with a description of
 * what the true value means.
 */
public final class BooleanHealthStatusItem extends AbstractStatusItem
{
	///////////////////////////////////////////////////////////////////////////
	//
	// Instance Attributes
	//
	///////////////////////////////////////////////////////////////////////////
	/** stores the current value of this monitor item **/
	private boolean m_value = false;
    
    /** description of what the true value means **/
    private String m_valueIntent;


	/////////////////////////////////////////////////////////////////////////////
	//
	// Serializable ID
	//
	/////////////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 256L;

	
	/////////////////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Note that property names are client based values and as such should not be
	 * internationalized.
	 */
    public BooleanHealthStatusItem(String name, String description, String valueIntent)
    {
		// no units for a boolean item
		super(name, description, null);
        // Boolean items never carry units; the intent text takes their place to say what true
        // means.
        m_valueIntent = valueIntent;
    }
    	
    
	/**
	 * Note that property names are client based values and as such should not be
	 * internationalized.
	 */
    public BooleanHealthStatusItem(String name, String description, String valueIntent, int index)
    {
		// no units for a boolean item
		super(name, description, null, index);
        m_valueIntent = valueIntent;
    }
    
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Public methods
	//
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the current value of this monitor item.
	 *
	 * @return current value
	 */	
	public synchronized boolean getValue()
	{
		return m_value;
	}
    
    
	public synchronized String getValueString()
    {
        Format format = getFormat();
		// A Format supplied for this item receives a Boolean object, not a primitive.
		if (format != null)
			return format.format(Boolean.valueOf(m_value));

		return Boolean.valueOf(m_value).toString();
    }
	

	public synchronized String getValueIntent() {return m_valueIntent;}
	
	
	public synchronized BooleanHealthStatusItem setValue(boolean value)
	{
		if (m_value != value) {
			m_value = value;
			m_fModified = true;
		}
        
        return this;
	}
    
    
	/**
	 * Sets the description of the boolean
     * 
     * @return self
	 */
	public synchronized BooleanHealthStatusItem setValueIntent(String valueIntent)
	{
		if (m_valueIntent == null ? valueIntent != null : !m_valueIntent.equals(valueIntent)) {
			m_valueIntent = valueIntent;
			m_fModified = true;
		}
		
		return this;
	}
	

    /**
     * Implements setting this monitor item's value given a string that
     * represents the value.
     * 
     * @param value to set
     * @return self obj
     */
    public synchronized IItem setValue(String value)
    {
        // Any string other than "true", ignoring case, including null, becomes false.
        boolean fNewValue = Boolean.valueOf(value).booleanValue();
        
        if (m_value != fNewValue) {
            m_value = fNewValue;
            m_fModified = true;
        }
        
        return this;
    }

	
    /**
     * Sets the value and status of a boolean type monitor item in one lock
     * 
     * @param value	to set
     * @param status to set
     * @return self
     */
	public synchronized BooleanHealthStatusItem setValueAndStatus(boolean value, int status)
	{
		// Both updates happen under this object's lock, as in setValueAndStatus(String, int).
		setValue(value);
		setStatus(status);
		return this;
	}
    
    
    /**
     * Factory-pattern
     *
     * @param o monitor item to compare to
     * @return true == equals
     */
    public synchronized boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof BooleanHealthStatusItem)) 
        	return false;
        if (!super.equals(o))
        	return false;

        final BooleanHealthStatusItem booleanHSItem = (BooleanHealthStatusItem) o;

        if (m_value != booleanHSItem.m_value)
            return false;
        // Value and intent are compared on top of the name, description, units, index and status
        // checks from the superclasses.
        if (m_valueIntent != null ? !m_valueIntent.equals(booleanHSItem.m_valueIntent) : booleanHSItem.m_valueIntent != null)
            return false;

        return true;
    }

    
    public synchronized int hashCode()
    {
        int result = super.hashCode();
        // Hash follows the same fields as equals, with true counted as 1 and false as 0.
        result = 29 * result + (m_value ? 1 : 0);
        result = 29 * result + (m_valueIntent != null ? m_valueIntent.hashCode() : 0);
        return result;
    }
}
