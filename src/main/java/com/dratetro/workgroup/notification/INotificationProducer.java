package com.dratetro.workgroup.notification;

import java.rmi.RemoteException;

import net.jini.core.lookup.ServiceID;

/**
 * Base definition of a notification producer.
 */
public interface INotificationProducer// PublicAPI
{
    /**
	 * Trigger notification of subscribers.
	 * 
	 * @param notification
	 *            The notification to publish.
	 * @throws NotificationException
	 *             Any associated error.
	 */
	void trigger( final AbstractNotification notification ) throws NotificationException;

    /**
	 * Dispose of any resources associated with this component.
	 * @throws NotificationException Any associated error.
	 * @throws RemoteException Any associated error.
	 */
	void dispose() throws NotificationException, RemoteException;

	/** @return the service ID of this producer.*/
	ServiceID getServiceID();

}
