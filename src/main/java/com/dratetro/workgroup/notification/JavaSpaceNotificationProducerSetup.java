/*
 * Collects settings for the JavaSpace notification producer and copies them once into the
 * process-wide Jini configuration, under the component and entry names the producer reads. Callers
 * take the singleton, chain setters that reject null or negative values, then call install exactly
 * once; install needs remoting's JiniConfiguration in place and must run before any producer is
 * constructed. Defaults are a name built from the canonical host name plus ".JavaSpace", an 8000
 * ms entry lease, a 10000 ms connect timeout and a 60000 ms subscription lease.
 */
package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.remoting.JiniConfiguration;
import com.dratetro.workgroup.remoting.JiniConfigurationProvider;

import java.net.InetAddress;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;

public class JavaSpaceNotificationProducerSetup
{
    /**
     * Equals the producer's fully qualified class name, and the producer looks its entries up
     * under this component.
     */
    public static final String CONFIGCOMPONENT = "com.dratetro.workgroup.notification.JavaSpaceNotificationProducer";
 
    // config entry name of the JavaSpace name
    public static final String CONFIGENTRY_JAVASPACENAME = "javaSpaceName";
    /**
     * Config entry for the lease on each notification entry written to the space.
     */
    public static final String CONFIGENTRY_ENTRYLEASEMILLISECONDS = "leaseMilliseconds";
    // config entry of the connect timeout, milliseconds.  Used
    // only while initially looking up the JavaSpace
    public static final String CONFIGENTRY_CONNECTMILLISECONDS = "connectMilliseconds";
    /**
     * Config entry for the lease length the producer's landlord grants on subscriptions.
     */
    public static final String CONFIGENTRY_SUBSCRIPTIONLEASEMILLISECONDS =
        "subscriptionLeaseMilliseconds";
 
    private static final String m_JAVASPACENAMESUFFIX =".JavaSpace";

    private String m_javaSpaceName;
    private long m_leaseMilliseconds = 8000L;
    private int m_connectMilliseconds = 10000;
    private long m_subscriptionLeaseMilliseconds = 60000L;

    /**
     * The shared instance whose fields install copies; the constructor is package-private, so
     * other instances can still be made within the package.
     */
    private static final JavaSpaceNotificationProducerSetup s_instance =
        new JavaSpaceNotificationProducerSetup();
    /**
     * Guards against a second install.
     */
    private boolean m_isInstalled = false;
    private final Object	m_synch = new Object();

    JavaSpaceNotificationProducerSetup()
    {
        // default to a JavaSpace name derived from the local host name.

        String defaultHostName;
        try
        {
            // A host named host1.lan gives "host1.lan.JavaSpace"; if the lookup throws, the name
            // becomes just ".JavaSpace".
            defaultHostName = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch(Exception e)
        {
            // no logging available here; fall back to an empty host name
            defaultHostName = "";
        }
        m_javaSpaceName = defaultHostName + m_JAVASPACENAMESUFFIX;
    }

    public static JavaSpaceNotificationProducerSetup getInstance()
    {
        return s_instance;
    }

    /**
     * Setters return this for chaining; calls after install change only the fields, not the
     * configuration already written.
     */
    public JavaSpaceNotificationProducerSetup setJavaSpaceName(String name)
    {
        synchronized(m_synch)
        {
            if (null == name)
            {
                throw new IllegalArgumentException(
                    "setJavaSpaceName: null name is invalid");
            }
            m_javaSpaceName = name;
            return this;
        }
    }
    public JavaSpaceNotificationProducerSetup setEntryLeaseMilliseconds(long milliseconds)
    {
        synchronized(m_synch)
        {
            if (milliseconds < 0)
            {
                throw new IllegalArgumentException(
                    "setEntryLeaseMilliseconds: negative input is invalid");
            }
            m_leaseMilliseconds = milliseconds;
            return this;
        }
    }
    // this is the connect timeout, in milliseconds
    public JavaSpaceNotificationProducerSetup setConnectMilliseconds(int milliseconds)
    {
        synchronized(m_synch)
        {
            // Zero is accepted; the producer passes this value to Object.wait, where 0 means no
            // timeout.
            if (milliseconds < 0)
            {
                throw new IllegalArgumentException(
                    "setConnectMilliseconds: negative input is invalid");
            }
            m_connectMilliseconds = milliseconds;
            return this;
        }
    }
    public JavaSpaceNotificationProducerSetup setSubscriptionLeaseMilliseconds(long milliseconds)
    {
        synchronized(m_synch)
        {
            if (milliseconds < 0)
            {
                throw new IllegalArgumentException(
                    "setSubscriptionLeaseMilliseconds: negative input is invalid");
            }
            m_subscriptionLeaseMilliseconds = milliseconds;
            return this;
        }
    }
    public void install()
        throws ConfigurationException
    {
        synchronized(m_synch)
        {
            // A second call throws, so values are pushed into the configuration only once.
            if (m_isInstalled)
            {
                throw new ConfigurationException(
                    "JavaSpaceNotificationProducerSetup.install should be"
                    + " called only once");
            }

            //
            // Put appropriate entries in configuration
            //  by grabbing the one-and-only remoting-installed
            //  Configuration
            //


            Configuration cfg;
            try
            {
                cfg = JiniConfigurationProvider.getConfiguration();
            }
            catch(ConfigurationException ce)
            {
                throw new ConfigurationException(
                    "JavaSpaceNotificationProducerSetup."
                    + "install: configuration error attempting"
                    + " to get configuration",
                    ce);
            }
            // put is available only on remoting's JiniConfiguration, so any other configuration
            // type stops installation here.
            if (!(cfg instanceof JiniConfiguration))
            {
                throw new IllegalStateException(
                    "JavaSpaceNotificationProducerSetup."
                    + "install: no JiniConfiguration."
                    + "  Has Remoting been installed?");
            }
            JiniConfiguration jiniCfg =
                (JiniConfiguration )cfg;

            // Wrapper types match the primitive classes the producer requests: Long for long
            // entries, Integer for int.
            jiniCfg.put(CONFIGCOMPONENT,
                        CONFIGENTRY_SUBSCRIPTIONLEASEMILLISECONDS,
                        new Long(m_subscriptionLeaseMilliseconds));

            jiniCfg.put(CONFIGCOMPONENT,
                        CONFIGENTRY_JAVASPACENAME,
                        m_javaSpaceName);

            jiniCfg.put(CONFIGCOMPONENT,
                        CONFIGENTRY_ENTRYLEASEMILLISECONDS,
                        new Long(m_leaseMilliseconds));

            jiniCfg.put(CONFIGCOMPONENT,
                        CONFIGENTRY_CONNECTMILLISECONDS,
                        new Integer(m_connectMilliseconds));

            // Set only after all four entries are stored; a failure earlier leaves install
            // callable again.
            m_isInstalled = true;
        }
    }

    public boolean isInstalled()
    {
        synchronized(m_synch)
        {
            return m_isInstalled;
        }
    }
}
