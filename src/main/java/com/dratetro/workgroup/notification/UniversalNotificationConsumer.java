package com.dratetro.workgroup.notification;

import java.rmi.RemoteException;

import net.jini.core.lookup.ServiceID;

/**
 * Implementation of INotificationConsumer that tries to represent
 * all notification transports. 
 * For example, the subscribe methods create subscriptions over
 * all of the more specialized INotificationConsumer objects
 * that are known. 
 * This allows a consumer to get updates from producers using
 * any of the various methods of communications that have
 * their own consumer.
 *<p>
 * Likewise, the dispose method goes through all of the available
 * transports and tells them to dispose.
 */
class UniversalNotificationConsumer
implements INotificationConsumer
{
    /**
     * Order matters: m_subConsumers[i] is the consumer for s_transportTypes[i].
     */
    private static final NotificationTransportType[] s_transportTypes =
        {NotificationTransportType.UDP,
         NotificationTransportType.TCP};

    private final INotificationConsumer[] m_subConsumers = 
        new INotificationConsumer[s_transportTypes.length];

    /**
     * If creating any transport consumer throws, construction fails and those already created are
     * not disposed.
     */
    UniversalNotificationConsumer()
    throws NotificationException
    {
        // create consumers of all notification transports
        for(int i=0; i<s_transportTypes.length; i++)
            m_subConsumers[i] = NotificationConsumerFactory.
                createConsumer(s_transportTypes[i]);
    }

    public Subscription subscribe(Subscription.Parms parms)
    {
        return new Subscription(
                    this,
                    m_subConsumers,
                    parms
                   );
    }

    public Subscription subscribe(Class topicClass, 
                                  INotificationListener notificationListener, 
                                  ISubscriptionUpdateListener updateListener)
    {
        return subscribe(topicClass, NotificationFilter.NO_FILTER, null,
                         notificationListener, updateListener);
    }

    public Subscription subscribe(Class topicClass, NotificationFilter filter, ServiceID producerID,
                                  INotificationListener notificationListener, ISubscriptionUpdateListener updateListener)
    {
        return new Subscription(
                    this,
                    m_subConsumers,
                    topicClass,
                    filter,
                    producerID,
                    notificationListener,
                    updateListener
                    );
    }

    public void dispose()
    throws NotificationException, RemoteException
    {
        // Stops at the first consumer that throws, so later consumers are not disposed.
        for(int i=0; i<m_subConsumers.length; i++)
            m_subConsumers[i].dispose();
    }

    public NotificationTransportType getTransportType() {return NotificationTransportType.UNIVERSAL;}
}
