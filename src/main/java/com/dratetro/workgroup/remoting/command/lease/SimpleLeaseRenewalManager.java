package com.dratetro.workgroup.remoting.command.lease;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.lease.UnknownLeaseException;
import net.jini.lease.LeaseListener;
import net.jini.lease.LeaseRenewalEvent;
import net.jini.lease.LeaseRenewalManager;

/**
 * SimpleLeaseRenewalManager - wraps a Jini {@link LeaseRenewalManager},
 * providing a simple way to perform bookkeeping related to our
 * {@link SimpleLease}.
 * 
 */
public class SimpleLeaseRenewalManager
{
    public SimpleLeaseRenewalManager() { }
    
    /** Schedule a {@link SimpleLease} on which renewal will be handled.
     * @param lease the lease to renew.
     * @param info information to use for logging lease renewal failure.
     */
    public void addLease(SimpleLease lease, String info)
    {
        if (lease == null) {
            s_logger.log(Level.WARNING, "addLease: ignoring attempt to add null lease");
        }
        else {
            m_leases.add(lease);
            // Long.MAX_VALUE asks for renewal with no end; the lease stays renewed until it is
            // canceled or removed. Renewal failures are only logged by the listener.
            m_leaseRenewalManager.renewUntil(lease.getLease(), Long.MAX_VALUE, new MyLeaseListener(info));
        }
    }
    
    /**
     * Convenience method -- cancel a lease.   Note that this will not cause the landlord to cancel
     * its associated tasks -- in order to do that, SimpleLandlord.cancelLeasedTask must be called
     * explicitly (or the tasks must be canceled by the landlord subsequent to canceling the lease).
     * @param lease the SimpleLease to cancel.
     */
    public void cancelLease(SimpleLease lease)
    {
        if (lease == null) {
            s_logger.log(Level.WARNING, "ignoring attempt to cancel null lease");
        }
        else {
            // bookkeeping
            m_leases.remove(lease); // idempotent
            
            try {
                // forward call
                m_leaseRenewalManager.cancel(lease.getLease());
            }
            catch (UnknownLeaseException e) {
                s_logger.log(Level.WARNING, "ignoring attempt to cancel unknown lease:" + lease.getInfo());
            }
            catch (RemoteException e) {
                s_logger.log(Level.WARNING, "RemoteException attempting to cancel lease:" + lease.getInfo());
            }
        }
    }

    /**
     * Convenience method -- remove a lease from the renewal manager.
     * Unlike cancelLease, the lease is only no longer renewed, not canceled.  Note that this will not
     * cause the landlord to cancel its associated tasks -- in order to do that, SimpleLandlord.cancelLeasedTask
     * must be called explicitly.
     * @param lease the SimpleLease to remove.
     */
    public void removeLease(SimpleLease lease)
    {
        if (lease == null) {
            s_logger.log(Level.WARNING, "ignoring attempt to remove null lease");
        }
        else {
            // bookkeeping
            m_leases.remove(lease); // idempotent
            
            try {
                // forward call
                m_leaseRenewalManager.remove(lease.getLease());
            }
            catch (UnknownLeaseException e) {
                s_logger.log(Level.WARNING, "ignoring attempt to remove unknown lease:" + lease.getInfo());
            }
        }
    }
    
    /**
     * Cancel all the added leases.
     */
    public void cancelAll()
    {
        // Iterating a snapshot is required because cancelLease removes entries from m_leases
        // during the loop. The class has no synchronization, so calls from several threads must be
        // serialized by the caller.
        Object[] leasesArray = m_leases.toArray(); // dodge concurrent modification exception
        for (int i = 0; i < leasesArray.length; i++) {
            cancelLease((SimpleLease)leasesArray[i]);
        }
    }
    
    private static class MyLeaseListener implements LeaseListener
    {
        public MyLeaseListener(String leaseInfo)
        {
            m_leaseInfo = leaseInfo == null ? "<unspecified>" : leaseInfo;
        }
        
        public void notify(LeaseRenewalEvent event)
        {
            s_logger.log(Level.SEVERE, "lease renewal failed for lease: " + m_leaseInfo + " due to:" + event.getException());
        }

        private String m_leaseInfo;
    }

    // renews the added leases
    private LeaseRenewalManager m_leaseRenewalManager = new LeaseRenewalManager();
    
    // all leases renewed by the manager
    private Set m_leases = new HashSet();
    
    private static Logger s_logger = Logger.getLogger(SimpleLeaseRenewalManager.class.getPackage().getName());
}
