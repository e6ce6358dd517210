package com.dratetro.workgroup.notification;

import net.jini.core.lookup.ServiceID;

/**
 * Package-level hooks that consumers expose to producers and leasing code, which are kept out of
 * the public consumer interface.
 */
interface IPackageNotificationConsumer
{
    /**
	 * Unsubscribe the given subscription.
	 * 
	 * @param subscription
	 *            The subscription to unsubscribe.
	 */
    void unsubscribe(final Subscription subscription);

    /**
	 * Deliver an actual notification to an interested consumer.
	 * 
	 * @param notification
	 *            The notification to deliver.
	 */
	void deliverNotification( AbstractNotification notification );

    /**
	 * Deliver an update of producer activity to an interested consumer.
	 * 
	 * @param topic
	 *            The topic of the affected subscriptions.
	 * @param filter
	 *            The filter of the affected subscriptions.
	 * @param serviceId
	 *            The producer service ID of the affected subscriptions.
	 * @param updateType
	 *            The type of update change.
	 * @param data
	 *            The type-dependent data being delivered (may be a Throwable, or
	 *            ServiceID, for example).
	 */
	void deliverUpdate( Class<?> topic, NotificationFilter filter, ServiceID serviceId,
                        SubscriptionUpdateType updateType, Object data );
    
    /**
     * Returns true if the subscription is still in a hot state.
     * @param subscription Original subscription
     * @return True if the underlying subscription is still active.
     */
    boolean isHot(Subscription subscription);
    
    /**
     * Returns true if a producer with a matching producer ID is known.
     * @param serviceId The requested service ID
     * @return True if there could exist a producer that uses the given ID.
     */
    boolean isSpecificProducerKnown(ServiceID serviceId);
}
