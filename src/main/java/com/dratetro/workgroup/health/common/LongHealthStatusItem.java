/*
 * Holds a long reading together with a warning limit and a critical limit, all starting at zero.
 * Each setter, typed or parsing text, stores a new number only when it differs from the current
 * one and raises the inherited modified flag. It then passes the value and both limits to the
 * inherited calculateHealthLevel, so the level is recomputed after a change to any of the three. A
 * text setter logs a warning and keeps the old number when parsing fails. Every accessor
 * synchronizes on the item, so the value and its limits are read and written under one lock.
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
public final class LongHealthStatusItem extends AbstractLimitItem
{
    // constructors

    public LongHealthStatusItem(String name, String description, String units)
    {
        super(name, description, units);
        m_criticalLimit = 0;
    }

    public LongHealthStatusItem(String name, String description, String units, int index)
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
        // Only the value goes through the inherited format; the limit-string getters further down
        // always return plain decimal text.
        Format format = getFormat();
        if(format != null)
            return format.format(new Long(m_value));
        else
            return Long.toString(m_value);
    }

    public synchronized long getWarningLimit()
    {
        return m_warningLimit;
    }

    public synchronized long getCriticalLimit()
    {
        return m_criticalLimit;
    }

    /**
     * Calling this with the current value does nothing: the modified flag is not raised and the
     * health level is not recalculated.
     */
    public synchronized LongHealthStatusItem setValue(long value)
    {
        if(m_value != value)
        {
            m_value = value;
            m_fModified = true;
            // The updated value goes in with both current limits, so the recalculation sees the
            // latest three numbers whichever setter ran.
            calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
        }
        return this;
    }

    public synchronized LongHealthStatusItem setWarningLimit(long warningLimit)
    {
        if(m_warningLimit != warningLimit)
        {
            m_warningLimit = warningLimit;
            m_fModified = true;
            calculateHealthLevel(m_value, m_warningLimit, m_criticalLimit);
        }
        return this;
    }

    public synchronized LongHealthStatusItem setCriticalLimit(long criticalLimit)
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
            // A NumberFormatException here, for null or for text such as "7.5", skips both the
            // assignment and the recalculation.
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
        	s_logger.warning("Unable to parse long value from String, not setting value for LongHealthStatusItem ! " + getName() + " Details : " + e.toString());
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
            // Follows the same parse, compare and recompute steps as the value setter, and returns
            // this typed as ILimitStatusItem for chaining.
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
        	s_logger.warning("Unable to parse long value from warning limit string, not setting warning limit for LongHealthStatusItem ! " + getName() + " Details : " + e.toString());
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
        	s_logger.warning("Unable to parse long value from critical limit string, not setting critical limit for LongHealthStatusItem ! " + getName() + " Details : " + e.toString());
        }
        return this;
    }

    // Object overrides
    
    public synchronized boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof LongHealthStatusItem)) return false;
        if(!super.equals(o)) return false;

        final LongHealthStatusItem longHealthStatusItem = (LongHealthStatusItem) o;

        // The limits take part in equality, so two items with the same reading but different
        // warning limits are unequal.
        if(m_criticalLimit != longHealthStatusItem.m_criticalLimit) return false;
        if(m_value != longHealthStatusItem.m_value) return false;
        if(m_warningLimit != longHealthStatusItem.m_warningLimit) return false;

        return true;
    }

    public synchronized int hashCode()
    {
        int result;

        result = super.hashCode();
        // Each long field is folded to an int by xoring its high and low halves and mixed in with
        // multiplier 29, always in the same order. Equality compares the same three fields, which
        // keeps hashCode consistent with equals.
        result = 29 * result + (int) (m_value ^ (m_value >>> 32));
        result = 29 * result + (int) (m_criticalLimit ^ (m_criticalLimit >>> 32));
        result = 29 * result + (int) (m_warningLimit ^ (m_warningLimit >>> 32));

        return result;
    }

    // private data

    private long m_value = 0;
    private long m_criticalLimit;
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
