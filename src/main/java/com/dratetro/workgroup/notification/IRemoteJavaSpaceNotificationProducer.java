package com.dratetro.workgroup.notification;

import java.rmi.RemoteException;

import net.jini.core.lookup.ServiceItem;

/**
 * The JavaSpaceNotificationProducer uses a JavaSpace as its persistent store, so
 * describes methods for accessing that underlying mechanism.
 */
public interface IRemoteJavaSpaceNotificationProducer extends IRemoteNotificationProducer
{
    /**
	 * @return the base name of the JavaSpace used by this notification producer
	 * @throws NotificationException
	 * @throws RemoteException
	 */
	String getBaseJavaSpaceName() throws RemoteException, NotificationException;

    /**
	 * @return the ServiceItem associated with the JavaSpace used by this notification producer
	 * @throws NotificationException
	 * @throws RemoteException
	 */
	ServiceItem getBaseJavaSpaceItem() throws RemoteException, NotificationException;

    /**
	 * @return the leasing period (in ms) required by the JavaSpace used by this notification producer
	 * @throws NotificationException
	 * @throws RemoteException
	 */
	long getBaseJavaSpaceLeaseTimeout() throws RemoteException, NotificationException;

    /**
	 * @return An instance of a subscription lease kit, describing the subscription and associated listener.
	 * @throws NotificationException
	 * @throws RemoteException
     */
    SubscriptionLeaseKit getLeasedSubscription( final Class topic, final NotificationFilter filter ) throws RemoteException, NotificationException;
}
