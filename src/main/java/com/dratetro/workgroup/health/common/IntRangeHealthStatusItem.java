package com.dratetro.workgroup.health.common;

import java.text.Format;
import java.util.logging.Logger;

/**
 * A health IntegerRangeHealthStatusItem represents a point of data within a set 
 * of data.  To elaborate, consider a piece of hardware containing a 
 * number of parts which needs to be monitored, such as fans.  For
 * example:
 *      
 * <pre>
 *      Units (aka Category Item)
 *          Fan 1 (aka Health Item)
 *              Speed : 20 (aka IntRange HealthStatusItem)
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
 *                  Speed: 20 (IntRangeHealthStatusItem) 
 *                  Status: Good (HealthAttribute)
 *              Fan 2 (HealthItem)
 *                  Speed: 23 (IntRangeHealthStatusItem)
 *                  Status: Good (HealthAttribute)
 * </pre>
 *  
 * The advantage in this representation is to allow a hierarchical arrangement of entities to be made.
 */
public class IntRangeHealthStatusItem extends AbstractLimitItem implements ILimitRangeStatusItem
{
    private int m_value         = 0; 
    /**
     * Lo and hi limits are stored and compared, but no code shown here feeds them into the health
     * calculation.
     */
    private int m_loLimit       = 0;
    private int m_hiLimit       = 0;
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
    public IntRangeHealthStatusItem( String name, String description, String units )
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
    public IntRangeHealthStatusItem( String name, String description, String units, int index )
    {
        super( name, description, units, index );
    }
    
    // ----------------------------------------------------------------------
    // Accessors
    /**
     * Get the value of the IntRangeHealthStatusItem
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

	public synchronized int getLoLimit()
	{
		return m_loLimit;
	}

	public synchronized int getHiLimit()
	{
		return m_hiLimit;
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
    public synchronized IntRangeHealthStatusItem setValue( int value )
    {
        if ( m_value != value )
        {
            m_value = value;
            m_fModified = true;
            // Only the warning and critical limits feed the calculation; the lo and hi limits do
            // not.
            calculateHealthLevel( m_value, 
                                  m_warningLimit, // warning limit
                                  m_criticalLimit ); // critical limit
        }
        
        return this;
    }
    
    public synchronized IntRangeHealthStatusItem setLoLimit( int lolimit )
    {
        // Changing the low limit marks the item modified but does not recalculate health.
        if ( m_loLimit != lolimit )
        {
            m_loLimit = lolimit;
            m_fModified = true;
        }
        
        return this;
    }

    public synchronized IntRangeHealthStatusItem setHiLimit( int hilimit )
    {
        // Changing the high limit marks the item modified but does not recalculate health.
        if ( m_hiLimit != hilimit )
        {
            m_hiLimit = hilimit;
            m_fModified = true;
        }
        
        return this;
    }

    public synchronized IntRangeHealthStatusItem setWarningLimit( int warningLimit )
    {
        if ( m_warningLimit != warningLimit )
        {
            m_warningLimit = warningLimit;
            m_fModified = true;
            calculateHealthLevel( m_value, 
                                  m_warningLimit, // warning limit
                                  m_criticalLimit ); // critical limit
        }
        
        return this;
    }
    
    public synchronized IntRangeHealthStatusItem setCriticalLimit( int criticalLimit )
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
            // A null or non-numeric string is logged and ignored; the returned item is unchanged.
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
            s_logger.warning(  "Unable to parse int value from String, not setting value for IntRangeHealthStatusItem ! " + getName() + " Details : "+e.toString() );
        }
        
        return this;
    }

    @Override
    public synchronized String getWarningLimitString()
    {
        return Integer.toString( m_warningLimit );
    }
    
    @Override
    public synchronized ILimitStatusItem setWarningLimit( String warningLimit )
    {
        try
        {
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
            s_logger.warning(  "Unable to parse int value from warning limit string, not setting warning limit for IntRangeHealthStatusItem ! " + getName() + " Details : "+e.toString() );
        }
        
        return this;
    }
    
    @Override
    public synchronized String getCriticalLimitString()
    {
        return Integer.toString( m_criticalLimit );
    }
    
    @Override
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
            s_logger.warning(  "Unable to parse int value from critical limit string, not setting critical limit for IntRangeHealthStatusItem ! " + getName() + " Details : "+e.toString() );
        }
            
        return this;
    }

    @Override
    public synchronized String getLoLimitString()
    {
        return Integer.toString( m_loLimit );
    }

    @Override
    public synchronized ILimitRangeStatusItem setLoLimit( String loLimit )
    {
        try
        {
            // No check ties this to the high limit; a low above high is accepted.
            int iValue = Integer.parseInt( loLimit );
            
            if ( m_loLimit != iValue )
            {
                m_loLimit = iValue;
                m_fModified = true;
            }
        }
        catch ( NumberFormatException e )
        {
            //can't parse the value as assign nothing!
            s_logger.warning(  "Unable to parse int value from lo limit string, not setting lo limit for IntRangeHealthStatusItem ! " + getName() + " Details : "+e.toString() );
        }
            
        return this;
    }

    @Override
    public synchronized String getHiLimitString()
    {
        return Integer.toString( m_hiLimit );
    }

    @Override
    public synchronized ILimitRangeStatusItem setHiLimit( String hiLimit )
    {
        try
        {
            int iValue = Integer.parseInt( hiLimit );
            
            if ( m_hiLimit != iValue )
            {
                m_hiLimit = iValue;
                m_fModified = true;
            }
        }
        catch ( NumberFormatException e )
        {
            //can't parse the value as assign nothing!
            s_logger.warning(  "Unable to parse int value from hi limit string, not setting hi limit for IntRangeHealthStatusItem ! " + getName() + " Details : "+e.toString() );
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
		if ( !( o instanceof IntRangeHealthStatusItem ) ) return false;
		
		if ( !super.equals( o ) ) return false;
		
		final IntRangeHealthStatusItem irhsItem = (IntRangeHealthStatusItem)o;
		
		// Every limit, including lo and hi, takes part in equality.
		if ( m_criticalLimit != irhsItem.m_criticalLimit ) return false;
		if ( m_hiLimit       != irhsItem.m_hiLimit 		 ) return false;
		if ( m_loLimit       != irhsItem.m_loLimit       ) return false;
		if ( m_value         != irhsItem.m_value         ) return false;
		if ( m_warningLimit  != irhsItem.m_warningLimit  ) return false;
		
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
		result = 29 * result + m_loLimit;
		result = 29 * result + m_hiLimit;
		result = 29 * result + m_warningLimit;
		// Each field is folded in with multiplier 29 in the same order as listed; int overflow
		// simply wraps.
		result = 29 * result + m_criticalLimit;
		
		return result;
	}

}
