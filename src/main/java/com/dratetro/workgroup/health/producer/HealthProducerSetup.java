/*
 * Acts as the single process-wide holder that records health producer settings, then creates,
 * registers and manages the matching HealthProducer objects. Producers are addressed by index:
 * m_productTypeEntries, m_customStatusProviders and m_healthProducers are all looked up by that
 * position, and index 0 is the default producer with a null product type. Before install, the add
 * and remove calls only record product types and status providers in these lists. install then
 * builds each producer from its recorded entry and providers, registers it, and keeps producer 0's
 * process status provider; after that, changes go to both the live producer and the recorded list.
 * Every method that touches the lists takes m_synch, and remove stops and unregisters producers
 * only after releasing it.
 */
package com.dratetro.workgroup.health.producer;

import com.dratetro.workgroup.configuration.ConfigurationServiceSetup;
import com.dratetro.workgroup.health.common.IConfigurableHealthStatusProvider;
import com.dratetro.workgroup.health.common.IHealthStatusProvider;
import com.dratetro.workgroup.remoting.IServiceRegistrant;
import com.dratetro.workgroup.remoting.JiniConfigurationProvider;
import com.dratetro.workgroup.remoting.entry.SimpleProductType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

public class HealthProducerSetup
{
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares the same lists.
     */
    private static final HealthProducerSetup                 s_instance            = new HealthProducerSetup();
    /**
     * Set to true only at the end of a successful install and cleared by remove; the add and
     * remove methods use it to decide whether a live producer must be updated as well as the
     * recorded list.
     */
    private boolean                                          m_bInstalled;
    private final List<HealthProducer>                       m_healthProducers     = new ArrayList<HealthProducer>();                     // supports multiple health
                                                                                                                                             // services
    private final List<List<IHealthStatusProvider>>          m_customStatusProviders = new ArrayList<List<IHealthStatusProvider>>();
    /**
     * Holds one product type per producer slot, handed to the HealthProducer constructor in
     * install; slot 0 holds null for the default producer.
     */
    private final List<SimpleProductType>                    m_productTypeEntries  = new ArrayList<SimpleProductType>();
    /**
     * Sets how many slots install builds; it starts at 1 and moves with addHealthProducer and
     * removeHealthProducer.
     */
    private int                                              m_numHealthProducers;
    /**
     * A private lock object rather than this, so outside code that locks on the instance cannot
     * block these methods.
     */
    private final Object                                     m_synch               = new Object();
    private static final Logger                              s_logger              = Logger.getLogger(HealthProducerSetup.class.getPackage().getName());
    /**
     * Stays null until install has built producer 0; addDefaultProcessConfigurationFactory does
     * nothing while it is null.
     */
    private IConfigurableHealthStatusProvider                m_defaultProcessHealthStatusProvider;

    private HealthProducerSetup()
    {
        // Seeds slot 0 with a null product type and an empty provider list, so index 0 is valid in
        // every list method before anything else is added.
        synchronized (m_synch)
        {
            m_productTypeEntries.add(null);
            List<IHealthStatusProvider> csProviders = new ArrayList<IHealthStatusProvider>();
            m_customStatusProviders.add(csProviders);
            m_numHealthProducers = 1;
            m_bInstalled = false;
        }
    }

    public static HealthProducerSetup getInstance()
    {
        return s_instance;
    }

    /**
     * 
     * @throws ConfigurationException
     * @throws IServiceRegistrant.RegistrationException
     */
    public void install() throws ConfigurationException, IServiceRegistrant.RegistrationException
    {
        synchronized (m_synch)
        {
            // A second install is rejected, even after a failed first attempt, because that
            // attempt may already have added producers to m_healthProducers.
            if (m_bInstalled)
            {
                throw new ConfigurationException("Install() called more than once!");
            }
            try
            {
                // The returned configuration is not used; the call only checks that the Jini
                // configuration can be loaded, and its failure is wrapped with a clearer message.
                JiniConfigurationProvider.getConfiguration();
            }
            catch (ConfigurationException e)
            {
                throw new ConfigurationException("RemotingSetup hasn't been setup properly! Details : " + e.toString(), e);
            }
            // Example: after one addHealthProducer before install, the count is 2, the entries are
            // [null, spt] and the provider lists are [[], []], so this loop builds, fills and
            // registers two producers in index order.
            for (int i = 0; i < m_numHealthProducers; i++)
            {
                SimpleProductType pdtType = m_productTypeEntries.get(i);
                HealthProducer hp = new HealthProducer(pdtType);
                List<IHealthStatusProvider> csProviders = m_customStatusProviders.get(i);
                for (IHealthStatusProvider provider : csProviders)
                {
                    hp.addStatusProvider(provider); // adds additional custom status providers
                }
                // The producer goes into the list before register, so the index of each producer
                // in m_healthProducers matches the index of its recorded provider list.
                m_healthProducers.add(hp);
                hp.register();
                // Registration is checked through isRunning; if it is false, install throws and
                // m_bInstalled stays false.
                if (hp.isRunning() == false)
                {
                    throw new IServiceRegistrant.RegistrationException("HealthProducer not setup properly!");
                }
                if (i == 0)
                {
                    // Only producer 0's process status provider is kept, for later use by
                    // addDefaultProcessConfigurationFactory.
                    m_defaultProcessHealthStatusProvider = hp.getProcessHealthStatusProvider();
                }
            }
            m_bInstalled = true;
        }
    }

    public void remove()
    {
        // Producers are copied and the list cleared while holding the lock, but stop and
        // unregister run after it is released, so other setup calls are not blocked while each
        // producer shuts down.
        List<HealthProducer> producers = new ArrayList<HealthProducer>();
        synchronized (m_synch)
        {
            if (m_bInstalled)
            {
                // The count logged here is m_numHealthProducers, which is not reset, so the
                // recorded settings still describe every slot after removal.
                s_logger.info("Attempting to unregister " + m_numHealthProducers + " health producers.");
                producers.addAll(m_healthProducers);
                m_healthProducers.clear();
                m_bInstalled = false;
            }
        }
        for (HealthProducer hp : producers)
        {
            s_logger.info("  Unregistering " + hp.toString());
            // Each producer is stopped before it is unregistered.
            hp.stop();
            hp.unregister();
        }
    }

    /**
     * Allows any number of custom status providers to be defined.
     * 
     * @param statusProvider
     */
    public HealthProducerSetup addStatusProvider(IHealthStatusProvider statusProvider)
    {
        synchronized (m_synch)
        {
            // Targets only the default producer at index 0; once installed, the provider is added
            // to the live producer and is also recorded, so the recorded list matches the live
            // state.
            if (m_bInstalled)
            {
                HealthProducer hp = m_healthProducers.get(0);
                hp.addStatusProvider(statusProvider);
            }
            List<IHealthStatusProvider> csProviders = m_customStatusProviders.get(0);
            csProviders.add(statusProvider);
        }
        return this;
    }

    /**
     * Adds a batch of status providers
     * 
     * @param statusProviders
     */
    public void addStatusProviders(Collection statusProviders)
    {
        synchronized (m_synch)
        {
            // Collects providers whose configuration factory could not be added, so they are left
            // out of the recorded list.
            List failed = new ArrayList();
            s_logger.info("Adding " + statusProviders.size() + " new status providers to the default health producer.");
            if (m_bInstalled)
            {
                HealthProducer hp = m_healthProducers.get(0);
                Iterator iter = statusProviders.iterator();
                while (iter.hasNext())
                {
                    Object obj = iter.next();
                    // Elements that are not IHealthStatusProvider are skipped without a message.
                    if (obj instanceof IHealthStatusProvider)
                    {
                        IHealthStatusProvider sp = (IHealthStatusProvider) obj;
                        try
                        {
                            // A configurable provider must have its configuration factory accepted
                            // by ConfigurationServiceSetup before it is attached; an
                            // InstallException skips the attach through continue.
                            if (obj instanceof IConfigurableHealthStatusProvider)
                            {
                                IConfigurableHealthStatusProvider csp = (IConfigurableHealthStatusProvider) sp;
                                s_logger.info("Adding configuration factory for status provider");
                                ConfigurationServiceSetup.getInstance().addConfigurationFactory(csp.getConfigurationFactory(), csp);
                            }
                        }
                        catch (ConfigurationServiceSetup.InstallException e)
                        {
                            s_logger.warning("Failed to add Configuration Factory.  " + e.toString());
                            failed.add(obj);
                            continue;
                        }
                        hp.addStatusProvider(sp);
                    }
                }
                s_logger.info("Successfully added all status providers.");
                List<IHealthStatusProvider> customProviders = m_customStatusProviders.get(0);
                // Copies the whole input and then removes the failed providers. Example: for
                // inputs [a, b, c] where b's factory fails, a and c are attached to the live
                // producer and [a, c] is appended to slot 0.
                List<IHealthStatusProvider> spCopy = new ArrayList<IHealthStatusProvider>(statusProviders);
                spCopy.removeAll(failed);
                s_logger.fine("Adding collection of status providers to custom status providers list");
                customProviders.addAll(spCopy);
            }
            else
            {
                // Before install the whole collection is recorded as given, with no type check and
                // no factory registration; install later attaches each element to producer 0.
                List<IHealthStatusProvider> customProviders = m_customStatusProviders.get(0);
                customProviders.addAll(statusProviders);
            }
        }
    }

    /**
     * Removes a previously registered status provider
     * 
     * @param statusProvider
     */
    public HealthProducerSetup removeStatusProvider(IHealthStatusProvider statusProvider)
    {
        synchronized (m_synch)
        {
            if (m_bInstalled)
            {
                HealthProducer hp = m_healthProducers.get(0);
                hp.removeStatusProvider(statusProvider);
            }
            List<IHealthStatusProvider> csProviders = m_customStatusProviders.get(0);
            csProviders.remove(statusProvider);
        }
        return this;
    }

    /**
     * Adds additional <Health And Status Service> capabilities to this process. Allows for health status features to be hierarchical rather than flat if required. In most cases you will only
     * need one health producer per application.
     * 
     * @param name The name to be assigned to this application
     * @param shortDescription The productDescription to be assigned to this application
     * @return the new health producer, or null if not installed yet or creation failed
     */
    public IHealthProducer addHealthProducer(String name, String shortDescription)
    {
        synchronized (m_synch)
        {
            HealthProducer hp = null;
            // Both values are needed to build the SimpleProductType; a null value throws before
            // any list is changed.
            if ((name == null) || (shortDescription == null))
            {
                throw new IllegalArgumentException("Illegal values for name and description - cannot create a valid SimpleProductType entry");
            }
            SimpleProductType spt = new SimpleProductType(Locale.ENGLISH, name, shortDescription);
            // The entry is recorded in both branches, so a later install can build this producer
            // from its slot.
            m_productTypeEntries.add(spt);
            if (m_bInstalled)
            {
                // Once installed the producer is created and registered at once, and the count
                // rises only after register returns; either exception is logged, and the method
                // then returns the producer if it was created or null if the constructor failed.
                try
                {
                    hp = new HealthProducer(spt);
                    List<IHealthStatusProvider> csProviders = new ArrayList<IHealthStatusProvider>();
                    m_customStatusProviders.add(csProviders);
                    m_healthProducers.add(hp);
                    hp.register();
                    m_numHealthProducers++;
                }
                catch (ConfigurationException e)
                {
                    s_logger.warning("Unable to create an additional HealthProducer for the same process! Details : " + e.toString());
                }
                catch (IServiceRegistrant.RegistrationException e)
                {
                    s_logger.warning("Unable to register additional HealthProducer capabilities for the same process! Details : " + e.toString());
                }
            }
            else
            {
                // Before install only an empty provider slot is added and null is returned;
                // install creates the producer for this slot later.
                List<IHealthStatusProvider> csProviders = new ArrayList<IHealthStatusProvider>();
                m_customStatusProviders.add(csProviders);
                m_numHealthProducers++;
            }
            return hp;
        }
    }

    /**
     * Removes an additional health producer. The default health producer (index 0) cannot be removed.
     * 
     * @param index
     */
    public HealthProducerSetup removeHealthProducer(int index)
    {
        synchronized (m_synch)
        {
            // Index 0 is rejected so the default producer can never be removed; the upper limit is
            // the number of live producers, not the number of recorded slots.
            if ((index > 0) && (index < m_healthProducers.size()))
            {
                if (m_bInstalled)
                {
                    // The producer and its provider list are removed at the same index before
                    // unregister runs, so later indexes shift down by one.
                    HealthProducer hp = m_healthProducers.remove(index);
                    m_customStatusProviders.remove(index);
                    hp.unregister();
                    m_numHealthProducers--;
                }
                else
                {
                    m_customStatusProviders.remove(index);
                    m_numHealthProducers--;
                }
            }
            else
            {
                s_logger.info("Invalid value for index " + index);
                s_logger.info("This method should only be used to remove additional health producers!");
            }
            return this;
        }
    }

    public HealthProducerSetup removeHealthProducer(IHealthProducer ihp)
    {
        synchronized (m_synch)
        {
            // indexOf compares with equals and gives -1 when the producer is not found; -1 and the
            // default producer's index 0 both fall into the logging branch.
            int index = m_healthProducers.indexOf(ihp);
            if ((index > 0) && (index < m_healthProducers.size()))
            {
                if (m_bInstalled)
                {
                    m_healthProducers.remove(index);
                    m_customStatusProviders.remove(index);
                    // Unregister is called only on the concrete HealthProducer type, the type this
                    // class creates.
                    if (ihp instanceof HealthProducer)
                    {
                        ((HealthProducer) ihp).unregister();
                    }
                    m_numHealthProducers--;
                }
                else
                {
                    m_customStatusProviders.remove(index);
                    m_numHealthProducers--;
                }
            }
            else
            {
                s_logger.info("Invalid value for index " + index);
                s_logger.info("This method should only be used to remove additional health producers!");
            }
        }
        return this;
    }
    public HealthProducerSetup addStatusProvider(IHealthStatusProvider statusProvider, int index)
    {
        synchronized (m_synch)
        {
            // The index is checked against the recorded slots, so before install a provider can be
            // recorded for a producer that install will build later.
            if (index < m_customStatusProviders.size())
            {
                if (m_bInstalled)
                {
                    HealthProducer hp = m_healthProducers.get(index);
                    hp.addStatusProvider(statusProvider);
                }
                List<IHealthStatusProvider> csProviders = m_customStatusProviders.get(index);
                csProviders.add(statusProvider);
            }
            else
            {
                s_logger.info("Attempt to add custom status provider to a health producer that does not exist!" + " Index = " + index);
            }
        }
        return this;
    }


    public HealthProducerSetup addStatusProvider(IHealthStatusProvider statusProvider, IHealthProducer ihp)
    {
        synchronized (m_synch)
        {
            int index = m_healthProducers.indexOf(ihp);
            // Unlike removeHealthProducer, index 0 is accepted here, so the default producer can
            // be targeted through its reference.
            if ((index >= 0) && (index < m_healthProducers.size()))
            {
                // The live producer is updated only after install, and only when the reference is
                // the concrete HealthProducer type; the recorded slot is updated either way.
                if (m_bInstalled && (ihp instanceof HealthProducer))
                {
                    HealthProducer hp = (HealthProducer) ihp;
                    hp.addStatusProvider(statusProvider);
                }
                List<IHealthStatusProvider> csProviders = m_customStatusProviders.get(index);
                csProviders.add(statusProvider);
            }
            else
            {
                s_logger.info("Attempt to add custom status provider to a health producer that does not exist!" + " Index = " + index);
            }
        }
        return this;
    }

    public HealthProducerSetup removeStatusProvider(IHealthStatusProvider statusProvider, int index)
    {
        synchronized (m_synch)
        {
            // Mirrors the indexed add: the provider is removed from the live producer after
            // install and from the recorded slot in all cases; List.remove drops only the first
            // equal entry.
            if (index < m_customStatusProviders.size())
            {
                if (m_bInstalled)
                {
                    HealthProducer hp = m_healthProducers.get(index);
                    hp.removeStatusProvider(statusProvider);
                }
                List<IHealthStatusProvider> csProviders = m_customStatusProviders.get(index);
                csProviders.remove(statusProvider);
            }
            else
            {
                s_logger.info("Attempt to remove a custom status provider from a health producer that does not exist!" + " Index = " + index);
            }
        }
        return this;
    }

    public HealthProducerSetup removeStatusProvider(IHealthStatusProvider statusProvider, IHealthProducer ihp)
    {
        synchronized (m_synch)
        {
            int index = m_healthProducers.indexOf(ihp);
            // Looks up the slot by the producer reference; an unknown producer gives -1 and only
            // logs, so nothing is removed.
            if ((index >= 0) && (index < m_healthProducers.size()))
            {
                if (m_bInstalled && (ihp instanceof HealthProducer))
                {
                    HealthProducer hp = (HealthProducer) ihp;
                    hp.removeStatusProvider(statusProvider);
                }
                List<IHealthStatusProvider> csProviders = m_customStatusProviders.get(index);
                csProviders.remove(statusProvider);
            }
            else
            {
                s_logger.info("Attempt to remove a custom status provider from a health producer that does not exist!" + " Index = " + index);
            }
        }
        return this;
    }

    /**
     * Add the configuration factory for the defaultProcessStatus Provider to the configuration setup
     */
    public void addDefaultProcessConfigurationFactory()
    {
        // Returns quietly before install, because the default provider is captured only by
        // install.
        if (m_defaultProcessHealthStatusProvider == null)
        {
            return;
        }
        ConfigurationServiceSetup cfgServiceSetup = ConfigurationServiceSetup.getInstance();
        IConfigurableHealthStatusProvider provider = m_defaultProcessHealthStatusProvider;

        try
        {
            // Any failure to add the factory is ignored, so this call never throws.
            cfgServiceSetup.addConfigurationFactory(provider.getConfigurationFactory(), provider);
        }
        catch (Exception e)
        {
            // It should be okay to fail to add this
        }
    }

    /**
     * Debug method to return the size of the custom status provider list. Note that only custom status providers are returned. The default status provider for this service is not included
     * 
     * @return the number of custom status providers defined for this health service
     */
    int debugGetNumCustomStatusProviders()
    {
        synchronized (m_synch)
        {
            // Counts only the recorded providers of slot 0, so providers of additional producers
            // are not included.
            return m_customStatusProviders.get(0).size();
        }
    }

    public static boolean checkIfHealthProviderEnabled(String healthProviderName)
    {
        // A provider with no system property set counts as enabled.
        return checkIfHealthProviderEnabled(healthProviderName, true);
    }

    /**
     * @param healthProviderName
     * @param defaultEnableState
     * @return the system property's boolean value if set, otherwise defaultEnableState
     */
    public static boolean checkIfHealthProviderEnabled(String healthProviderName, boolean defaultEnableState)
    {
        // The provider name is used directly as the system property key.
        String propertyValue = System.getProperty(healthProviderName);
        if (propertyValue != null)
        {
            try
            {
                // Boolean.valueOf returns true only for "true" in any letter case, so "TRUE" gives
                // true while "yes" or "1" gives false rather than the default.
                return Boolean.valueOf(propertyValue);
            }
            catch (Exception e)
            {
                s_logger.warning("Malformed System Property found.  Property[" + healthProviderName + "] Value[" + propertyValue + "].  Expected true/false");
                return defaultEnableState;
            }
        }
        return defaultEnableState;
    }
}
