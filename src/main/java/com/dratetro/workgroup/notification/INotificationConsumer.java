package com.dratetro.workgroup.notification;

import java.rmi.RemoteException;

import net.jini.core.lookup.ServiceID;

/**
 * Describes how classes are used to get notifications from producers.
 *  
 * @see INotificationProducer
 */
public interface INotificationConsumer// PublicAPI
{
    /**
	 * Subscribe for notifications of events, from all producers of notifications.
	 * 
	 * @param subscriptionParms
	 *            Parameters controlling the subscription.
	 * 
	 * @return a Subscription reference that provides a handle for cancellations
	 *         (required).
	 */
	Subscription subscribe( final Subscription.Parms subscriptionParms );

    /**
	 * Subscribe for notifications of events, from all producers of notifications.
	 * 
	 * @param topic
	 *            Notification topic for subscribed events.
	 * @param listener
	 *            Listener object to receiver asynchronous events (required).
	 * @param updateListener
	 *            Listener to receive updates of the health or state of the subscription,
	 *            or <code>null</code>.
	 * 
	 * @return a Subscription reference that provides a handle for cancellations
	 *         (required).
	 */
	Subscription subscribe( final Class<?> topic, final INotificationListener listener, final ISubscriptionUpdateListener updateListener );

    /**
	 * Subscribe for notifications of events, from a specific producer of
	 * notifications in the workgroup.
	 * 
	 * @param topic
	 *            Type of notification to be received.
	 * @param filter
	 *            Filter to be parsed by the producer of notifications, to
	 *            determine which notifications are of interest. An empty filter
	 *            matches all.
	 * @param serviceID
	 *            Producer servie ID (optional).
	 * @param listener
	 *            Listener object to receiver asynchronous events (required).
	 * @param updateListener
	 *            Listener to receive updates of the health or state of the subscription,
	 *            or <code>null</code>.
	 * 
	 * @return a Subscription reference that provides a handle for cancellations
	 *         (required).
	 */
	Subscription subscribe( final Class<?> topic, final NotificationFilter filter, final ServiceID serviceID, final INotificationListener listener,
		final ISubscriptionUpdateListener updateListener );

	/** Dispose of any resources associated with this component.
	 * 
	 * @throws NotificationException
	 *            Any associated error.
	 * @throws RemoteException
	 *            Any associated error.
	 */
	void dispose() throws NotificationException, RemoteException;

	/**
	 * @return the kind of protocol used by this consumer.
	 */
	NotificationTransportType getTransportType();
}
