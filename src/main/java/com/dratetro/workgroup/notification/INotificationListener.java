package com.dratetro.workgroup.notification;

/**
 * Interface for delivery of events to subscribers.
 */
public interface INotificationListener// PublicAPI
{
    /**
	 * Process this notification
	 * 
	 * @param subscription
	 *            Subscription description.
	 * @param notification
	 *            Notification event which occurred.
	 */
	void triggered( final Subscription subscription, final AbstractNotification notification );
}
