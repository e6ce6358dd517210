/*
 * Keeps a registry of configuration factories, each paired with the object it configures, and
 * offers it as a remote service whose lookup entries are a name and the local host name. Callers
 * add pairs with addAdminUIFactory; factories that carry an ID are also indexed so
 * getConfigurationFactory can find them. Remote clients read the factories, then send one back
 * marshalled: updateConfigurationObject unmarshals it, finds the stored pairs it matches by class
 * and ID, stores it, and can pass it to the configured object, apply the result and store that
 * too. One lazily created instance per class is reached through getInstance.
 */
package com.dratetro.workgroup.configuration;

import com.dratetro.workgroup.remoting.AbstractServiceImpl;
import com.dratetro.workgroup.remoting.IServiceRegistrant;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;
import com.dratetro.workgroup.remoting.entry.HostName;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Name;

public class ConfigurationService extends AbstractServiceImpl implements IConfigurationService
{
    /**
     * Set once by getInstance; ConfigurationServiceUI declares its own field of this name, so each
     * class keeps a separate singleton.
     */
    protected static ConfigurationService INSTANCE = null;

    protected static final Logger s_log = Logger.getLogger(ConfigurationService.class.getName());

    /**
     * All pairs in insertion order; adding the same factory twice gives two pairs, and every
     * matching pair is updated later.
     */
    private ArrayList<ConfigurationPair> m_configurationPairs = new ArrayList<ConfigurationPair>();
    /**
     * Holds only factories with an ID; a later factory with the same ID replaces the map entry,
     * while both pairs stay in the list.
     */
    private HashMap<String,ConfigurationPair> m_idToConfigurationPairMap = new HashMap<String,ConfigurationPair>();


    protected ConfigurationService(final String name)
            throws ConfigurationException, ConfigurationServiceException {
        // Construction fails with ConfigurationServiceException when the local host name cannot be
        // resolved, since getEntries runs before the superclass constructor.
        super(new ServiceConfigurationParameters(null,
                                                 getEntries(name),
                                                 1L));
    }

    /**
     * Builds the lookup attributes in a fixed order, a Name entry for the given name followed by
     * the local HostName entry.
     */
    private static Entry[] getEntries(String name) throws ConfigurationServiceException {
        final List<Entry> entries = new LinkedList<Entry>();

        entries.add(new Name(name));
        try {
        	entries.add(HostName.getLocalHostName());
        } catch (UnknownHostException e) {
            throw new ConfigurationServiceException("Unable to add Host Name to Entries.", e);
        }
        return entries.toArray(new Entry[entries.size()]);
    }

    static final String s_configurationServiceName = "ConfigurationService";

    public static ConfigurationService getInstance()
            throws ConfigurationException,
            IServiceRegistrant.RegistrationException, ConfigurationServiceException
    {
        // register runs only on the call that creates the instance, so later calls return it
        // without registering again.
        if( INSTANCE == null )
        {
            s_log.info("creating the singleton ConfigurationService");
            INSTANCE = new ConfigurationService( s_configurationServiceName );
            INSTANCE.register();
        }

        return INSTANCE;
    }

    /**
     * The pair is always appended; only a factory with an ID is also indexed, under the value of
     * getID at this moment.
     */
    public void addAdminUIFactory(IConfigurationFactory factory, IConfigured configured) throws ConfigurationServiceException
    {
        ConfigurationPair cp = new ConfigurationPair(factory, configured);
        m_configurationPairs.add(cp);

        if (factory instanceof IIdentifiableConfigurationFactory)
        {
            String id = ((IIdentifiableConfigurationFactory) factory).getID();
            m_idToConfigurationPairMap.put(id, cp);
        }
    }

    /**
     * Builds a new list from each pair's getMarshalledObjectFactory in insertion order; it is
     * empty when nothing has been added.
     */
    public List<Object> getAdminUIFactories()
    {
        ArrayList<Object> al = new ArrayList<Object>();

        Iterator<ConfigurationPair> it = m_configurationPairs.iterator();
        ConfigurationPair cp;

        while (it.hasNext() == true)
        {
            cp = it.next();
            al.add(cp.getMarshalledObjectFactory());
        }
        
        return al;
    }

    public void updateConfigurationObject(MarshalledObject marshalledObject)
            throws RemoteException, ConfigurationServiceException
    {
        updateConfigurationObject(marshalledObject, true);
    }

    /**
     * Every stored pair whose factory matches is updated, not only the first. With allowUpdate
     * false the pair just stores the incoming factory; with true the configured object turns it
     * into a new factory, whose configuration object is applied before that factory is stored.
     */
    public void updateConfigurationObject(MarshalledObject marshalledObject, boolean allowUpdate)
            throws RemoteException, ConfigurationServiceException
    {
        try 
        {
            IConfigurationFactory factory =
                unmarshallConfigurationFactory(IConfigurationFactory.class.getClassLoader(), marshalledObject);
    
            // An incoming factory without an ID updates every pair of the same class; one with an
            // ID must also match by ID.
            boolean bNeedToCheckID = false;
            if ((factory instanceof IIdentifiableConfigurationFactory) == true)
            {
                bNeedToCheckID = true;
            }

            Iterator<ConfigurationPair> it = m_configurationPairs.iterator();
            ConfigurationPair cp;

            while (it.hasNext() == true)
            {
                cp = it.next();
                // Class names are compared as strings, so a class loaded through the unmarshalling
                // loader still matches a stored factory's class of the same name from another
                // loader.
                if (factory.getClass().toString().equals(cp.getFactory().getClass().toString()) == true) 
                {
                    boolean bUpdateConfiguration = true;

                    // Identifiable factories of the same class must also match by ID
                    if (bNeedToCheckID == true) {
                        // Example: incoming ID "a" against a stored factory of the same class with
                        // ID "b", or with no ID at all, leaves that pair unchanged.
                        bUpdateConfiguration = false;
                        if ((cp.getFactory() instanceof IIdentifiableConfigurationFactory))
                        {
                            IIdentifiableConfigurationFactory iicf =
                            (IIdentifiableConfigurationFactory) cp.getFactory();
                            if (((IIdentifiableConfigurationFactory) factory).getID().equals(iicf.getID()) == true)
                            {
                                bUpdateConfiguration = true;
                            }
                        }
                    }
                    if (bUpdateConfiguration == true)
                    {
                        try
                        {
                            // Stored before the configured object is asked, so if apply fails the
                            // pair keeps the incoming factory rather than its old one.
                            cp.update(factory);

                            if ( allowUpdate == true )
                            {
                                IConfigurationFactory newFactory = cp.getConfigured().update(factory);
                                newFactory.getConfigurationObject().apply();
                                cp.update(newFactory);
                            }
                        } catch (ConfigurationServiceException e) {
                            // The exception ends the loop, so matching pairs after the failing one
                            // are not updated.
                            throw new ConfigurationServiceException("Failed to update factory in ConfigurationPair", e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Unmarshalling failures, I/O or class loading, reach the caller as
            // ConfigurationServiceException.
            throw new ConfigurationServiceException("Unable to updateConfigurationObject.", e);
        } catch (ClassNotFoundException e) {
            throw new ConfigurationServiceException("Unable to updateConfigurationObject.", e);
        }
    }

    /**
     * Returns the live stored factory for an ID, or null when no factory with that ID was added.
     */
    public IConfigurationFactory getConfigurationFactory(String id)
    {
        ConfigurationPair cp = m_idToConfigurationPairMap.get(id);

        IConfigurationFactory factory = null;

        if (cp != null)
        {
            factory = cp.getFactory();
        }

        return factory;
    }

    /**
     * Switches the thread's context class loader to parentLoader only while factory.get()
     * deserializes, then restores it.
     */
    public final IConfigurationFactory unmarshallConfigurationFactory(ClassLoader parentLoader, MarshalledObject factory)
        throws IOException, ClassNotFoundException
    {
      // Fails before the context class loader is touched.
      if (parentLoader == null) {
    	  throw new NullPointerException();
      }
      Thread currentThread = Thread.currentThread();
      ClassLoader original = currentThread.getContextClassLoader();
      Object uiFactory;
      try {
    	  currentThread.setContextClassLoader(parentLoader);
    	  uiFactory = factory.get();
      } finally {
    	  // Runs even when get() throws, so the thread never keeps parentLoader as its context
    	  // loader.
    	  currentThread.setContextClassLoader(original);
      }
      // Throws ClassCastException if the marshalled object is not an IConfigurationFactory.
      return (IConfigurationFactory) uiFactory;
    }

}
