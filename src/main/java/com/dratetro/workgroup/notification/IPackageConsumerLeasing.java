package com.dratetro.workgroup.notification;

import net.jini.core.lease.Lease;
import net.jini.lease.LeaseListener;

/**
 * Defines access by package classes to lease'ish information about subscriptions.
 * Remote notification producers need access to this, which isn't given via public
 * interfaces.  This is a 'package friend' kind of interface.
 */
interface IPackageConsumerLeasing
{
    /**
	 * Add entry for lease renewal activity.
	 * 
	 * @param lease
	 *            The subscription lease.
	 * @param managedLease
	 *            The managed lease.
	 */
    void addSubscriptionLease(final Lease lease, final LeaseListener managedLease);

    /**
	 * Cancel the given lease (do no precede with removeSubscriptionLease).
	 * 
	 * @param lease
	 *            The lease being cancelled.
	 */
    void cancelSubscriptionLease(final Lease lease);

    /**
	 * Remove entry for lease renewal activity (must precede cancelSubscriptionLease).
	 * 
	 * @param lease
	 *            The lease being discarded.
	 */
    void removeSubscriptionLease( final Lease lease );

    /**
	 * Discard all lease information (typically invoked in conjunction with RemoteEventListener
	 * 'notify(UNKNOWN)').
	 */
	void debugForgetAllLeases();
}
