package com.dratetro.workgroup.health.common;

/**
 * Class representing a simple string health item.
 */
public final class StrHealthStatusItem extends AbstractStatusItem
{

    // constructors

    /**
     * Creates a string health item, and defaults value to
     * <code>undefined</code>.
     * @see #setValue(String).
     */
    public StrHealthStatusItem()
    {
        // The value starts as the text undefined rather than null, which lets setValue call equals
        // on it without a null check.
        super();
        m_value = "undefined";
    }

    /**
     * Creates a string health item with a given <code>name</code> and defaults
     * value to <code>undefined</code>. This constructor is useful to create
     * an health status item only knowing its name.
     * @param name name of this health item.
     */
    public StrHealthStatusItem(String name)
    {
        super();
        setName(name);
        m_value = "undefined";
    }

    /**
     * Creates a string health item with a given <code>name</code> and defaults
     * value to <code>undefined</code>. This constructor is useful to create
     * an health status item only knowing its name. Moreover in this case the
     * builds the item with a valid icon index to be displayed.
     * @param name name of this health item.
     * @param iconIndex index of the icon associated to the health item.
     */
    public StrHealthStatusItem(String name, int iconIndex)
    {
        super();
        setName(name);
        setIndex(iconIndex);
        m_value = "undefined";
    }

    // public functions

    /**
     * {@inheritDoc}
     */
    public synchronized String getValueString()
    {
        return m_value;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized String getValue()
    {
        return m_value;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized IItem setValue(String value)
    {
        // Null is refused so the value is never null; the null branches in equals and hashCode
        // never fire.
        if(value == null)
            throw new IllegalArgumentException("Value cannot be null!");
            
        // Marks modified only on an actual change of text.
        if(!m_value.equals(value))
        {
            m_value = value;
            m_fModified = true;
        }
        return this;
    }

    // Object overrides

    /**
     * @see com.dratetro.workgroup.health.common.AbstractStatusItem#equals(Object)
     */
    public synchronized boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof StrHealthStatusItem)) return false;
        if(!super.equals(o)) return false;

        final StrHealthStatusItem strHealthStatusItem = (StrHealthStatusItem) o;

        if(m_value != null ? !m_value.equals(strHealthStatusItem.m_value) : strHealthStatusItem.m_value != null) return false;

        return true;
    }

    /**
     * @see com.dratetro.workgroup.health.common.AbstractStatusItem#hashCode()
     */
    public synchronized int hashCode()
    {
        int result;

        result = super.hashCode();
        result = 29 * result + (m_value != null ? m_value.hashCode() : 0);
        return result;
    }

    // private data

    /**
     * The string value.
     */
    private String m_value;
    
    //
    // Static Members
    //
    
    private static final long serialVersionUID = 0x100L;
}
