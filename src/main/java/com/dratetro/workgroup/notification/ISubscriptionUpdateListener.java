package com.dratetro.workgroup.notification;

/**
 * Client listeners implementing this interface can receive updated information
 * regarding the state of connectivity between consumers and producers.
 */
public interface ISubscriptionUpdateListener// PublicAPI
{
    /**
	 * Process this subscription-related event.
	 * 
	 * @param updateType
	 *            The type of update event.
	 * @param subscription
	 *            Subscription description (unique to this subscription).
	 * @param data
	 *            The type-dependent data being delivered (may be a Throwable, or ServiceID,
	 *            for example) or <code>null</code>.
	 */
	void subscriptionEventOccurred( SubscriptionUpdateType updateType, Subscription subscription, Object data );
}
