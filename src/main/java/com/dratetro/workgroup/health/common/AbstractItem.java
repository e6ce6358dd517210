package com.dratetro.workgroup.health.common;

import java.text.Format;

/**
 *  This class provides a template for all monitor items being
 *  processed by the health services Each data item returned
 *  to a client will be represented by an object that implements
 *  this interface.
 */
public abstract class AbstractItem extends CloneableItem implements IItem
{

	///////////////////////////////////////////////////////////////////////////
	//
	// Instance Attributes
	//
	///////////////////////////////////////////////////////////////////////////
	/** the name of this statistical datum **/
    private String m_name;
	
	/** holds format information about this item's value **/
    private Format m_format;
    
    /** the key to uniquely identify this monitor item within the category collection **/
	private String m_key;
	
	/** optionally holds the detailed description of this statistical datum **/
	private String m_description;
	
	/** holds the unit information about this item, if any **/
	private String m_units;
	
	/** the index of this item **/
	private int m_index;
	
	/* is value valid */
	private boolean m_valid = true;
	
	/** Need to know if item is modified! Transient so not clustered **/
	protected transient boolean m_fModified = false;
	
	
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
    public AbstractItem()
    {
    	// Items made with this constructor have no index, so getKey yields "undefined-1" until a
    	// key or index is set.
    	m_name = "undefined";
        m_key = null;
        m_index = -1;
        m_units = null;
        m_description = null;
        m_format = null;
    }
    
    
	/**
	 * Note that property names are client based values and as such should not be
	 * internationalized.
	 */
    public AbstractItem(String name, String description, String units)
    {
        // Name is required because getKey builds the default key from it.
        if (name == null || name.equals("")) {
        	throw new IllegalArgumentException("AbstractItem: Item name must not be null or be empty!");
		}
        
        m_name = name;
    	m_description = description;
    	m_units = units;
        // Index -1 marks "no index"; setIndex will not accept it back once a valid index is set.
        m_index = -1;
    }
    
    
	/**
	 * Note that property names are client based values and as such should not be
	 * internationalized.
	 */
    public AbstractItem(String name, String description, String units, int index)
    {
        if (name == null || name.equals("")) {
        	throw new IllegalArgumentException("AbstractItem: Item name must not be null or empty!");
		}
		// Unlike setName, the constructors also reject an empty name.
		if (index < 0) {
			throw new IllegalArgumentException("AbstractItem: Item index cannot be less than 0!");
		}
    	m_name = name;
    	m_description = description;
    	m_units = units;
        m_index = index;
    }
    
    
    
    
	///////////////////////////////////////////////////////////////////////////
	//
	// Public methods
	//
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the non-internationalized name of this statistic.
	 *
	 * @return value type
	 */
	public synchronized String getName()
	{
		return m_name;
	}
	
	
	/**
	 * Returns the key which is used to identify this monitor item within a
	 * category's monitor item collection.
	 *
	 * @return item lookup key
	 */
	public synchronized String getKey()
	{
		if (m_key == null) {
			// Default key is name followed by index, e.g. name "cpu" and index 2 give "cpu2"; an
			// explicit key always wins.
			return m_name + m_index + "";
		}
		
		return m_key;
	}
	
	
	/**
	 * Returns the detailed description of this item. Returns null if no
	 * description was supplied.
	 *
	 * @return value type
	 */
	public synchronized String getDescription()
	{
		return m_description;
	}
    
    
	/**
	 * Returns the units associated with this object, if any. Returns null if no
	 * units were supplied.
	 *
	 * @return value units
	 */
	public synchronized String getUnits()
	{
		return m_units;
	}
    
    
	/**
	 * Returns the index of this monitor item object in the collection of monitor
	 * items for a specific category.
	 *
	 * @return health stats type
	 */
	public synchronized int getIndex()
	{
		return m_index;
	}
	
	
	/**
	 * Sets the name of this monitor item. Cannot be null.
     *
     * @return self
	 */
	public synchronized IItem setName(String name)
	{
		if (name == null) {
			throw new IllegalArgumentException("AbstractItem: Name cannot be null!");
		}

		// Setters only raise the modified flag on a real change, so resending an unchanged item is
		// avoided.
		if (m_name == null || !m_name.equals(name)) {	
			m_name = name;
			m_fModified = true;
		}
        
        return this;
	}
	
	
	/**
	 * Sets the key which is used to identify this monitor item within a
	 * category's monitor item collection.
	 *
     * @return self
	 */
	public synchronized IItem setKey(String key)
	{
		if (key == null) {
			throw new IllegalArgumentException("AbstractItem: Key cannot be null!");
		}

		if (m_key == null || !m_key.equals(key)) {	
			m_key = key;
			m_fModified = true;
		}
        
        return this;
	}
	
	
	/**
	 * Sets the detailed description of this object. Can be null.
     * 
     * @return self
	 */
	public synchronized IItem setDescription(String description)
	{
		// Null-aware comparison; setting null over a non-null description still counts as a
		// change.
		if (m_description == null) {
			if (description != null) {
				m_description = description;
				m_fModified = true;	
			}
		} else if (!m_description.equals(description)) {
			m_description = description;
			m_fModified = true;
		}
		
		return this;
	}

    
	/**
	 * Sets the unit information or alias for this statistic object. Can be null.
     * 
     * @return self
	 */
	public synchronized IItem setUnits(String units)
	{
		if (m_units == null) {
			if (units != null) {
				m_units = units;
				m_fModified = true;	
			}
		} else if (!m_units.equals(units)) {
			m_fModified = true;
			m_units = units;
		}
		
		return this;
	}
    
	
	/**
	 * Sets the index of this monitor item object on a specific health provider.
     * 
     * @return self
	 */
	public synchronized IItem setIndex(int index)
	{
		if (index < 0) {
			throw new IllegalArgumentException("AbstractItem: Index cannot be < 0!");
		}

		if (m_index != index) {
			m_index = index;
			m_fModified = true;
		}
		
		return this;
	}

	
	/**
	 * is this monitor valid
	 * @return whether valid
	 */
	public synchronized boolean isValid() {
		return m_valid;
	}

	/**
	 * sets flag to true if monitor is valid
	 * @param valid
	 */
	public synchronized void setValid(boolean valid) {
		// Flags a change only when the new value differs from the current one.
		if (!m_valid == valid) {
			m_valid = valid;
			m_fModified = true;
		}
	}

	/**
	 * Factory-pattern
	 *
     * @param o monitor info obj
     * @return true if same name, description, units and index
	 */
	public synchronized boolean equals(Object o) {
        // Equality ignores key, format, validity and the modified flag; two items differing only
        // in those are equal.
        if (this == o) return true;
        if (!(o instanceof AbstractItem)) return false;

        final AbstractItem abstractItem = (AbstractItem) o;

        if (m_index != abstractItem.m_index) return false;
        if (m_description != null ? !m_description.equals(abstractItem.m_description) : abstractItem.m_description != null) return false;
        if (m_name != null ? !m_name.equals(abstractItem.m_name) : abstractItem.m_name != null) return false;
        if (m_units != null ? !m_units.equals(abstractItem.m_units) : abstractItem.m_units != null) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, so equal items hash alike.
     */
    public synchronized int hashCode() {
        int result;
        result = (m_name != null ? m_name.hashCode() : 0);
        result = 29 * result + (m_description != null ? m_description.hashCode() : 0);
        result = 29 * result + (m_units != null ? m_units.hashCode() : 0);
        result = 29 * result + m_index;
        return result;
    }
    
	/**
	 * Sets the format info for this value. Can be null;
     * 
     * @param format format info object which can be used to display any value
     * @return self
	 */
	public synchronized IItem setFormat(Format format) {
		if (m_format == null && format == null) {
			return this;
		} else if (m_format == null || ( m_format != null && !m_format.equals(format))) {
			m_format = format;
			m_fModified = true;
		}
		
		return this;
	}
	
	
	/**
	 * Returns the format info for this monitor value.
     *
     * @return format info obj for this value
	 */
	public synchronized Format getFormat() {
		return m_format;
	}

    
    /**
     * Does this value need to be sent out in method update calls to the clients
     * or status collector?
     * 
     * @return does object need updating
     */
    public synchronized boolean isModified()
    {
        return m_fModified;
    }
    
    
    /**
     * Setter for the modified field. Set this to false after this object has been
     * sent to its listeners/clients
     */
    public synchronized void setUnmodified()
    {
        m_fModified = false;
    }
    
    
	/**
	 * Returns a clone if the flag is set or the object modified.  Then reset the modified
	 * flag.
	 */
    public synchronized Object cloneAndSetUnmodified(int which)
		throws CloneNotSupportedException
    {
   		Object clone = null;
   		// which == 1 forces a clone even when unchanged; any other value clones only modified
   		// items and otherwise returns null.
   		if (which == ALL || m_fModified) 
   			clone = this.clone();
   		
   		// Cleared whether or not a clone was taken, so a forced clone also resets the
   		// pending-change state.
   		m_fModified = false;
   		
   		return clone;
    }
    
    
	/**
	 * Prettyprinting method for client monitor list output.
	 */
	public String toString() {
		
		// getValueString is supplied by each concrete item type.
		return getName() + "=" + getValueString();
	}
}
