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
public final class IntHealthStatusItem extends AbstractLimitItem
{
    /**
     * All values and limits start at 0, so the first health calculation sees zero limits.
     */
    private int m_value         = 0; 
    private int m_warningLimit  = 0;
    private int m_criticalLimit = 0;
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
    public IntHealthStatusItem( String name, String description, String units )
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
    public IntHealthStatusItem( String name, String description, String units, int index )
    {
        super( name, description, units, index );
    }
    
    // ----------------------------------------------------------------------
    // Accessors
    /**
     * Get the value of the IntHealthStatusItem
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

    public synchronized int getWarningLimit()
    {
        return m_warningLimit;
    }
	
    public synchronized int getCriticalLimit()
    {
        return m_criticalLimit;
    }
    
    /** Mutator methods */
    // -----------------------------------------------------------------------
    /**
     * set the value of hardware.
     * @param value - value of the hardware.
     */
    public synchronized IntHealthStatusItem setValue( int value )
    {
        if ( m_value != value )
        {
            m_value = value;
            m_fModified = true;
            // Health is recalculated only when a value actually changes; setting an equal value
            // keeps the current status.
            calculateHealthLevel( m_value, 
                                  m_warningLimit, // warning limit
                                  m_criticalLimit ); // critical limit
        }
        
        return this;
    }
    
    public synchronized IntHealthStatusItem setWarningLimit( int warningLimit )
    {
        if ( m_warningLimit != warningLimit )
        {
            m_warningLimit = warningLimit;
            m_fModified = true;
            // A limit change re-evaluates health against the current value, so limits may be set
            // before or after the value.
            calculateHealthLevel( m_value, 
                                  m_warningLimit, // warning limit
                                  m_criticalLimit ); // critical limit
        }
        
        return this;
    }
    
    public synchronized IntHealthStatusItem setCriticalLimit( int criticalLimit )
    {
        if ( m_criticalLimit != criticalLimit )
        {
            m_criticalLimit = criticalLimit;
            m_fModified = true;
            calculateHealthLevel( m_value, 
                                  m_warningLimit, // warning limit
                                  m_criticalLimit ); // critical limit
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
            // An unparsable or null string leaves value and status unchanged and only logs a
            // warning.
            int iValue = Integer.parseInt( value );
            
            if ( m_value != iValue )
            {
                m_value = iValue;
                m_fModified = true;
                calculateHealthLevel( m_value, 
                                      m_warningLimit, // warning limit
                                      m_criticalLimit ); // critical limit
            }
        }
        catch ( NumberFormatException e )
        {
            //can't parse the value as assign nothing!
            s_logger.warning( "Unable to parse int value from String, not setting value for IntHealthStatusItem ! " + getName() + " Details : "+e.toString() );
        }
        
        return this;
    }
	
	public synchronized String getWarningLimitString()
	{
		return Integer.toString( m_warningLimit );
	}
	
	public synchronized ILimitStatusItem setWarningLimit( String warningLimit )
	{
        try
        {
            // The string form follows the same rules as the int setter: recalculation only on a
            // real change.
            int iValue = Integer.parseInt( warningLimit );
            
            if ( m_warningLimit != iValue )
            {
                m_warningLimit = iValue;
                m_fModified = true;
                calculateHealthLevel( m_value, 
                                      m_warningLimit, // warning limit
                                      m_criticalLimit ); // critical limit
            }
        }
        catch ( NumberFormatException e )
        {
            //can't parse the value as assign nothing!
            s_logger.warning( "Unable to parse int value from warning limit string, not setting warning limit for IntHealthStatusItem ! " + getName() + " Details : "+e.toString() );
        }
        
		return this;
	}
	
	public synchronized String getCriticalLimitString()
	{
		return Integer.toString( m_criticalLimit );
	}
	
	public synchronized ILimitStatusItem setCriticalLimit( String criticalLimit )
	{
        try
        {
            int iValue = Integer.parseInt( criticalLimit );
            
            if ( m_criticalLimit != iValue )
            {
                m_criticalLimit = iValue;
                m_fModified = true;
                calculateHealthLevel( m_value, 
                                      m_warningLimit, // warning limit
                                      m_criticalLimit ); // critical limit
            }
        }
        catch ( NumberFormatException e )
        {
            //can't parse the value as assign nothing!
            s_logger.warning( "Unable to parse int value from critical limit string, not setting critical limit for IntHealthStatusItem ! " + getName() + " Details : "+e.toString() );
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
		if ( !( o instanceof IntHealthStatusItem ) ) return false;
		
		if ( !super.equals( o ) ) return false;
		
		final IntHealthStatusItem intHealthStatusItem = (IntHealthStatusItem)o;
		
		// All three numeric fields must match as well as the superclass state.
		if ( m_criticalLimit != intHealthStatusItem.m_criticalLimit ) return false;
		if ( m_value         != intHealthStatusItem.m_value 		    ) return false;
		if ( m_warningLimit  != intHealthStatusItem.m_warningLimit  ) return false;
		
		return true;
	}
	
	/**
	 * Equivalent to field by field hashcode. Hash of all fields to follow that
	 * returned in equals
	 */
	public synchronized int hashCode()
	{
		int result = super.hashCode();
		result = 29 * result + m_value;
		result = 29 * result + m_warningLimit;
		// Example: super hash 1 with value 2, warning 3, critical 4 gives ((29 + 2) * 29 + 3) * 29
		// + 4 = 26162.
		result = 29 * result + m_criticalLimit;
		
		return result;
	}

}
