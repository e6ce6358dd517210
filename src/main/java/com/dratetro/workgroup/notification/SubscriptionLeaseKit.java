package com.dratetro.workgroup.notification;

import java.io.Serializable;

import net.jini.core.lease.Lease;

/*
 * bundles the Lease and an extra sequence number.
 */

public class SubscriptionLeaseKit implements Serializable
{
    /**
     * Fixed so serialized kits stay compatible as long as the fields keep their names and types.
     */
    private static final long serialVersionUID = 256L;

    public Lease m_lease;


    // extra sequence number used to determine in which order leases
    // for a given topic should be read.
    public long m_seqNo;
}
