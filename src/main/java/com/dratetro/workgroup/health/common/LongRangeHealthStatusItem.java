/*
 * Holds a long reading with four limits: warning and critical, plus low and high bounds. The
 * value, warning and critical setters raise the modified flag on a real change. They then pass the
 * value with the warning and critical limits to the inherited calculateHealthLevel. The low and
 * high setters only store and flag; they never trigger that recalculation, so the bounds do not
 * feed the computed level here. Text setters parse with Long.parseLong and, on failure, log and
 * keep the previous number. Every accessor synchronizes on the item.
 */
package com.dratetro.workgroup.health.common;

import java.text.Format;
import java.util.logging.Logger;

/**
 * 
 * Class representing long items of health data that 
 * have a corresponding limit.
 * 
 */
public final class LongRangeHealthStatusItem extends AbstractLimitItem implements ILimitRangeStatusItem
{
    // constructors

    public LongRangeHealthStatusItem(String name, String description, String units)
    {
        super(name, description, units);
        // Set to zero explicitly to match the field defaults of the other limits, so a new item
        // starts with its value and all four limits at 0.
        m_criticalLimit = 0;
    }

    public LongRangeHealthStatusItem(String name, String description, String units, int index)
    {
        super(name, description, units, index);
        m_criticalLimit = 0;
    }

    // public functions

    public synchronized long getValue()
    {
        return m_value;
    }

    public synchronized String getValueString()
    {
        Format format = getFormat();
        // Only the value uses the inherited format; the limit-string getters below always return
        // plain decimal text.
        if(format != null)
            return format.format(new Long(m_value));
        else
            return Long.toString(m_value);
    }

    public synchronized long getLoLimit()
    {
        return m_loLimit;
    }

    public synchronized long getHiLimit()
    {
        return m_hiLimit;
    }

    public synchronized long getWarningLimit()
    {
        return m_warningLimit;
    }

    public synchronized long getCriticalLimit()
    {
        return m_criticalLimit;
    }

    public synchronized LongRangeHealthStatusItem setValue(long value)
    {
        if(m_value != value)
        {
            m_value = value;
            m_fModified = true;
            // The recalculation uses only the value with the warning and critical limits; the low
            // and high bounds are not passed.
            calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
        }
        return this;
    }

    /**
     * Changing the low bound, for example from 0 to 10, marks the item modified but leaves the
     * health level as it was last computed.
     */
    public synchronized LongRangeHealthStatusItem setLoLimit(long lolimit)
    {
        if(m_loLimit != lolimit)
        {
            m_loLimit = lolimit;
            m_fModified = true;
        }
        return this;
    }

    /**
     * Works like the low bound: the new number is stored and flagged, with no recalculation of the
     * health level.
     */
    public synchronized LongRangeHealthStatusItem setHiLimit(long hilimit)
    {
        if(m_hiLimit != hilimit)
        {
            m_hiLimit = hilimit;
            m_fModified = true;
        }
        return this;
    }

    public synchronized LongRangeHealthStatusItem setWarningLimit(long warningLimit)
    {
        if(m_warningLimit != warningLimit)
        {
            m_warningLimit = warningLimit;
            m_fModified = true;
            calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
        }
        return this;
    }

    public synchronized LongRangeHealthStatusItem setCriticalLimit(long criticalLimit)
    {
        if(m_criticalLimit != criticalLimit)
        {
            m_criticalLimit = criticalLimit;
            m_fModified = true;
            calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
        }
        return this;
    }
    
    public synchronized IItem setValue(String value)
    {
        try
        {
            // Null, empty or non-integer text throws here, so the catch below leaves the value,
            // the flag and the level unchanged.
            long lvalue = Long.parseLong(value);
            if(m_value != lvalue)
            {
                m_value = lvalue;
                m_fModified = true;
                calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
            }
        }
        catch(NumberFormatException e)
        {
        	s_logger.warning("Unable to parse long value from String, not setting value for LongRangeHealthStatusItem ! " + getName() + " Details : " + e.toString());
        }
        return this;
    }
    
//  limit item

    public synchronized String getWarningLimitString()
    {
        return Long.toString(m_warningLimit);
    }

    public synchronized ILimitStatusItem setWarningLimit(String warningLimit) 
    {
        try
        {
            long lvalue = Long.parseLong(warningLimit);
            if(m_warningLimit != lvalue)
            {
                m_warningLimit = lvalue;
                m_fModified = true;
                calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
            }
        }
        catch(NumberFormatException e)
        {
        	s_logger.warning("Unable to parse long value from warning limit string, not setting warning limit for LongRangeHealthStatusItem ! " + getName() + " Details : " + e.toString());
        }
        return this;
    }

    public synchronized String getCriticalLimitString()
    {
        return Long.toString(m_criticalLimit);
    }

    public synchronized ILimitStatusItem setCriticalLimit(String criticalLimit) 
    {
        try
        {
            // Parses, compares and recomputes exactly like the numeric critical setter, then
            // returns this typed as ILimitStatusItem.
            long lvalue = Long.parseLong(criticalLimit);
            if(m_criticalLimit != lvalue)
            {
                m_criticalLimit = lvalue;
                m_fModified = true;
                calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
            }
        }
        catch(NumberFormatException e)
        {
        	s_logger.warning("Unable to parse long value from critical limit string, not setting critical limit for LongRangeHealthStatusItem ! " + getName() + " Details : " + e.toString());
        }
        return this;
    }

    // ILimitRangeStatusItem

    public synchronized String getLoLimitString()
    {
        return Long.toString(m_loLimit);
    }

    public synchronized ILimitRangeStatusItem setLoLimit(String loLimit) 
    {
        try
        {
            // Returns this typed as ILimitRangeStatusItem; a failed parse, such as "1e3", logs and
            // keeps the old low bound.
            long lvalue = Long.parseLong(loLimit);
            if(m_loLimit != lvalue)
            {
                m_loLimit = lvalue;
                m_fModified = true;
            }
        }
        catch(NumberFormatException e)
        {
        	s_logger.warning("Unable to parse long value from lo limit string, not setting lo limit for LongRangeHealthStatusItem ! " + getName() + " Details : " + e.toString());
        }
        return this;
    }

    public synchronized String getHiLimitString()
    {
        return Long.toString(m_hiLimit);
    }

    public synchronized ILimitRangeStatusItem setHiLimit(String hiLimit) 
    {
        try
        {
            // Follows the same steps as the low-bound text setter; a rejected string leaves the
            // high bound unchanged.
            long lvalue = Long.parseLong(hiLimit);
            if(m_hiLimit != lvalue)
            {
                m_hiLimit = lvalue;
                m_fModified = true;
            }
        }
        catch(NumberFormatException e)
        {
        	s_logger.warning("Unable to parse int value from hi limit string, not setting hi limit for LongRangeHealthStatusItem ! " + getName() + " Details : " + e.toString());
        }
        return this;
    }
    
    // Object overrides
    
    public synchronized boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof LongRangeHealthStatusItem)) return false;
        if(!super.equals(o)) return false;

        final LongRangeHealthStatusItem lrhsItem = (LongRangeHealthStatusItem) o;

        // After the inherited comparison, the value and all four limits must match; a different
        // high bound alone makes two items unequal.
        if(m_criticalLimit != lrhsItem.m_criticalLimit) return false;
        if(m_hiLimit != lrhsItem.m_hiLimit) return false;
        if(m_loLimit != lrhsItem.m_loLimit) return false;
        if(m_value != lrhsItem.m_value) return false;
        if(m_warningLimit != lrhsItem.m_warningLimit) return false;

        return true;
    }

    public synchronized int hashCode()
    {
        int result;

        result = super.hashCode();
        // Mixes in the value, low, high, critical and warning fields in that order, each folded
        // from 64 to 32 bits by xoring its halves. A value of 0x200000002 folds to 0x200000000,
        // whose int cast is 0.
        result = 29 * result + (int) (m_value ^ (m_value >>> 32));
        result = 29 * result + (int) (m_loLimit ^ (m_loLimit >>> 32));
        result = 29 * result + (int) (m_hiLimit ^ (m_hiLimit >>> 32));
        result = 29 * result + (int) (m_criticalLimit ^ (m_criticalLimit >>> 32));
        result = 29 * result + (int) (m_warningLimit ^ (m_warningLimit >>> 32));

        return result;
    }

    // private data

    private long m_value = 0;
    private long m_loLimit = 0;
    private long m_hiLimit = 0;
    private long m_criticalLimit;
    /**
     * The first recalculation sees zero warning and critical limits unless a limit setter runs
     * before the first value change.
     */
    private long m_warningLimit = 0;
    
    //
    // Static Members
    //
    
    private static final long serialVersionUID = 0x100L;
    /**
     * The logger is static, so every instance writes its parse warnings to the same logger.
     */
    private static Logger s_logger = Logger.getLogger(IntHealthItem.class.getPackage().getName());
}
