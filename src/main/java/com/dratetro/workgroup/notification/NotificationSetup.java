/*
 * Central access point to the setup objects of each notification transport. It holds the singleton
 * setups of the consumer base, the JavaSpace producer, the UDP and TCP producers and consumers,
 * and the JMS consumer. A shared instance is created when the class loads, and the getters and
 * install all synchronize on one lock object. install runs each component's install in a fixed
 * order, then marks the whole setup installed.
 */
package com.dratetro.workgroup.notification;

import net.jini.config.ConfigurationException;

/**
 * This class installs the configuration entries of the notification system.
 */
public class NotificationSetup
{
	// some notification setup instances
	private AbstractNotificationConsumerSetup m_aNCS;
	private JavaSpaceNotificationProducerSetup m_jsNPS;
	private UDPNotificationProducerSetup	m_udpNPS;
	private UDPNotificationConsumerSetup	m_udpNCS;
	private TCPNotificationProducerSetup	m_tcpNPS;
	private TCPNotificationConsumerSetup	m_tcpNCS;
    private JMSNotificationConsumerSetup	m_jmsNCS;
		
	/**
	 * Set only after every component install has returned without throwing.
	 */
	private boolean m_isInstalled = false;
	/**
	 * Guards every field read and the install sequence.
	 */
	private final Object m_synch = new Object();
	
	// the instance of this set up
	private static final NotificationSetup s_instance = new NotificationSetup();
	
	/**
	 * Package-visible, so code in this package can build instances besides the shared one.
	 */
	NotificationSetup()
	{
		m_aNCS = AbstractNotificationConsumerSetup.getInstance();
		m_jsNPS = JavaSpaceNotificationProducerSetup.getInstance();
		m_udpNPS = UDPNotificationProducerSetup.getInstance();
		m_udpNCS = UDPNotificationConsumerSetup.getInstance();
		m_tcpNPS = TCPNotificationProducerSetup.getInstance();
		m_tcpNCS = TCPNotificationConsumerSetup.getInstance();
		m_jmsNCS = JMSNotificationConsumerSetup.getInstance();
	}
	
	/**
	 * @return NotificationSetup
	 */
	public static NotificationSetup getInstance()
	{
		return s_instance;
	}

	public AbstractNotificationConsumerSetup getAbstractNotificationConsumerSetup()
	{
		synchronized (m_synch)
		{
			return m_aNCS;
		}
	}

	public JavaSpaceNotificationProducerSetup getJavaSpaceSetup()
	{
		synchronized (m_synch)
		{
			return m_jsNPS;
		}
	}
		
	public UDPNotificationProducerSetup getUDPNotificationProducerSetup()
	{
		synchronized (m_synch)
		{
			return m_udpNPS;
		}
	}
	
	public UDPNotificationConsumerSetup getUDPNotificationConsumerSetup()
	{
		synchronized (m_synch)
		{
			return m_udpNCS;
		}
	}
	
    public TCPNotificationProducerSetup getTCPNotificationProducerSetup()
    {
        synchronized (m_synch)
        {
            return m_tcpNPS;
        }
    }

    public TCPNotificationConsumerSetup getTCPNotificationConsumerSetup()
    {
        synchronized (m_synch)
        {
            return m_tcpNCS;
        }
    }

    public JMSNotificationConsumerSetup getJMSNotificationConsumerSetup()
    {
        synchronized (m_synch)
        {
            return m_jmsNCS;
        }
    }
    
	/**
	 * install the configuration entries. A second
	 * call to this method is an error.
	 * @throws ConfigurationException
	 */
	public void install() throws ConfigurationException
	{
		synchronized (m_synch)
		{
			// A second call after success throws, even though each component check below would
			// skip every component.
			if(m_isInstalled)
			{
				throw new ConfigurationException("NotificationSetup.install should be called only once");
			}
			
			// Components already installed elsewhere are skipped, so a retry after a failed
			// install resumes with the component that threw.
			if(!m_aNCS.isInstalled())
			{
				m_aNCS.install();
			}
			
			if(!m_jsNPS.isInstalled())
			{
				m_jsNPS.install();
			}
			
			if(!m_udpNPS.isInstalled())
			{
				m_udpNPS.install();
			}

			if(!m_udpNCS.isInstalled())
			{
				m_udpNCS.install();
			}
			
			if(!m_tcpNPS.isInstalled())
			{
				m_tcpNPS.install();
			}

			if(!m_tcpNCS.isInstalled())
			{
				m_tcpNCS.install();
			}
			
            if(!m_jmsNCS.isInstalled())
            {
                m_jmsNCS.install();
            }
            
			// If any install above throws ConfigurationException, this line is not reached; the
			// flag stays false, so install can be called again.
			m_isInstalled = true;
		}
	}

	/**
	 * @return true if the configuration entries have been installed
	 */
	public boolean isInstalled()
	{
		synchronized (m_synch)
		{
			return m_isInstalled;
		}
	}
}
