package com.dratetro.workgroup.discovery;

/**
 * Workgroup ID representing a Media Console workgroup.
 * For Media Console workgroup discovery use {@link WorkgroupDiscovery}.
 *
 */
public final class WorkgroupID
{
	private final String m_workgroupName;

	/**
	 * @param workgroupName Workgroup name
	 */
	public WorkgroupID(String workgroupName)
	{
		m_workgroupName	= workgroupName;
	}

	/**
	 * @return Workgroup name
	 */
	public String getWorkgroupName()
	{
		return m_workgroupName;
	}

	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (! (o instanceof WorkgroupID))
		{
			return false;
		}
		WorkgroupID workgroupID = (WorkgroupID) o;
		// Equality and hashCode both use the name alone, null included, so IDs built from the same
		// name match as map keys.
		if (m_workgroupName != null ? !m_workgroupName.equals(workgroupID.m_workgroupName) : workgroupID.m_workgroupName != null)
		{
			return false;
		}
		return true;
	}

	public int hashCode()
	{
		// A null name hashes to 0, matching equals, which treats two null names as equal.
		return m_workgroupName != null ? m_workgroupName.hashCode() : 0;
	}

	/**
	 * @return Workgroup name
	 */
	public String toString()
	{
		return m_workgroupName;
	}
}
