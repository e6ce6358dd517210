package com.dratetro.workgroup.notification;

/**
 * Gives lease-holding code the filter of the subscription behind the lease.
 */
interface IProducerLeaseData
{
    /**
     * @return The notification filter.
     */
    NotificationFilter getNotificationFilter();
}
