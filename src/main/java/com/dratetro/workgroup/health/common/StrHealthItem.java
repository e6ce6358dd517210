package com.dratetro.workgroup.health.common;

/**
 * Class representing a simple health status item.
 * <p>
 * No minimum/maximum thresholds are present on this item.
 */
public final class StrHealthItem extends AbstractItem
{

    // constructors

    /**
     * Creates an empty string health item (no name, index or value).
     * <p>
     * No minimum/maximum threshold values are present.
     */
    public StrHealthItem()
    {
        // With no value set, the item's value starts as null.
        super();
        m_value = null;
    }

    /**
     * Creates a named StrHealthItem, with no default value set.
     * @param name item's name (cannot be <code>null</code>)
     */
    public StrHealthItem(String name)
    {
        super();
        setName(name);
        m_value = null;
    }

    /**
     * Creates a named StrHealthItem, with associated icon index and no default
     * value set.
     * @param name item's name (cannot be <code>null</code>)
     * @param index the associated icon index.
     */
    public StrHealthItem(String name, int index)
    {
        super();
        setName(name);
        setIndex(index);
        m_value = null;
    }

    /**
     * Creates a named StrHealthItem, with the specified default value
     * @param name item's name (cannot be <code>null</code>)
     * @param value item's default value.
     */
    public StrHealthItem(String name, String value)
    {
        super();
        setName(name);
        m_value = value;
    }

    /**
     * Creates a named StrHealthItem, with the specified default value
     * @param name item's name (cannot be <code>null</code>)
     * @param value item's default value.
     * @param index item's icon index.
     */
    public StrHealthItem(String name, String value, int index)
    {
        super();
        setName(name);
        setIndex(index);
        m_value = value;
    }

    // public functions

    /**
     * {@inheritDoc}
     * @return current value of the item.
     */
    public synchronized String getValue()
    {
        return m_value;
    }

    /**
     * {@inheritDoc}
     * @return this always returns the same as {@link #getValue()} as formatting
     * has no meaning on this type of item.
     */
    public synchronized String getValueString()
    {
        return m_value;
    }

    /**
     * {@inheritDoc}
     * @param value updates the item's value.
     * @return <code>this</code>
     */
    public synchronized IItem setValue(String value)
    {
        // Null is a legal value here; changing from null to a string, or from a string to null,
        // both mark the item modified.
        if(m_value == null)
        {
            if (value != null)
            {
                m_value = value;
                m_fModified = true;
            }
        }
        else
        {
            // String.equals handles a null argument, so setting null over a non-null value counts
            // as a change.
            if(!m_value.equals(value))
            {
                m_value = value;
                m_fModified = true;
            }
        }
        return this;
    }

    // Object overrides

    /**
     * @see com.dratetro.workgroup.health.common.AbstractItem#equals(Object)
     */
    public synchronized boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof StrHealthItem)) return false;
        if(!super.equals(o)) return false;

        final StrHealthItem strHealthItem = (StrHealthItem) o;

        // Two items with null values compare equal on the value.
        if(m_value != null ? !m_value.equals(strHealthItem.m_value) : strHealthItem.m_value != null) return false;

        return true;
    }

    /**
     * @see com.dratetro.workgroup.health.common.AbstractItem#hashCode()
     */
    public synchronized int hashCode()
    {
        int result;

        result = super.hashCode();
        // A null value contributes zero to the hash.
        result = 29 * result + (m_value != null ? m_value.hashCode() : 0);
        return result;
    }

    // private data

    /**
     * The value of the item
     */
    private String m_value;

    //
    // Static Members
    //

    private static final long serialVersionUID = 0x100L;
}
