package com.dratetro.workgroup.remoting;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.lookup.JoinManager;

/**
 * This is the class from which the implementation of a standard Jini service must
 * derive.
 * In addition to implementing the required remote interface,
 * the following elements are required:
 * <UL>
 * <LI>A method overriding the inherited getServiceIDPrefix() to return the prefix of the assigned
 * service ID (which can be a class name).</li>
 * <LI>A constructor overriding the default no-arg constructor and passing the service's
 * configuration arguments to the super class. These arguments, which are in turn passed into this 
 * class's constructor, are defined in the service's configuration.</li>
 * <LI>If the service supports transactions: call setOuterProxyFactory().</li>
 * </UL> 
 *
 * The container is responsible for calling the (inherited) register() and unregister() methods.
 */
public abstract class AbstractServiceImpl implements Remote, IServiceRegistrant
{
    //
    // Class Data
    //
    private static final Logger     s_logger            = Logger.getLogger(AbstractServiceImpl.class.getPackage().getName());
    /**
     * Mutable static shared by every service in the JVM; setIllegalPrefixes replaces it for all
     * later register() calls.
     */
    private static String[]         s_illegalPrefixes   = new String[] {"169.254.xxx.xxx", "127.0.0.1"};
    
    //
    // Instance Data
    //
    private final Object                m_mutex                 = new Object();
    private final transient ServiceRegistrantImpl   m_serviceRegistrantImpl;
    private ShutdownHook                m_shutdownHook          = null;
    private final String                m_leafClassName         = getClass().getName();
    /**
     * Identity keys: two listeners that are equal() but distinct objects are both kept, and adding
     * the same object twice keeps one entry.
     */
    private final Map                   m_registrationListeners = new IdentityHashMap();
    /**
     * When set, this system property overrides s_illegalPrefixes entirely, as a ';'-separated
     * list.
     */
    private static final String         PROPERTY_INVALIDADDRESSRANGE = "com.dratetro.workgroup.illegaladdresses";
    
    //
    // Inner Types
    //

    /**
     * Shutdown hook.
     */
    private class ShutdownHook extends Thread
    {
        ShutdownHook()
        {
            setName("Shutdown - " + getClass().getSimpleName());
        }
        
        public void run()
        {
            // Passing the hook marks the call as coming from shutdown, so the hook is not removed
            // from within itself.
            unregister(this);
        }
    }
    
    //
    // Constructor
    //
    public AbstractServiceImpl() throws ConfigurationException
    {
        this(null);
    }
    
    /**
     * Constructs an instance of this class with the default service ID prefix
     * (as returned by getServiceIDPrefix()).
     * @param configParams The service configuration parameters.
     * @throws ConfigurationException on error.
     */
    public AbstractServiceImpl(ServiceConfigurationParameters configParams) throws ConfigurationException
    {
        m_serviceRegistrantImpl = new ServiceRegistrantImpl(this, getServiceIDPrefix(), configParams);
    }
    
    /**
     * Constructs an instance of this class with the passed service ID prefix.
     * @param serviceIDPrefix The service ID prefix.
     * @param configParams The service configuration parameters.
     * @throws ConfigurationException on error.
     */
    public AbstractServiceImpl(String serviceIDPrefix, ServiceConfigurationParameters configParams) throws ConfigurationException
    {
        m_serviceRegistrantImpl = new ServiceRegistrantImpl(this, serviceIDPrefix, configParams);
    }

    /**
     * Gets the service ID prefix.
     * This may be overridden by derived classes (returning the prefix string);
     * by default the class name is returned.
     */
    public String getServiceIDPrefix() 
    {
        return getClass().getName();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable
    {
        try
        {
            // Unregistering here is a no-op when not registered, because unregister() checks
            // isRegistered() first.
            unregister();
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Sets the outer proxy factory.
     * @param proxyFactory An implementation of IOuterProxyFactory.
     */
    protected void setOuterProxyFactory(IOuterProxyFactory proxyFactory)
    {
        m_serviceRegistrantImpl.setOuterProxyFactory(proxyFactory);
    }
    
    /* (non-Javadoc)
     * @see com.dratetro.workgroup.remoting.IServiceRegistrant#getServiceConfiguration()
     */
    public final ServiceConfiguration getServiceConfiguration()
    {
        synchronized (m_mutex)
        {
            return m_serviceRegistrantImpl.getServiceConfiguration();
        }
    }
    
    /**
     * Gets the generated remote proxy for this service.
     * @return The remote proxy.
     */
    public final Remote getRemoteProxy()
    {
        synchronized (m_mutex)
        {
            return m_serviceRegistrantImpl.getRemoteProxy();
        }
    }

    /**
     * Gets the generated outer proxy for this service.
     * @return The outer proxy.
     */
    public final Object getOuterProxy()
    {
        synchronized (m_mutex)
        {
            return m_serviceRegistrantImpl.getOuterProxy();
        }
    }
    
    /**
     * Gets the join manager.
     * @return The join manager.
     */
    public final JoinManager getJoinManager()
    {
        synchronized (m_mutex)
        {
            return m_serviceRegistrantImpl.getJoinManager();
        }
    }
    
    /**
     * Adds a registration listener.
     * Listeners will be called after registration or unregistration.
     * @param listener The listener.
     */
    public final void addListener(IRegistrationListener listener)
    {
        if (null != listener)
        {
            synchronized (m_mutex)
            {
                m_registrationListeners.put(listener, listener);
            }
        }
    }
    
    /**
     * Removes a registration listener.
     * Listeners will be called after registration or unregistration.
     * @param listener The listener.
     */
    public final void removeListener(IRegistrationListener listener)
    {
        if (null != listener)
        {
            synchronized (m_mutex)
            {
                m_registrationListeners.remove(listener);
            }
        }
    }

    /**
     * Convenience method for determining if a given host address is valid or not, based on a supplied set of invalid prefixes.
     */
    public static boolean isValidServiceHostAddr(String addr, Collection invalidPrefixes)
    {
        boolean ret = true;

        // An empty collection means every address is valid; a null collection throws
        // NullPointerException.
        for (Iterator it = invalidPrefixes.iterator(); it.hasNext();)
        {
            // filter is short matching on prefix... 100.xxx.xxx.xxx will match IP
            // 100.1.1.1
            String invalidPrefix = (String) it.next();
            final String origPrefix = invalidPrefix;
            // convert prefix to be 'xxx' agnostic (bit hacky)
            int index = invalidPrefix.indexOf(".X");
            if (index == -1)
                index = invalidPrefix.indexOf(".x");
            if (index != -1)
            {
                invalidPrefix = invalidPrefix.substring(0, index + 1);
            }
            // if it begins with this prefix, then invalid
            if (0 == addr.indexOf(invalidPrefix))
            {
                s_logger.info("Invalid address detected (" + addr + ") - matched filter (" + origPrefix + ")");
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * (inherited) Registers proxies and attributes for this service.
     * @throws RegistrationException On registration error.
     */
    public void register() throws RegistrationException
    {
        // Check against illegal prefixes. The process exits if illegal addresses
        // are found.
        boolean hostAddrsAreGood = true;
        String illegalPrefixesSetting = System.getProperty(PROPERTY_INVALIDADDRESSRANGE);
        String[] illegalPrefixes = s_illegalPrefixes;
        if (illegalPrefixesSetting != null)
        {
            // An empty property gives a single empty prefix, which matches every address.
            illegalPrefixes = illegalPrefixesSetting.split(";");
        }
        if (illegalPrefixes != null)
        {
            // Check the illegal prefixes against all addresses associated 
            // with this host.
            List listBadPrefixes = Arrays.asList(illegalPrefixes);

            try
            {
                // Resolving the local host name can yield loopback addresses, which the default
                // list rejects.
                InetAddress[] assignedAddrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                int numAddrs = assignedAddrs.length;

                // on Mac OS X only the first address is checked
                if (System.getProperty("os.name").equals("Mac OS X"))
                {
                    // Mac OS X: only the first resolved address is checked.
                    numAddrs = numAddrs > 0 ? 1 : 0;
                }

                for (int i = 0; i < numAddrs; i++)
                {
                    String thisAssignedAddr = assignedAddrs[i].getHostAddress();

                    // The loop does not stop at the first bad address, so every bad one is logged
                    // before exiting.
                    if (!isValidServiceHostAddr(thisAssignedAddr, listBadPrefixes))
                    {
                        s_logger.log(Level.SEVERE, "Registration of Jini service " + m_leafClassName + " failed due to bad network address:" + thisAssignedAddr);
                        // Loop through all the addresses and report only bad ones.
                        hostAddrsAreGood = false;
                    }
                }
            }
            catch (UnknownHostException e)
            {
                s_logger.log(Level.SEVERE, "Registration of Jini service " + m_leafClassName + " failed due to network issues.", e);
                hostAddrsAreGood = false;
            }

            if (!hostAddrsAreGood)
            {
                // Exit on any bad host address.
                s_logger.log(Level.SEVERE, "exiting due to host address issue.");
                // Ends the whole JVM rather than throwing, so callers never see a
                // RegistrationException for bad addresses.
                System.exit(-1);
            }
        }

        // Address checks run outside the lock, so a blocking name lookup does not hold up the
        // getters.
        synchronized (m_mutex)
        {
            try
            {
                m_serviceRegistrantImpl.register();
            }
            catch (RegistrationException e)
            {
                s_logger.log(Level.SEVERE, "Registration of Jini service " + m_leafClassName + " failed.", e);
                throw e;
            }
            catch (Exception e)
            {
                s_logger.log(Level.SEVERE, "Registration of Jini service " + m_leafClassName + " failed due to unexpected exception.", e);
                // Wraps any other failure so callers only have to handle RegistrationException.
                throw new RegistrationException("Unexpected exception during service registration", e);
            }
            assert m_serviceRegistrantImpl.isRegistered() : "Not registered.";
            // Register shutdown hook so that unregister is called even if
            // system exits abruptly.
            try
            {
                // A second register() without an unregister() in between would add a second hook;
                // the assert catches this only with assertions enabled.
                assert null == m_shutdownHook : "Shutdown hook not null";
                ShutdownHook shutdownHook = new ShutdownHook();
                Runtime.getRuntime().addShutdownHook(shutdownHook);
                // The field is assigned only after addShutdownHook succeeds, so a failed add
                // leaves it null.
                m_shutdownHook = shutdownHook;
            }
            catch (IllegalStateException e)
            {
                // Already shutting down?
            }
            catch (SecurityException e)
            {
                s_logger.log(Level.WARNING, "Shutdown hook could not be added for "
                        + m_leafClassName + "; need RuntimePermission(\"shutdownHooks\")", e);
            }

            // After we are done - we can notify listeners with the event.
            for (Iterator it = new ArrayList(m_registrationListeners.values()).iterator(); it.hasNext();)
            {
                try
                {
                    IRegistrationListener listener = (IRegistrationListener) it.next();
                    // Listeners run while m_mutex is held; a listener that waits on another thread
                    // calling these methods can deadlock.
                    listener.registered(this);
                }
                catch (Exception e)
                {
                    s_logger.log(Level.WARNING, "Unexpected exception from registration listener.", e);
                }
            }
        }
    }

    /**
     * (inherited) Free resources making this service officially vanish from the Jini Federation.
     */
    public void unregister()
    {
        synchronized (m_mutex)
        {
            // Guard makes repeated unregister() calls, including from finalize(), notify listeners
            // only once.
            if (m_serviceRegistrantImpl.isRegistered())
            {
                unregister(null);

                for (Iterator it = new ArrayList(m_registrationListeners.values()).iterator(); it.hasNext();)
                {
                    try
                    {
                        IRegistrationListener listener = (IRegistrationListener) it.next();
                        listener.unregistered(this);
                    }
                    catch (Exception e)
                    {
                        s_logger.log(Level.WARNING, "Unexpected exception from unregistration listener.", e);
                    }
                }
            }
        }
    }

    private void unregister(ShutdownHook shutdownHook)
    {
        synchronized (m_mutex)
        {
            if (null != shutdownHook)
            {
                s_logger.info("Shutdown hook called on Jini service " + m_leafClassName + "'.");
            }

            // Runs even when called from the hook without checking isRegistered(); it is not
            // guarded here.
            m_serviceRegistrantImpl.unregister();

            // Hook removal is skipped on the shutdown path, because the runtime refuses to remove
            // hooks during shutdown.
            if (null == shutdownHook)
            {
                try
                {
                    // m_shutdownHook may be null here if adding it failed; the field is cleared in
                    // finally either way.
                    Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
                }
                catch (IllegalStateException e)
                {
                    // If we are shutting down, we can't remove a shutdown hook so throws IllegalStateException.
                    // We just let it pass through.
                }
                catch (SecurityException e)
                {
                    s_logger.log(Level.WARNING, "Shutdown hook could not be removed for "
                            + m_leafClassName + "; need RuntimePermission(\"shutdownHooks\")", e);
                }
                finally
                {
                    m_shutdownHook = null;
                }
            }
        }
    }
    
    /**
     * Gets the illegal address prefixes. Default values are 169.254.xxx.xxx and 127.0.0.1.
     * @return The illegal address prefixes.
     */
    public static String[] getIllegalPrefixes()
    {
        return s_illegalPrefixes;
    }
    
    /**
     * Sets the illegal address prefixes. Default values are 169.254.xxx.xxx and 127.0.0.1.
     * @param illegalPrefixes The new illegal address prefixes.
     */
    public static void setIllegalPrefixes(String[] illegalPrefixes)
    {
        // The array is stored as given, not copied, and affects all instances; null skips the
        // address check in register() unless the property is set.
        s_illegalPrefixes = illegalPrefixes;
    }

}
