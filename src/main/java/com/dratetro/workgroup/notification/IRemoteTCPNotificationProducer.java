package com.dratetro.workgroup.notification;

import java.rmi.RemoteException;

/**
 * The public interface of our simple RMI interface to a server-side
 * notification producer.
 */
public interface IRemoteTCPNotificationProducer extends IRemoteNotificationProducer// PublicAPI
{
    /**
	 * @return A serialized String that describes the consumer.  The object itself
	 * has the proper format for passing to the <code>uninterested</code> method.
	 * @param request A description of the notification interest being registered 
	 *        with the producer.
	 * @throws RemoteException Any related implementation error.
	 * @throws NotificationException Any related implementation error.
	 */
    String interested(final TCPProducerRequest request) throws RemoteException, NotificationException;

    /**
	 * @param request A serialized description of notification interest that is no
	 * longer desired. This will be the same information provided to the
	 * <code>interested</code> method.
	 * @throws RemoteException Any related implementation error.
	 * @throws NotificationException Any related implementation error.
	 */
    void uninterested(final TCPProducerRequest request) throws RemoteException, NotificationException;
}
