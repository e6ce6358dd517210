/*
 * Holds a single long reading that has no limits, behind synchronized accessors, so readers and
 * writers on different threads see one consistent value. The setters take either a long or text to
 * parse. They raise the inherited modified flag only when the stored value actually changes, and
 * they return this so calls can be chained.
 */
package com.dratetro.workgroup.health.common;

import java.text.Format;
import java.util.logging.Logger;

/**
 *
 * Class representing integer items of health data that
 * have no corresponding limit.
 *
 */
public final class LongHealthItem extends AbstractItem
{
    // constructors

    public LongHealthItem(String name, String description, String units)
    {
        super(name, description, units);
    }

    public LongHealthItem(String name, String description, String units, int index)
    {
        super(name, description, units, index);
    }

    // public functions

    public synchronized long getValue()
    {
        return m_value;
    }

    public synchronized String getValueString()
    {
        // When the inherited format is set, it receives the value boxed as a Long; otherwise plain
        // decimal text is returned, so -42 becomes "-42".
        Format format = getFormat();

        if(format != null)
            return format.format(new Long(m_value));
        else
            return Long.toString(m_value);
    }

    public synchronized LongHealthItem setValue(long value)
    {
        if(m_value != value)
        {
            m_value = value;
            // Setting the value it already holds leaves the modified flag alone, so repeated
            // identical updates never mark the item as changed.
            m_fModified = true;
        }
        return this;
    }

    public synchronized IItem setValue(String value)
    {
        try
        {
            // Long.parseLong throws for null, for blank text, for surrounding spaces and for text
            // such as "12abc"; the catch then logs and leaves both the value and the modified flag
            // untouched.
            long lvalue = Long.parseLong(value);
            if(m_value != lvalue)
            {
                m_value = lvalue;
                m_fModified = true;
            }
        }
        catch(NumberFormatException e)
        {
            s_logger.warning("Unable to parse long value from String, not setting value for LongHealthItem ! " + getName() + " Details : " + e.toString());
        }
        return this;
    }

    // Object overrides

    public synchronized boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof LongHealthItem)) return false;
        if(!super.equals(o)) return false;
        LongHealthItem longHealthItem = (LongHealthItem) o;
        if(m_value != longHealthItem.m_value) return false;

        return true;
    }

    public synchronized int hashCode()
    {
        int result;

        result = super.hashCode();
        // Folds the 64-bit value into 32 bits by xoring its two halves: 0x100000001 gives
        // 0x100000000, which truncates to 0.
        result = 29 * result + (int) (m_value ^ (m_value >>> 32));
        return result;
    }

    // private data

    private long m_value = 0L;

    //
    // Static data
    //

    private static final long serialVersionUID = 0x100L;
    private static Logger s_logger = Logger.getLogger(IntHealthItem.class.getPackage().getName());
}
