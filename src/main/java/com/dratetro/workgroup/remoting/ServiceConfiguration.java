package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.framework.util.CollectionsHelper;
import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.remoting.entry.HostName;
import com.dratetro.workgroup.remoting.entry.NameEntryFactory;
import com.dratetro.workgroup.remoting.entry.ProductType;
import com.dratetro.workgroup.remoting.entry.RedundantProcessEntry;
import com.dratetro.workgroup.remoting.entry.WorkgroupName;
import com.dratetro.workgroup.remoting.setting.LocationSetting;
import com.dratetro.workgroup.setup.WorkgroupProcessSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.discovery.DiscoveryManagement;
import net.jini.export.Exporter;
import net.jini.id.Uuid;
import net.jini.id.UuidFactory;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;

/**
 * Provides configuration information for a Jini service.
 * 
 */
public final class ServiceConfiguration
{
	/**
	 * The component name used to look up information in the Jini configuration.
	 * 
	 * <p> This is a long name to try and make it unlikely to clash with anything defined by AS 
	 */
	static final String COMMON_COMPONENT = "com.dratetro.workgroup.remoting.services";
	
	/**
	 * The Jini configuration entry name for the Discovery Manager.
	 * 
	 */
	static final String ENTRY_DISCOVERY_MGR = "discoveryManager";
	
	/**
	 * The Jini configuration entry name for the Exporter.
	 * 
	 */
	static final String ENTRY_EXPORTER = "exporter";
	
	/**
	 * The Jini configuration entry name for the Product Entries.
	 * 
	 */
	static final String ENTRY_PRODUCT_ENTRIES = "productEntries";
	
	/**
	 * The Jini configuration entry name for the Service ID.
	 * 
	 */
	static final String ENTRY_SERVICE_ID = "serviceID";
	
	/**
	 * The Jini configuration entry name for the sets of attributes for the service.
	 * 
	 */
	static final String ENTRY_ATTR_SETS = "entries";
	
	/**
	 * Fixed at construction; used as a fallback configuration component for the service ID lookup
	 * when the parameters name none.
	 */
	private final String					m_serviceName;
	private final Configuration 			m_config;
   /**
    * May be null; every use checks for null and then behaves as if there were no component, no
    * attributes and no flags.
    */
   private final ServiceConfigurationParameters	m_params;
	
	/**
	 * Built once in the constructor and never modified afterwards; getAttributes hands out clones
	 * so callers cannot change it.
	 */
	private Entry[] 						m_attrSets;
	private ServiceID						m_serviceID;
	private DiscoveryManagement			m_discoveryMgr;
	
	/**
	 * Create a new instance of this class based on the the default Jini configuration.
	 * 
	 * <p>If you don't need a service name then you can use
	 * {@link #ServiceConfiguration(ServiceConfigurationParameters)} instead.
	 * 
	 * <P>Note: The service name will be used to look up the service ID from the configuration
	 * if the parameters don't specify a configuration component.
	 * 
	 * @param serviceName the name of the service. This may be null.
	 * @param params the service configuration parameters. This may be null.
	 * 
	 * @throws ConfigurationException if there is a problem with the Jini configuration.
	 * @see #ServiceConfiguration(ServiceConfigurationParameters)
	 */
  public ServiceConfiguration(String serviceName, ServiceConfigurationParameters params)
		throws ConfigurationException
	{
		this(serviceName, params, JiniConfigurationProvider.getConfiguration());
	}
	
	/**
	 * Create a new instance of this class based on the default Jini configuration, without
	 * a service name.
	 * 
	 * <P>Note: The serviceID is only looked up (and preserved in a file) if the parameters
	 * specify a configuration component.
	 * 
	 * @param params the service configuration parameters. This may be null.
	 * @throws ConfigurationException if there is a problem with the Jini configuration.
	 * 
	 * @see JiniConfigurationProvider
	 */
  public ServiceConfiguration(ServiceConfigurationParameters params)
		throws ConfigurationException
	{
		this(null, params, JiniConfigurationProvider.getConfiguration());
	}
	
	/**
	 * Create a new instance of this class based on the specified Jini configuration.
	 * 
	 * <P>Note: This constructor is package-access protected to speed up our unit testing of this 
	 * class. To give any other call-access would require a call to 
	 * <tt>net.jini.config.ConfigurationFactory.getConfiguration(String, String[], FactoryParameters)</tt>
	 * which is a <b>very slow operation</b>. Also note that if we let someone else call this constructor, 
   * we will also have to make sure their serviceID actually ends up written out to a file rather than disappear 
	 * in memory.
	 * 
	 * @param serviceName the name of the service. This may be null.
	 * @param params the service configuration parameters. This may be null.
	 * @param config the Jini configuration. Cannot be null.
	 * 
	 * @throws ConfigurationException if there is a problem with the Jini configuration.
	 */
   ServiceConfiguration(
		String							serviceName,
		ServiceConfigurationParameters	params,
		Configuration					config)
		throws ConfigurationException
	{
		// Checked before any field is set, because all three configure steps read m_config.
		if (null == config)
		{
			throw new ConfigurationException("Null configuration.");
		}
		m_serviceName = serviceName;
		m_config = config;
		m_params = params;
		// Order matters only loosely: the service ID is set first so it is never null once
		// construction ends, even if a later step throws.
		configureServiceID();
		configureAttributes();
		configureDiscovery();
	}
	
	/**
	 * Returns the Jini configuration used by this instance to <i>configure</i> this service. This is not necessarily
	 * the same as the configuration used by the service during its operations.
	 * 
	 * <p>Most implementors don't need this.
	 * 
	 * @return the Jini service configuration used by this instance.
	 */
	public Configuration getConfiguration()
	{
		return m_config;
	}

	/**
	 * Returns the configuration parameters used to construct this instance.
	 * 
	 * @return the configuration parameters used to construct this instance.
	 */
	public ServiceConfigurationParameters getParameters()
	{
		return m_params;
	}

	/**
	 * Get the attributes (name tags for Jini lookup) to be used.
	 * 
	 * @return a copy of the array containing the attributes.
	 */
	public Entry[] getAttributes()
	{
		return m_attrSets.clone();
	}
	
	/**
	 * Get the service ID for the service.
	 * 
	 * @return the service ID.
	 */
	public ServiceID getServiceID()
	{
		return m_serviceID;
	}
	
	/**
	 * Get the service groups for the service in the form of an array of all the names in {@link WorkgroupName}
	 * entries.
	 * 
	 * @return the array of service groups.
	 * 
	 * @see #getAttributes()
	 */
	public String[] getServiceGroups() 
	{
		Vector<String> groupList = new Vector<String>(); 
		for (Entry attr : getAttributes())
		{
			if (attr instanceof WorkgroupName)
			{
				groupList.add(((WorkgroupName) attr).name);
			}
		}
		return groupList.toArray(new String[0]);
	}
	
	/**
	 * Get the discovery manager for the service.
	 * 
	 * @return the discovery manager (could be {@link LookupDiscoveryManager} or 
	 * {@link LookupLocatorDiscoveryManager}).
	 */
	public DiscoveryManagement getDiscoveryManager()
	{
		return m_discoveryMgr;
	}
	
	/**
	 * Get a new exporter as defined by the service configuration.
	 * 
	 * <p>Note: Ideally we would provide a cached exporter but the <tt>net.jini.jeri.BasicJeriExporter</tt>
	 * implementation uses the <tt>ExportedServerImpl</tt> internal implementation which cannot be re-used
	 * after it has been unexported.
	 * 
	 * <p>Also note: Generating a new exporter may be considered a mis-design but important consideration 
	 * must be given to the possible parameters to an exporter before we can make this API available to 
	 * the outside world.
	 * 
	 * @return a new exporter as defined by the service configuration. This will not be null.
	 * @throws ConfigurationException if there was a problem creating the exporter.
	 */
	public Exporter getNewExporter() 
		throws ConfigurationException
	{
		// With no parameters, keep-alive is on. With parameters, it is on unless the NO_KEEP_ALIVE
		// bit is set, so flags of 0 keep it on.
		boolean bKeepAlive = (null == m_params) ? true : (0 == (m_params.getFlags() & ServiceConfigurationParameters.NO_KEEP_ALIVE));
		long exporterFactoryFlags = 0;
		// Bit 1 of the exporter factory flags requests keep-alive connections
		exporterFactoryFlags |= (bKeepAlive ? 1L : 0L);
		// A fresh exporter is built each call, so register after unregister gets an exporter that
		// has not been used before.
		return new ExporterFactory(m_config).makeExporter(exporterFactoryFlags);
	}
	
	/**
	 * Resolves the service ID in this order: the file named in the configuration, then a fresh
	 * random ID. Any failure only logs, so construction never fails here.
	 */
	private void configureServiceID()
	{
		ServiceID			serviceID = null;
		
		if (null != m_params)
		{
			// Note: this is weird if someone explicitly passes ServiceConfigurationParameters to
			// the constructor and sets the component name to be something weird (not related to
			// the service name). Dunno if we should
			// preserve specifying the configuration component but use the service name for looking
			// up the serviceID? [*** look into this when we look into getNewExporter() above if we
			// package this class and make it available to 3rd parties].
			String				configComponent = m_params.getConfigurationComponent();
			
			// The service name is used as the component only when the parameters name none. With
			// null parameters this whole block is skipped, and the ID is always random.
			if (null == configComponent && m_serviceName != null)
			{
				configComponent = m_serviceName;
	}

			if (null != configComponent)
			{
				// Let's find out if there's a default serviceID in the configuration
				try
				{
					// The service ID file entry is prefixed with the host's name to avoid issues
					// on systems which are cloned, including their metadata.
					String configComponentName = JiniConfigUtility.getNonCanonicalHostName() + "." + configComponent;
					// Service names are affected by -D property values, but that causes havoc
					// in systems with hyphens in their hostnames. So replace any "-"s in the config component
               // file name with "_".
					configComponentName = configComponentName.replaceAll("-", "_");
					// The lookup is under "<host>.<component>" with hyphens turned into
					// underscores. For host "web-01" and component "svc" it reads "web_01.svc". A
					// missing entry yields null and a random, unsaved ID.
					File serviceIDFile = (File)m_config.getEntry(
						configComponentName,
						ENTRY_SERVICE_ID,
						File.class,
						null);
					if (null != serviceIDFile)
					{
                  serviceID = readServiceID(serviceIDFile);
						// A null result covers a missing file, an unreadable file, and an ID from
						// another host. In each case a new ID is written back so later starts
						// reuse it.
						if (null == serviceID)
						{
							// Create a new service ID since the file does not exist yet
							serviceID = createServiceID();
                     writeServiceID(serviceIDFile, serviceID);
						}
					}
				}
				catch(Exception e)
				{
					// It's too important to not come up. Just log it and carry on.
					logger().warning("Configuration error for serviceID. [" + e.toString() + "]");
				}
			}
		}
		
		if (null == serviceID)
		{
			// Create a new service ID since we couldn't get one from a file
			serviceID = createServiceID();
		}
		m_serviceID = serviceID;
	}
	
	/**
	 * Returns null when the file is absent, unreadable, or written on another host. It never
	 * throws.
	 */
	private ServiceID readServiceID(File serviceIDFile)
	{
		ServiceID serviceID = null;

		try
		{
			if (serviceIDFile.exists())
			{
				FileInputStream			fis = new FileInputStream (serviceIDFile);
				try
				{
					ObjectInputStream	ois = new ObjectInputStream(fis);
					
					try
					{
						// The file holds the ServiceID object, then the lower-cased host name as a
						// second object. Old files have only the first object.
						serviceID = (ServiceID)ois.readObject();
						try
						{
                     String storedHostName = (String) ois.readObject();
                     String hostName = JiniConfigUtility.getNonCanonicalHostName().toLowerCase();
                     // The stored name is compared with the lower-cased local name. A file copied
                     // with cloned metadata therefore forces a new ID rather than two hosts
                     // sharing one.
                     if (!hostName.equals(storedHostName))
                     {
                        logger().warning(
                           "ServiceID was copied from another host ("
                              + storedHostName
                              + " vs. "
                              + hostName + ") so we are regenerating it.");
                        serviceID = null;
                     }
						}
						catch (Exception e)
						{
							// No host name stored yet; rewrite the file with it
                     writeServiceID(serviceIDFile, serviceID);
						}
					}
					finally
					{
						// Closing the object stream also closes fis; the outer close then acts on
						// an already closed stream.
						ois.close();
					}
				}
				finally
				{
					fis.close();
				}
			}
		}
		catch (Exception e)
		{
			logger().log(Level.WARNING, "Could not read ServiceID from '" + serviceIDFile.getAbsolutePath() + "'. [" + e + "]", e);
         // No point forcing the service to come up (on AS, anyway)
		}
		return serviceID;
	}
	
	/**
	 * Writes the ID first, then the host name. If the host name cannot be found, the file still
	 * holds a valid ID in the old one-object format. Write failures are logged, not thrown.
	 */
	private void writeServiceID(File serviceIDFile, ServiceID serviceID) 
		throws IOException
	{
		try
		{
			FileOutputStream			fos = new FileOutputStream (serviceIDFile);
			try
			{
				ObjectOutputStream	oos = new ObjectOutputStream(fos);
				try
				{
					oos.writeObject(serviceID);
               try
               {
                  String hostName = JiniConfigUtility.getNonCanonicalHostName().toLowerCase();
                  // The name is stored lower-cased to match the comparison in readServiceID.
                  oos.writeObject(hostName);
               }
               catch (Exception e)
               {
                  logger().log(
							Level.INFO,
							"Failed to add hostname to the serviceID file " + serviceIDFile,
   							e);
               }
				}
				finally
				{
					oos.close();
				}
			}
			finally
			{
				fos.close();
			}
		}
		catch (Exception e)
		{
			logger().log(Level.WARNING, "Could not write ServiceID to '" + serviceIDFile.getAbsolutePath() + "'. [" + e + "]", e);
         // No point forcing the service to come up (on AS, anyway)
		}
	}
	
	private Logger logger()
	{
		return Logger.getLogger(
			ServiceConfiguration.class.getPackage().getName());
	}
	
	/**
	 * The ID is a random UUID split into its two 64-bit halves.
	 */
	private static ServiceID createServiceID()
	{
		Uuid uuid = UuidFactory.generate();
		return new ServiceID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}
	
	/**
	 * Attribute order: the Name first, then parameter entries, configured entries, product
	 * entries, Location, workgroup names, then RedundantProcessEntry and HostName. The last two
	 * are added only if none is already present.
	 */
	private void configureAttributes() throws ConfigurationException
	{
		List<Entry>		listAttrs = new ArrayList<Entry>();
		Entry[]			paramAttribs = (null == m_params) ? null : m_params.getAttributes();
		boolean			bProductTypeProvidedInParameters = false;
		
		if (null != paramAttribs)
		{
			Collection<Entry>	listParamAttribs = Arrays.asList(paramAttribs);
			listAttrs.addAll(listParamAttribs);
			// This is recorded before the config attributes are added, so only a ProductType given
			// in the parameters suppresses the configured one.
			bProductTypeProvidedInParameters = CollectionsHelper.containsInstanceOf(
				listParamAttribs, 
				ProductType.class);
		}		
		
		String configComponent = (null == m_params) ? null : m_params.getConfigurationComponent();
		if (null != configComponent)
		{
			// Let's see if we have some attributes in the configuration
			Entry[]	configSvcAttribs = (Entry[])m_config.getEntry(
				configComponent, 
				ENTRY_ATTR_SETS,
				Entry[].class, 
				null);
			if (null != configSvcAttribs)
			{
				listAttrs.addAll(Arrays.asList(configSvcAttribs));
			}
		}
		
		// *** NB: This product type stuff for the ProductNamePropertyProvider is all nothing
		// more than a rather fragile hack designed only to maintain compatibility with
		// existing applications. It's based on the supposition that if the app specifies
		// it in the parameters then they want that product type, otherwise we resort
		// to the product type specified in the service configuration.
		
		// The product entries from the config are always added, but if the parameters
		// already provide a product type, the config's product type is left out.
		Entry[] configProductAttribs = getProductEntries(m_config);
		if (null != configProductAttribs)
		{
			Collection<Entry>	collCfgProductAttribs = Arrays.asList(configProductAttribs);
			if (bProductTypeProvidedInParameters)
			{
				// Make sure we don't add in two ProductType attribute entries.
				collCfgProductAttribs = CollectionsHelper.stripInstancesOf(
					collCfgProductAttribs, 
					ProductType.class);
			} 
			listAttrs.addAll(collCfgProductAttribs);
		}
		
		try
		{
			Location	loc = LocationSetting.getLocation();
			if (null != loc)
			{
				listAttrs.add(loc);			
			}
		}
		catch (PreferencesException e)
		{
			// Don't fret, they can configure their own Jini location entry
			// and if it's not available through
			// the Jini service configuration then it's no worse than without it.
			// Log it so you know without
			// parading it as a bonafide warning.
			logger().log(Level.FINE, "Could not obtain machine location.", e);
		}
		// Add a Name to the entries.
		listAttrs.add(0, getAvidName(paramAttribs));
		
		// Add WorkgroupName() entries according to the AS setup.
		for (WorkgroupName wkgrpName : getWorkgroupNames()) 
		{
			listAttrs.add(wkgrpName);
		}

      // Checked after all other sources are merged, so a RedundantProcessEntry from the parameters
      // or the configuration takes precedence over the setup default.
      if (!CollectionsHelper.containsInstanceOf(
         listAttrs,
         RedundantProcessEntry.class))
      {
			RedundantProcessEntry entry = WorkgroupProcessSetup.getInstance().getRedundantProcessEntry();
			if (null != entry)
			{
				listAttrs.add(entry);
			}
		}

        // Similar to RedundantProcessEntry, add HostName of the current machine.
		if (!CollectionsHelper.containsInstanceOf(listAttrs,HostName.class))
		{
		    try
			{
		    	// If the local host cannot be resolved, the service registers without a HostName;
		    	// this is logged only.
		    	listAttrs.add(HostName.getLocalHostName());
		    }
			catch (UnknownHostException e)
		    {
		    	logger().log(Level.WARNING, "Could not determine local host name", e);
		    }
		}
		
		// The array is sized exactly to the list.
		m_attrSets = listAttrs.toArray(new Entry[listAttrs.size()]);
	}
   
	/**
	 * Get an array of {@link WorkgroupName} entries corresponding to the "groups" 
	 * in the AS setup that the service will identify with.
	 * 
	 * @return the workgroup name entries.
	 */
	private WorkgroupName[] getWorkgroupNames() 
  	{
  		// Adds one entry per group in the remoting setup, in setup order; getServiceGroups reads
  		// them back from the attributes.
  		Vector<WorkgroupName> wkgrpEntries = new Vector<WorkgroupName>();
  		for (String group : WorkgroupProcessSetup.getInstance().getRemotingSetup().getGroups())
  		{
  			wkgrpEntries.add(new WorkgroupName(group));
  		}
  		return wkgrpEntries.toArray(new WorkgroupName[0]);
   	}
	
	/**
	 * Get a {@link Name} entry. If the parameter entries contain a {@link Name}, use its name 
     * as the "seed" to create the entry. If not, a null seed is passed to the {@link NameEntryFactory}.
	 * 
	 * @param paramAttribs the attributes in the {@link ServiceConfigurationParameters}.
	 * @return the proper {@link Entry}. 
	 */
	private Name getAvidName(Entry[] paramAttribs)
		{
		// A null seed is passed when there are no parameter attributes or none is a Name. If there
		// are several Names, only the first one's name is used.
		String		strNameSeed = null;
		
		if (paramAttribs != null)
		{
			Collection<Entry>	listParamAttribs = Arrays.asList(paramAttribs);
		
			Collection<Entry> nameEntries = CollectionsHelper.findInstancesOf(listParamAttribs, Name.class);
			if (!nameEntries.isEmpty())
			{
				// Use the name in the parameter set as the "seed".
				strNameSeed = ((Name)(nameEntries.iterator().next())).name;
			}
		}
		return NameEntryFactory.getName(strNameSeed);
	}
	
	private void configureDiscovery() throws ConfigurationException
	{
		m_discoveryMgr = getDiscoveryManager(m_config);
	}
	
	static DiscoveryManagement getDiscoveryManager(Configuration cfg) 
		throws ConfigurationException
	{
      // The manager is cached in a static field, so every instance after the first shares it and
      // ignores its own cfg. setDiscoveryManager takes effect only for instances built after the
      // call.
      if (m_discManager == null)
      {
		m_discManager =
			(DiscoveryManagement)cfg.getEntry(
				COMMON_COMPONENT, 
				ENTRY_DISCOVERY_MGR,
				DiscoveryManagement.class);
      }
		return m_discManager;
	}
   
   private static DiscoveryManagement m_discManager = null;
   
   /**
    * To override using the config, the users can call this method. 
    */
   public static void setDiscoveryManager(DiscoveryManagement discMgr)
   {
      m_discManager = discMgr;
   }

	static Entry[] getProductEntries(Configuration cfg) 
		throws ConfigurationException
	{
		// Defaults to an empty array, so a missing entry never yields null here.
		return (Entry[])cfg.getEntry(
			COMMON_COMPONENT, 
			ENTRY_PRODUCT_ENTRIES,
			Entry[].class,
			new Entry[0]);
	}
}
