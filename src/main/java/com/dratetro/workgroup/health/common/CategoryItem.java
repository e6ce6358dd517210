package com.dratetro.workgroup.health.common;

import java.io.Serializable;

/**
 * Defines a common object structure to use for exchanging health category information
 * across health service providers. Objects of this type are very lightweight to minimize
 * bandwidth requirements.
 * <p>
 */
public final class CategoryItem extends CloneableItem
implements Serializable
{
	/////////////////////////////////////////////////////////////////////////////
	//
	// Instance Attributes
	//
	/////////////////////////////////////////////////////////////////////////////
	/** category name **/
	private final String m_category;
	
	/** health provider name **/
	private final String m_statusProviderID;
	
	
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
	 * Constructs a category item object with the category name and status provider id
	 */
	public CategoryItem(String category, String statusProviderID)
	{
		// Both fields are final and checked non-empty here, so they are never null after
		// construction.
		if (category == null || category.equals("")) {
			throw new IllegalArgumentException("The category cannot be null or empty!");
		}
		if (statusProviderID == null || statusProviderID.equals("")) {
			throw new IllegalArgumentException("The statusProviderID cannot be null or empty!");
		}
		
		m_category = category;
		m_statusProviderID = statusProviderID;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////
	//
	// Public methods
	//
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the category name. Category names uniquely identify categories within the
	 * monitor item collection of a health provider.
	 *
	 * @return category name
	 */
	public String getCategory()
	{
		return m_category;
	}

	
	/**
	 * Returns the category name used to uniquely identify category objects.
	 *
	 * @return category name
	 */
	public String getKey()
	{
		// Key is the category alone, while equals also needs the provider id to match.
		return m_category;
	}
	
	
	/**
	 * Returns the name of the health provider the category is derived from. Health provider
	 * names uniquely identify different providers of monitor information in a community.
	 *
	 * @return health provider identifier
	 */
	public String getStatusProviderID()
	{
		return m_statusProviderID;
	}

	
	/**
	 * Factory-pattern equality method. Returns true only if the other
     * category and health provider names of the object are equal to
     * those of this object.
	 */
	public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CategoryItem)) return false;

        final CategoryItem categoryItem = (CategoryItem) o;

        // The null branches cannot be hit because the constructor rejects null, but they keep the
        // pattern consistent.
        if (m_category != null ? !m_category.equals(categoryItem.m_category) : categoryItem.m_category != null) return false;
        if (m_statusProviderID != null ? !m_statusProviderID.equals(categoryItem.m_statusProviderID) : categoryItem.m_statusProviderID != null) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = (m_category != null ? m_category.hashCode() : 0);
        result = 29 * result + (m_statusProviderID != null ? m_statusProviderID.hashCode() : 0);
        return result;
    }
    
    
	public String toString()
	{
		// Prints just the category name, leaving out the provider id.
		return m_category;
	}
}
