/*
 * Builds an INotificationProducer from a Parms object that describes the transport type, topic
 * classes, optional match entries and an optional queue. createProducer dispatches on the
 * transport type by reference. UDP and JavaSpace each map to one producer class, and TCP chooses
 * between two producer classes depending on whether a queue was set. Any other type, including
 * JMS, IP Multicast and Universal, is rejected. A ConfigurationException from a producer
 * constructor is rewrapped as a NotificationException.
 */
package com.dratetro.workgroup.notification;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;

/**
 * Notification producer factory
 */
public class NotificationProducerFactory
{
	//==================================================
	// Inner Classes


    /**
     * Settings used to create a notification producer.
     */     
	public static class Parms
	{
		private NotificationTransportType m_transportType;
		private Class[] m_topicClasses;
		/**
		 * Never null: it stays empty unless setMatchEntries supplies a non-null array.
		 */
		private Entry[] m_matchEntries;
		/**
		 * Null means TCP uses TCPNotificationProducer; a non-null queue selects
		 * TCPNotificationProducer2.
		 */
		private INotificationQueue m_queue = null;

		public Parms(NotificationTransportType transportType, Class[] topicClasses)
		{
			if (transportType == null || topicClasses == null)
			{
				throw new IllegalArgumentException(
						"transport type and topic classes array must both be nonnull");
			}
			m_transportType = transportType;
			// Stored without copying, and getTopicClasses hands back this same array.
			m_topicClasses = topicClasses;
			m_matchEntries = new Entry[0];
		}

		public NotificationTransportType getTransportType()
		{
			return m_transportType;
		}

		public Class[] getTopicClasses()
		{
			return m_topicClasses;
		}

		public Parms appendTopic(Class topic)
		{
			// Arrays are fixed size, so each append copies into an array one longer: two topics
			// become three, with the new one last. The method returns this for chaining.
			Class[] newTopicClasses = new Class[m_topicClasses.length + 1];
			for (int i = 0; i < m_topicClasses.length; i++)
			{
				newTopicClasses[i] = m_topicClasses[i];
			}
			newTopicClasses[m_topicClasses.length] = topic;
			m_topicClasses = newTopicClasses;
			return this;
		}
		
		public void setMatchEntries(Entry[] matchEntries)
		{
			if (matchEntries == null)
			{
				m_matchEntries = new Entry[0];
			}
			else
			{
				m_matchEntries = matchEntries;
			}
		}
		
		public Entry[] getMatchEntries()
		{
			return m_matchEntries;
		}

		public void setQueue(INotificationQueue queue)
		{
			m_queue = queue;
		}
		public INotificationQueue getQueue()
		{
			return m_queue;
		}
	}


	//==================================================
	// Constructors

	private NotificationProducerFactory()
	{
		assert false : "cannot create NotificationConsumerFactory directly"; 
	}

	//==================================================
	// Methods

	public static INotificationProducer createProducer(Parms parms) throws NotificationException
	{
		try
		{
			INotificationProducer returnIProducer;
			// A null parms fails here with a NullPointerException before any dispatch.
			if (parms.m_transportType == NotificationTransportType.UDP)
			{
				returnIProducer = new UDPNotificationProducer(parms);
			}
			else if (parms.m_transportType == NotificationTransportType.TCP)
			{				
				if (null==parms.m_queue)
				{
					returnIProducer = new TCPNotificationProducer(parms);
				}
				else
				{
					returnIProducer = new TCPNotificationProducer2(parms, parms.m_queue);
				}
			}
			else if (parms.m_transportType == JavaSpaceNotificationProducer.JAVASPACE)
			{
				returnIProducer = new JavaSpaceNotificationProducer(parms);
			}
			else
			{
				// Not caught by the ConfigurationException handler, so it reaches the caller
				// unwrapped.
				throw new IllegalArgumentException(
						"NotificationTransportType:" + parms.m_transportType +
						" is not supported");
			}
			
			return returnIProducer;
		}
		catch (ConfigurationException e)
		{
			throw new NotificationException("Configuration error for "
				+ parms.m_transportType.toString() + " notification producer.", e);
		}
	}

	public static INotificationProducer createProducer(
											NotificationTransportType transportType,
											Class[] topicClasses)
			throws NotificationException
	{
		Parms parms = new Parms(transportType, topicClasses);
		return createProducer(parms);
	}
}
