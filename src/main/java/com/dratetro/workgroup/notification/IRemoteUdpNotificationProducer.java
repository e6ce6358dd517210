package com.dratetro.workgroup.notification;

import java.rmi.RemoteException;

/**
 * Topic-based notification over UDP depends on a UDP receipt of a known type
 * and content at the consumer, that is used to discover the address details of
 * the producer's UDP socket.  From that point, the subscription time-out
 * may be explicitly unsubscribed or allowed to lapse without renewal, just as
 * the lease mechanism works for all other ILeasedNotificationProducers.
 */
public interface IRemoteUdpNotificationProducer extends IRemoteNotificationProducer
{
    /**
     * Returns a lease kit for a UDP subscription; the lease lapses unless it is renewed.
     */
    SubscriptionLeaseKit getLeasedSubscription( UDPRemoteSubscriptionRequest request ) throws RemoteException, NotificationException;
}
