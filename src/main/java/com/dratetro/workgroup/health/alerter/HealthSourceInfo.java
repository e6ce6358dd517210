package com.dratetro.workgroup.health.alerter;

/**
 * Place holder class to provide information about the source
 * of a health item.  This info will usually be obtained
 * from the attributes attached to the ServiceItem, but
 * could be provided from other sources.
 */
public class HealthSourceInfo
{
	private String m_hostName;
	private String m_productName;
	private String m_productVersion;
	private String m_svcID;

	/**
	 * Every field starts as "Unknown" so it is not null unless a setter is given null.
	 */
	public HealthSourceInfo()
	{
		m_hostName = "Unknown";
		m_productName = "Unknown";
		m_productVersion = "Unknown";
		m_svcID = "Unknown";
	}

        /**
         * Setters return this so calls can be chained.
         */
        public HealthSourceInfo setHostName( String hostName )
        {
		m_hostName = hostName;
	        return this;
	}

	public HealthSourceInfo setProductName( String productName )
	{
		m_productName = productName;
		return this;
	}

	public HealthSourceInfo setProductVersion( String productVersion )
	{
		m_productVersion = productVersion;
	 	return this;
	}

	public HealthSourceInfo setSvcID( String svcID )
	{
		m_svcID = svcID;
	 	return this;
	}

	public String getHostName()
	{
		return m_hostName;
	}

	public String getProductName()
	{
		return m_productName;
	}

	public String getProductVersion()
	{
		return m_productVersion;
	}

	public String getSvcID()
	{
		return m_svcID;
	}
}
