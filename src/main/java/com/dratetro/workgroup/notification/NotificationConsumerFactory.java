/*
 * Static factory that picks an INotificationConsumer implementation for a transport type.
 * createConsumer compares the type by reference against the transport constants. JavaSpace, UDP
 * and Universal accept no parameters, while TCP and JMS pass the parameters, possibly null, to
 * their consumer constructors. Before building a JMS consumer it checks once per class load that
 * the ActiveMQ connection factory class can be loaded, and it keeps the result in two static
 * flags.
 */
package com.dratetro.workgroup.notification;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Notification consumer factory
 */
public class NotificationConsumerFactory
{
	//==================================================
	// Private Fields

	private final static Logger s_logger =
		Logger.getLogger(NotificationConsumerFactory.class.getPackage().getName());
	private static final String JMS_IMPL_CLASS_NAME = "org.apache.activemq.ActiveMQConnectionFactory";
	/**
	 * Set after the first lookup attempt, whether or not that attempt found the class.
	 */
	private static boolean s_fJMSImplValidated = false;
	/**
	 * True only once Class.forName has found the ActiveMQ class.
	 */
	private static boolean s_fJMSImplFound = false;


	//==================================================
	// Constructors

	private NotificationConsumerFactory()
	{
		assert false : "cannot create NotificationConsumerFactory directly";
	}

	//==================================================
	// Methods
	
	/**
	 * Create a notification consumer for the given transport type.
	 * 
	 * @param transportType
	 * @return the new consumer
	 * @throws NotificationException 
	 */
	public static INotificationConsumer
		createConsumer(NotificationTransportType transportType) throws NotificationException
	{
		// Passing null parameters is what lets the parameterless transports through.
		return createConsumer(transportType, null);
	}
	
	/**
	 * Create a notification consumer for the given transport type and parameters.
	 * 
	 * @param transportType
	 * @param parms
	 * @return the new consumer
	 * @throws NotificationException
	 */
	public static INotificationConsumer
		createConsumer(NotificationTransportType transportType, IParms parms)
			throws NotificationException
	{
		INotificationConsumer returnIConsumer = null;
		
		// Comparison is by reference, so only the exact constant instances match; an equal-named
		// copy of a type falls through to the IllegalArgumentException branch.
		if (transportType == JavaSpaceNotificationConsumer.JAVASPACE)
		{
			if (parms != null)
			{
				throw new IllegalArgumentException(
												"Parameters not supported for transport type "
												+ transportType + ": parms=" + parms);
			}
			
			returnIConsumer = new JavaSpaceNotificationConsumer();
		}
		else if (transportType == NotificationTransportType.UDP)
		{
			if (parms != null)
			{
				throw new IllegalArgumentException(
												"Parameters not supported for transport type "
												+ transportType + ": parms=" + parms);
			}
			
			returnIConsumer = new UDPNotificationConsumer();
		}
		else if (transportType == NotificationTransportType.TCP)
		{
			returnIConsumer = new TCPNotificationConsumer(parms);
		}
		else if (transportType == NotificationTransportType.JMS)
		{
			validateJMSImpl();
			returnIConsumer = new JMSNotificationConsumer(parms);
		}
		else if (transportType == NotificationTransportType.UNIVERSAL)
		{
			if (parms != null)
			{
				throw new IllegalArgumentException(
												"Parameters not supported for transport type "
												+ transportType + ": parms=" + parms);
			}

			// Delegates to the no-argument overload, which builds a UniversalNotificationConsumer.
			returnIConsumer = createConsumer();
		}
		else
		{
			throw new IllegalArgumentException(
											"NotificationTransportType:" + transportType +
											" is not supported");
		}
		
		return returnIConsumer;
	}

	/**
	 * Create a universal notification consumer.
	 */
	public static INotificationConsumer createConsumer() throws NotificationException
	{
		return new UniversalNotificationConsumer();
	}

	/**
	 * Empty marker type for transport-specific consumer parameters; only the TCP and JMS consumers
	 * receive them.
	 */
	public interface IParms
	{
	}

	static synchronized void validateJMSImpl()
	{
		if (s_fJMSImplFound)
		{
			return;
		}

		final String strMsg = "Consuming JMS notifications relies on ActiveMQ being in your classpath.  "
							+ JMS_IMPL_CLASS_NAME
							+ " could not be found.";

		// A failed lookup is tried only once: later calls skip Class.forName and the logging and
		// go straight to the IllegalStateException below.
		if (!s_fJMSImplValidated)
		{
			try
			{
				Class.forName(JMS_IMPL_CLASS_NAME);
				s_fJMSImplFound = true;
			}
			catch (ClassNotFoundException e)
			{
				s_logger.log(Level.SEVERE, strMsg, e);
			}
		}
		s_fJMSImplValidated = true;

		if (!s_fJMSImplFound)
		{
			throw new IllegalStateException(strMsg);
		}
	}
}
