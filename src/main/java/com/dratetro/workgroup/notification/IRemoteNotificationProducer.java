package com.dratetro.workgroup.notification;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * To allow Notification event information to remain on the transport types not backed by iNotify TCP
 * sockets, we define a minimal interface to allow a 'ping' and a sequence number 
 * to be exchanged between consumers and producers.
 */
public interface IRemoteNotificationProducer extends Remote// PublicAPI
{
    /**
	 * @return the transport type of this producer
	 * @throws RemoteException
	 * @throws NotificationException
	 */
	NotificationTransportType getTransportType() throws RemoteException, NotificationException;

    /**
	 * @return the last issued sequence value for the specified topic, with no filter
	 * @throws RemoteException
	 * @throws NotificationException
	 */
	long getSequenceNumber(final Class topic) throws RemoteException, NotificationException;

    /**
	 * @return the last issued sequence value for the specified topic, with the given filter
	 * @throws RemoteException
	 * @throws NotificationException
	 */
	long getSequenceNumber(final Class topic, final NotificationFilter filter) throws RemoteException, NotificationException;
}
