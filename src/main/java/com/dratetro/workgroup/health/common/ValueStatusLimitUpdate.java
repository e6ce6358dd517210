package com.dratetro.workgroup.health.common;

/**
 * 
 * An update subclass that can contain general HealthLevel status,
 * along with critical and warning limit informaion.
 * 
 */
public class ValueStatusLimitUpdate extends ValueStatusUpdate implements IValueStatusLimitUpdate
{
	// constructors
	
	public ValueStatusLimitUpdate()
	{
		super();
	}
	
	public ValueStatusLimitUpdate(String key)
	{
		super(key);
	}

	// IValueStatusLimitUpdate
	
	public String getWarningLimit()
	{
		// Returns an empty string until a limit has been set.
		return m_warningLimit;
	}

	public String getCriticalLimit()
	{
		return m_criticalLimit;
	}

	public IValueStatusLimitUpdate setWarningLimit(String warningLimit)
	{
		// Null or empty limits are refused; the empty default is only seen before a limit is set.
		if(warningLimit == null || warningLimit.equals(""))
			throw new IllegalArgumentException("Illegal value for warning limit");
		m_warningLimit = warningLimit;
		return this;
	}

	public IValueStatusLimitUpdate setCriticalLimit(String criticalLimit)
	{
		if(criticalLimit == null || criticalLimit.equals(""))
			throw new IllegalArgumentException("Illegal value for critical limit");
		m_criticalLimit = criticalLimit;
		return this;
	}
	
	// private data
	
	/**
	 * The warning limit in string representation
	 */
	private String m_warningLimit = "";
	
	/**
	 * The critical limit in string representation
	 */
	private String m_criticalLimit = "";
	
	//
	// Static Members
	//
	
	private static final long serialVersionUID = 0x100L;
}
