package com.dratetro.workgroup.health.common;

import java.text.Format;
import java.util.logging.Logger;

/**
 * A health attribute represents a point of data within a set 
 * of data.  To elaborate, consider a piece of hardware containing a 
 * number of parts which needs to be monitored, such as fans.  For
 * example:
 *      
 * <pre>
 *      Units (aka Category Item)
 *          Fan 1 (aka Health Item)
 *              Speed : 20 (aka HealthAttribute)
 *              Status : Spinning (aka HealthAttribute)
 *          Fan 2 
 *              Speed : 23
 *              Status : Spinning
 * </pre>
 * 
 * This would be represented in the interface with the following hierarchy:
 *      
 * <pre>
 *          Units (CategoryItem)           
 *              Fan 1 (HealthItem)
 *                  Speed: 20 (HealthAttribute) 
 *                  Status: Good (HealthAttribute)
 *              Fan 2 (HealthItem)
 *                  Speed: 23 (HealthAttribute)
 *                  Status: Good (HealthAttribute)
 * </pre>
 *  
 * The advantage in this representation is to allow a hierarchical arrangement of entities to be made.
 */
public final class IntHealthItem extends AbstractItem
{
    /**
     * Defaults to 0 until a value is set.
     */
    private int m_value = 0;
    /**
     * Changing this breaks deserialisation of instances serialised earlier.
     */
    private static final long serialVersionUID = 0x100;
    
    /** used for logging messages **/
    private static Logger s_logger = Logger.getLogger( IntHealthItem.class.getPackage().getName() );

    /**
     * Constructor to construct HealthAttribute objects with names
     * and descriptions.
     * @param name - name of attribute, must be unique to HealthAttribute within health item
     * @param description - description of HealthAttribute
     * @param units - the units of the value
     */
    public IntHealthItem( String name, String description, String units )
    {
        super( name, description, units );
    }

    /**
     * Constructor to construct HealthAttribute objects with names
     * and descriptions.
     * @param name - name of attribute, must be unique to HealthAttribute within health item
     * @param description - description of HealthAttribute
     * @param units - the units of the value
     * @param index - determines the position in the index
     */
    public IntHealthItem( String name, String description, String units, int index )
    {
        super( name, description, units, index );
    }
    
    // ----------------------------------------------------------------------
    // Accessors
    /**
     * Get the value of the HealthAttribute
     * @return - value of attribute
     */
    public synchronized int getValue()
    {
        return m_value;
    }

    /**
     * Get the value of this HealthAttribute in a string format.
     */
    public synchronized String getValueString()
    {
        String formattedValue = null;
        // A null format falls back to plain decimal text.
        Format valueFormat = getFormat();

        if ( valueFormat != null )
        {
            formattedValue = valueFormat.format( new Integer( m_value ) );
        }
        else
        {
            formattedValue = Integer.toString( m_value );
        }

        return formattedValue;
    }

    /** Mutator methods */
    // -----------------------------------------------------------------------
    /**
     * set the value of a HealthAttribute.
     * @param value - value of HealthAttribute.
     */
    public synchronized IntHealthItem setValue( int value )
    {
        // The modified flag is set only on a real change, so setting the same value does not mark
        // the item changed.
        if ( m_value != value )
        {
            m_value = value;
            m_fModified = true;
        }
        
        return this;
    }

    /**
     * Set the value of a HealthAttribute by passing the
     * string value. The strings conversion is a parseInt.
     * @param value - the value as a string.
     */
    public synchronized IItem setValue( String value )
    {
        try
        {
            // A null or non-numeric string throws NumberFormatException, which is caught below and
            // leaves the old value.
            int iValue = Integer.parseInt( value );
            
            if ( m_value != iValue )
            {
                m_value = iValue;
                m_fModified = true;
            }
        }
        catch ( NumberFormatException e )
        {
            //can't parse the value as assign nothing!
            s_logger.warning(  "Unable to parse int value from String, not setting value for IntHealthItem ! " + getName() + " Details : "+e.toString() );
        }
        
        return this;
    }
    
    // ----------------------------------------------------------------------
	/**
	 * Equivalent to field by field comparison.
	 */
	public synchronized boolean equals( Object o )
	{
		if ( this == o ) return true;
		if ( !( o instanceof IntHealthItem ) ) return false;
		
		// The superclass comparison runs first so shared fields decide before the value is
		// compared.
		if ( !super.equals( o ) ) return false;
		
		final IntHealthItem intHealthItem = (IntHealthItem)o;
		
		if ( m_value != intHealthItem.m_value ) return false;
		
		return true;
	}
	
	/**
	 * Equivalent to field by field hashcode. Hash of all fields to follow that
	 * returned in equals
	 */
	public synchronized int hashCode()
	{
		int result = super.hashCode();
		// Example: super hash 10 and value 3 give 29 * 10 + 3 = 293.
		result = 29 * result + m_value;

		return result;
	}

}
