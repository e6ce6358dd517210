package com.dratetro.workgroup.notification;

import com.sun.jini.landlord.Landlord;
import com.sun.jini.landlord.LandlordLease;
import com.sun.jini.landlord.LeaseFactory;

import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.util.HashMap;
import java.util.Map;

import net.jini.core.lease.Lease;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.export.Exporter;
import net.jini.id.Uuid;
import net.jini.id.UuidFactory;

class SubscriptionLandlord implements Landlord
{

    private transient LeasingProducerTopicTable m_producerTopicTable;

    //not sure whether we need both exporter, and proxy (but it is hanging on there, so won't hurt)
    private transient Exporter m_exporter;

    private transient Landlord m_proxy;

    private transient Uuid m_uuid;

    private transient LeaseFactory m_leaseFactory;

    // how long will each lease live?
    // this will be fixed, independent of what is requested.
    private long m_leaseMilliseconds;

    /**
     * The duration given here is used for every lease, whatever a client asks for on renew.
     */
    SubscriptionLandlord(LeasingProducerTopicTable producerTopicTable, Exporter exporter, long leaseMiliseconds)
            throws NotificationException
    {
        super();

        m_producerTopicTable = producerTopicTable;
        m_exporter = exporter;
        m_leaseMilliseconds = leaseMiliseconds;

        m_uuid = UuidFactory.generate();

        try
        {
            // Exported in the constructor, so leases made by m_leaseFactory point at the remote
            // proxy rather than this object.
            m_proxy = (Landlord) m_exporter.export(this);
        }
        catch (ExportException e)
        {
            throw new NotificationException("Unable to export lease landlord", e);
        }

        m_leaseFactory = new LeaseFactory(m_proxy, m_uuid);
    }

    Lease getLease(Class topic, IProducerLeaseData producerLeaseData) throws NotificationException
    {
        // give the requestor a lease for this topic/producerLease.
        // creates the lease, and an entry in the LeasingProducerTopicTable.

        Uuid leaseUuid = UuidFactory.generate();

        // new lease, expiring in m_leaseMilliseconds milliseconds
        LandlordLease retLease = m_leaseFactory.newLease(leaseUuid, System.currentTimeMillis() + m_leaseMilliseconds);

        // add it to the ProducerToTopicTable
        m_producerTopicTable.addLease(topic, producerLeaseData, retLease);

        return retLease;
    }

    void dispose()
    {
        // forcibly unexport the landlord
        m_exporter.unexport(true);
    }

    // implement Landlord interface below here
    // ---------------------------------------

    public long renew(Uuid uuid, long duration) throws LeaseDeniedException, UnknownLeaseException, RemoteException
    {
        // reset the expiration date of the lease with the given uuid;
        // the requested duration is ignored
        return m_producerTopicTable.renewLease(uuid, m_leaseMilliseconds);
    }

    public void cancel(Uuid uuid) throws UnknownLeaseException, RemoteException
    {
        // obliterate the lease from our table.
        m_producerTopicTable.removeLease(uuid);
    }

    public Landlord.RenewResults renewAll(Uuid[] uuids, long[] durations) throws RemoteException
    {
        // Do each lease seperately.

        long[] granted = new long[uuids.length];
        Exception[] denied = new Exception[uuids.length];
        int deniedCount = 0;

        for (int i = 0; i < uuids.length; ++i)
        {
            try
            {
                granted[i] = renew(uuids[i], durations[i]);
            }
            catch (Exception e)
            {
                // A failed renewal is marked with -1, and its exception is appended in order
                // to the failures only, as RenewResults expects.
                granted[i] = -1;
                denied[deniedCount++] = e;
            }
        }

        Exception[] failures = null;
        if (deniedCount > 0)
        {
            failures = new Exception[deniedCount];
            System.arraycopy(denied, 0, failures, 0, deniedCount);
        }

        return new Landlord.RenewResults(granted, failures);
    }

    public Map cancelAll(Uuid[] uuids) throws RemoteException
    {
        // the same approach as renewAll: each lease separately,
        // collecting the failures by uuid

        HashMap retMap = new HashMap();

        for (int i = 0; i < uuids.length; ++i)
        {
            try
            {
                cancel(uuids[i]);
            }
            catch (Exception e)
            {
                retMap.put(uuids[i], e);
            }
        }

        // Returns null, not an empty map, when every cancel succeeded.
        return (retMap.isEmpty()) ? null : retMap;
    }

}
