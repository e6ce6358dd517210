package com.dratetro.workgroup.remoting;

import net.jini.core.entry.Entry;

/**
 * Provides the parameters for creating a new instance of {@link ServiceConfiguration}.
 * 
 */
public final class ServiceConfigurationParameters
{
	// Attribute sets passed in on construction. Can be empty or null.
	private final String m_configComponent;
	/**
	 * Kept as given; getAttributes returns a copy and maps null to an empty array.
	 */
	private final Entry[] m_attrSets;
	/**
	 * Only the NO_KEEP_ALIVE bit is read by ServiceConfiguration; other bits are ignored.
	 */
	private long m_flags;

    // If the first bit is set, then the exporter will not make the connection 'keepAlive'
    // i.e. socket will be kept open for exactly one call only.
    public static final long NO_KEEP_ALIVE = 1;

	/**
	 * Create a parameters object with no configuration component and no fixed attributes.
	 */
	public ServiceConfigurationParameters()
	{
		// Zero flags means keep-alive stays on.
		this(null, null, 0);
	}
	
	/**
	 * Create a parameters object with the given configuration component and attributes.
	 * 
	 * @param configComponent
	 *            The name of the component from the configuration file from which
	 *            to draw configuration information (such as service ID).  Can
	 *            be null.
	 * @param attrSets
	 *            Any attributes sets needed for locating the service using the
	 *			  Jini service browser or getTopologyComponent(), if any.  Can be null.
	 */
	public ServiceConfigurationParameters(
       String         configComponent,
       Entry[]        attrSets)
	{
		this(configComponent, attrSets, 0);
	}
	
	/**
	 * Create a parameters object with the given configuration component, attributes and flags.
	 * 
	 * @param configComponent
	 *            The name of the component from the configuration file from which
	 *            to draw configuration information (such as service ID).  Can
	 *            be null.
	 * @param attrSets
	 *            Any attributes sets needed for locating the service using the
	 *			  Jini service browser or getTopologyComponent(), if any.  Can be null.
	 * @param flags
     *            the flags.
	 */
	public ServiceConfigurationParameters(
       String         configComponent,
       Entry[]        attrSets,
       long           flags)
	{
		m_configComponent = configComponent;
		m_attrSets = attrSets;
		m_flags = flags; 
	}

	/**
	 * Returns the configuration component program from the component search path
	 * from which configuration information will be read.
	 * 
	 * @return the configuration component program.
	 */
	public String getConfigurationComponent()
				{
		return m_configComponent;
				}
   
	/**
	 * Returns a copy of the array of attributes for the service entered into the
	 * object via constructor, or an empty array if there are none.
	 * 
	 * @return the attributes for the service.
				 */
	public Entry[] getAttributes()
			{
		// A fresh array is returned each time, so changes by the caller do not reach this object.
		return null == m_attrSets ? new Entry[0] : m_attrSets.clone();
			}

  	/**
  	 * Get the flags for the constructor.
  	 * 
  	 * @return the flags for the constructor.
  	 */
  	 
  	public long getFlags() 
  		{
  		return m_flags;
  		}
	}
