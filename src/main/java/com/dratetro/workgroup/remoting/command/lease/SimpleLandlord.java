package com.dratetro.workgroup.remoting.command.lease;

import com.dratetro.workgroup.remoting.AbstractServiceImpl;
import com.sun.jini.landlord.Landlord;
import com.sun.jini.landlord.LandlordLease;
import com.sun.jini.landlord.LeaseFactory;

import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.export.Exporter;
import net.jini.id.Uuid;
import net.jini.id.UuidFactory;

/**
 * SimpleLandlord - a thin wrapper around Jini's landlord framework
 * that provides a simple interface for setting up a leasable service.
 * The service allows the caller to issue leases to a (leaser, referent)
 * pair, and to attach ISimpleLeasedTasks to a lease.  The lifetime of an
 * attached task is tied to the lifetime of its lease.  When a lease is
 * released, its associated tasks (if any) are released.
 * 
 * <p> Note that just like the leased services created by the landlord
 * framework, SimpleLandlord exports itself at creation through the exporter
 * of the {@link AbstractServiceImpl} to generate a Landlord service
 * proxy.  Users of SimpleLandlord do not need worry themselves about the
 * service machinery -- a simple call to {@link SimpleLandlord#makeLease}
 * will generate a {@link SimpleLease}, which wraps a Landlord-compliant
 * lease.  This object can
 * in turn be used to ask for lease renewal or cancellation from anywhere
 * in the distributed service.</p>
 * 
 * <p> <i>
 * SimpleLandlord should only be used in cases where the aforementioned
 * service machinery is necessary.  As a lightweight alternative, see
 * {@link SimpleLeaseRenewalManager}.</i></p>
 */
public class SimpleLandlord
{
    /**
     * Construct a SimpleLandlord to which leases can be attached.
     * @param theService the service exported by the SimpleLandlord.
     * @param leasePeriod the initial lease period.
     * @throws ConfigurationException if something external to the SimpleLandlord goes wrong.
     */
    public SimpleLandlord(AbstractServiceImpl theService, long leasePeriod) throws ConfigurationException
    {
        // Exporting happens inside SimpleLandlordImpl's constructor, so a configuration failure
        // surfaces here before any timer is started.
        this(theService.getServiceConfiguration().getNewExporter(), leasePeriod);
    }
    
    // package-level constructor, allowing testing
    SimpleLandlord(Exporter exporter, long leasePeriod)
    {
        m_impl = new SimpleLandlordImpl(exporter, leasePeriod);
        m_syncEntry = new Object();
        m_entered = false;
    }
    
    /**
     * Construct a SimpleLandlord with the default lease period.
     * @param theService the service exported by the SimpleLandlord.
     * @throws ConfigurationException if something external to the SimpleLandlord goes wrong.
     */
    public SimpleLandlord(AbstractServiceImpl theService) throws ConfigurationException
    {
        this(theService, s_defaultLeasePeriod);
    }
    
    /**
     * Create a lease within a SimpleLandlord -- tasks can be attached to this lease
     * to ensure that they're canceled when the lease expires.
     * @param description a human-readable description of the lease (used for debugging).
     * @return the newly-created lease.
     */
    public SimpleLease makeLease(String description)
    {
        grabEntryLock();
        SimpleLease ret = null;
        try {
            // A disposed landlord has m_impl set to null, so every entry point checks it here
            // inside the entry lock.
            if (m_impl == null) throw makeIllegalState(Level.SEVERE, s_disposedMsg);
            ret = m_impl.makeLease(description);
        }
        finally {
            dropEntryLock();
        }
        
        return ret;
    }
    
    /**
     * Tell the SimpleLandlord about an ISimpleLeasedTask whose lifetime should be
     * tied to the lifetime of its ISimpleLease.
     * @param task the task to add to the landlord
     * @param listener listener called when the task is released by the landlord.
     */
    public void trackLeasedTask(ISimpleLeasedTask task, ISimpleLeasedTaskCancelListener listener)
    {
        grabEntryLock();
        try {
            if (m_impl == null) throw makeIllegalState(Level.SEVERE, s_disposedMsg);
            m_impl.trackLeasedTask(task, listener);
        }
        finally {
            dropEntryLock();
        }
    }

    /**
     * Cancel a leased task independently of its lease.  Note that even
     * when a leased task is canceled like this, the lease itself will
     * continue to exist until canceled or expired.
     * @param taskID the ID of the task to be canceled.
     */
    public void cancelLeasedTask(SimpleLeasedTaskID taskID)
    {
        grabEntryLock();
        try {
            if (m_impl == null) throw makeIllegalState(Level.SEVERE,  s_disposedMsg);
            m_impl.cancelLeasedTask(taskID);
        }
        finally {
            dropEntryLock();
        }

    }
    
    /**
     * Get rid of the SimpleLandlord -- unexports the exporter with which it was created.
     * Attempting to access the SimpleLandlord features after calling this method is an
     * error -- the best-case result is an IllegalStateException.
     */
    public void dispose()
    {
        grabEntryLock();
        try {
            // m_impl is nulled in the finally block even if unexport throws, so later calls always
            // see the disposed state. Calling dispose twice throws NullPointerException from this
            // line.
            m_impl.dispose();
        }
        finally {
            m_impl = null;
            dropEntryLock();
        }
    }
    
    /**
     * Access the default lease period.
     * @return the default lease period in milliseconds.
     */
    public static long defaultLeasePeriod() { return s_defaultLeasePeriod; }
    
    // --- private methods ---
    
    // exposed in order to allow the unit tests access to interesting things
    // that are the domain of the exporter end but which aren't in the Landlord
    // interface
    SimpleLandlordImpl debugGetImpl() { return m_impl; }
    
    private void grabEntryLock()
    {
        synchronized (m_syncEntry) {
            // This flag rejects overlapping entry from the same thread rather than waiting on it. A
            // listener that calls back into the landlord while a call is in progress fails fast
            // instead of deadlocking or corrupting the maps. A concurrent call from another thread
            // waits for the current call to finish.
            if (m_entered && m_entryOwner == Thread.currentThread()) throw makeIllegalState(Level.WARNING, "(fail-fast) cannot call SimpleLandlord methods from ISimpleLeaseTaskCancelListener.taskCancelled");
            boolean interrupted = false;
            while (m_entered) {
                try {
                    m_syncEntry.wait();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
            m_entered = true;
            m_entryOwner = Thread.currentThread();
        }
    }
    
    private void dropEntryLock()
    {
        synchronized (m_syncEntry) {
            m_entered = false;
            m_entryOwner = null;
            m_syncEntry.notifyAll();
        }
    }
    
    private static IllegalArgumentException makeIllegalArgument(Level level, String s)
    {
        IllegalArgumentException e = new IllegalArgumentException(s);
        s_logger.log(level, s, e);
        return e;
    }
    
    /**
     * Logs at the given level before returning, so the caller can throw and still leave a log
     * record with the stack trace.
     */
    public static IllegalStateException makeIllegalState(Level level, String s)
    {
        IllegalStateException e = new IllegalStateException(s);
        s_logger.log(level, s, e);
        return e;
    }
    
    /**
     * SimpleLandlordImpl - provides a simple implementation for the guts of
     * SimpleLandlord.  Tracks leases and leased tasks, and provides an
     * internal Landlord.
     */
    static class SimpleLandlordImpl implements Landlord
    {
        /**
         * Construct a SimpleLandlordImpl.
         * @param exporter exporter to use for generating the Landlord service representation.
         * @param leasePeriod the length of each lease.
         */
        SimpleLandlordImpl(Exporter exporter, long leasePeriod)
        {
            m_exporter = exporter;
            m_leaseMS = leasePeriod;
            m_uuid = UuidFactory.generate();

            // A daemon thread keeps the timer from holding the JVM open. The scrub runs once per
            // lease period, so an expired lease can live up to about two periods; with the
            // five-minute default that is about ten minutes.
            m_timer = new Timer(true); // true == daemon thread
            m_timer.schedule(new TimerTask() {
                public void run()
                {
                    scrubLeases();
                }
            }, m_leaseMS, m_leaseMS);
            
            try {
                m_proxy = (Landlord) m_exporter.export(this);
            }
            catch (ExportException e) {
                s_logger.log(Level.SEVERE, "failed to export landlord!", e);
                m_timer.cancel();
                IllegalStateException ise = new IllegalStateException("failed to export landlord!");
                ise.initCause(e);
                throw ise;
            }

            // If export failed, construction has already thrown above.
            if (m_proxy != null) {
                m_leaseFactory = new LeaseFactory(m_proxy, m_uuid);
            }
        }

        /**
         * Scrub all expired leases.  Note that the task scrubber is doing a bit
         * more work than is strictly necessary, but it is brain-dead, and
         * simple code is good for reliable code.  Plus, most commands are
         * unlikely to be run inside all that many leases.  So this should scale.
         */
        void scrubLeases()
        {
            List expiredLeaseIDs = new ArrayList();  // it'll get exercised only rarely, let the GC deal with it.
            Uuid leaseID = null;
            int i;
            // Expired IDs are only collected under the lock. Cancellation happens afterwards
            // through cancel(), which calls listeners outside the lock.
            synchronized (m_sync) {
                long currentTime = System.currentTimeMillis();
                Iterator it = m_mapLeaseIDToLeaseInfo.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    leaseID = (Uuid)entry.getKey();
                    LeaseInfo leaseInfo = (LeaseInfo)entry.getValue();
                    // An expiration equal to the current time still counts as live; only strictly
                    // older leases are collected.
                    if (leaseInfo.m_expiration < currentTime) {
                        s_logger.info("Lease has expired:" + leaseID);
                        expiredLeaseIDs.add(leaseID);
                    }
                }
            }
            
            for (i = 0; i < expiredLeaseIDs.size(); i++) {
                leaseID = (Uuid)expiredLeaseIDs.get(i);
                try {
                    // It's possible that the request will come from a user of the proxy
                    // simultaneous with calling cancel here.  If that happens, we'll get an
                    // UnknownLeaseException, but we're done anyway.
                    cancel(leaseID);
                }
                catch (UnknownLeaseException e) {
                    // doesn't matter -- we were just taking advantage of the cancellation code
                    // to do it for us (a user may have cancelled the lease at the same time)
                    s_logger.fine("scrubber failed to cancel expired lease, probably because it was explicitly canceled:" + leaseID);
                }
                catch (RemoteException e) {
                    // shouldn't ever happen unless something else is going on here
                    s_logger.severe("remoteException on local call to cancel? for lease:" + leaseID);
                }
            }
        }
        
        /**
         * Implements {@link SimpleLandlord#makeLease}.
         * @param description a human-readable description of the lease.
         * @return the SimpleLease.
         */
        SimpleLease makeLease(String description)
        {
            SimpleLease ret = null;
            synchronized (m_sync) {
                Uuid leaseID = UuidFactory.generate();
                long initialExpiration = System.currentTimeMillis() + m_leaseMS;
                LandlordLease innerLease = m_leaseFactory.newLease(leaseID, initialExpiration);
                ret = new SimpleLease(innerLease, description);
                m_mapLeaseIDToLeaseInfo.put(leaseID, new LeaseInfo(initialExpiration));
            }
            
            return ret;
        }
        
        /** Implements {@link SimpleLandlord#trackLeasedTask}. */
        void trackLeasedTask(ISimpleLeasedTask task, ISimpleLeasedTaskCancelListener listener)
        {
            // Both task and listener are checked before the lock is taken. The listener is called
            // unconditionally on cancellation, so it must not be null.
            if (task == null || listener == null) throw makeIllegalArgument(Level.SEVERE,  "null parms not allowed");
            
            synchronized (m_sync) {
                SimpleLease lease = task.getLease();
                if (lease == null) throw makeIllegalArgument(Level.SEVERE, "null lease not allowed");
                Uuid leaseID = lease.getLease().getReferentUuid();
                
                SimpleLeasedTaskID taskID = task.getID();
                if (taskID == null) throw makeIllegalArgument(Level.SEVERE, "null task ID not allowed");

                LeaseInfo leaseInfo = (LeaseInfo)m_mapLeaseIDToLeaseInfo.get(leaseID);
                if (leaseInfo == null) throw makeIllegalArgument(Level.SEVERE,  "unknown (possibly canceled) lease: " + leaseID);
                
                // Task IDs are unique across all leases; tracking a task again, even under a
                // different lease, is rejected.
                if (m_mapTaskIDToTask.containsKey(taskID)) throw makeIllegalArgument(Level.SEVERE, "cannot reintroduce task");
                    
                leaseInfo.m_mapTaskIDToTaskInfo.put(taskID, new TaskInfo(task, listener));
                m_mapTaskIDToTask.put(taskID, task);
            }
        }
        
        /** Implements {@link SimpleLandlord#cancelLeasedTask}. */
        void cancelLeasedTask(SimpleLeasedTaskID taskID)
        {
            if (taskID == null) throw makeIllegalArgument(Level.SEVERE, "null task id not allowed");
            ISimpleLeasedTaskCancelListener listener = null;
            ISimpleLeasedTask task = null;
            synchronized(m_sync) {
                task = (ISimpleLeasedTask)m_mapTaskIDToTask.get(taskID);
                // A task that is unknown, already canceled, or was removed along with its lease is
                // ignored, so repeated cancels are harmless.
                if (task == null) return; // idempotent
                SimpleLease lease = task.getLease();
                LeaseInfo leaseInfo = (LeaseInfo)m_mapLeaseIDToLeaseInfo.get(lease.getLease().getReferentUuid());
                assert(leaseInfo != null);
                TaskInfo taskInfo = (TaskInfo)leaseInfo.m_mapTaskIDToTaskInfo.get(taskID);
                assert(taskInfo != null);
                listener = taskInfo.m_listener;
                
                // dissociate the task from its lease
                m_mapTaskIDToTask.remove(taskID);
                leaseInfo.m_mapTaskIDToTaskInfo.remove(taskID);     
            }
            
            // The listener runs outside m_sync so that it cannot deadlock against the lease maps.
            // It is called on the thread that requested the cancel.
            listener.taskCancelled(task);
        }
        
        /** Implements {@link SimpleLandlord#dispose}. */
        void dispose()
        {
            m_timer.cancel();
            m_exporter.unexport(true);
        }
        
        /*
         * --- Landlord interface ---
         */
        
        public long renew(Uuid cookie, long duration) throws LeaseDeniedException, UnknownLeaseException, RemoteException
        {
            // ignore duration -- we'll use whatever's natural
            synchronized (m_sync) {
                LeaseInfo leaseInfo = (LeaseInfo)m_mapLeaseIDToLeaseInfo.get(cookie);
                if (leaseInfo == null) throw new UnknownLeaseException("lease unknown (probably expired or canceled):" + cookie);
                leaseInfo.m_expiration = System.currentTimeMillis() + m_leaseMS;
            }
            return m_leaseMS;
        }

        public void cancel(Uuid cookie) throws UnknownLeaseException, RemoteException
        {
            LeaseInfo leaseInfo = null;
            synchronized (m_sync) {
                leaseInfo = (LeaseInfo)m_mapLeaseIDToLeaseInfo.get(cookie);
                if (leaseInfo == null) throw new UnknownLeaseException("lease unknown (probably expired or canceled):" + cookie);
                s_logger.info("lease canceled:" + cookie);
                // The lease is removed before the listeners are notified, so a renew that races
                // with this cancel gets UnknownLeaseException.
                m_mapLeaseIDToLeaseInfo.remove(cookie);
                
                // dispose of any tasks still associated with this lease
                Iterator it = leaseInfo.m_mapTaskIDToTaskInfo.keySet().iterator();
                while (it.hasNext()) {
                    SimpleLeasedTaskID taskID = (SimpleLeasedTaskID)it.next();
                    m_mapTaskIDToTask.remove(taskID);
                }
            }
            
            // notify listeners outside the lock
            Iterator it = leaseInfo.m_mapTaskIDToTaskInfo.values().iterator();
            while (it.hasNext()) {
                TaskInfo taskInfo = (TaskInfo)it.next();
                taskInfo.m_listener.taskCancelled(taskInfo.m_task);
            }
        }

        public RenewResults renewAll(Uuid[] cookieSet, long[] durationSet) throws RemoteException
        {
            long[] granted = new long[cookieSet.length];
            List deniedList = new ArrayList();
            for (int i = 0; i < cookieSet.length; i++) {
                try {
                    // Each cookie is handled on its own. A failure records -1 and appends the
                    // exception in order of failure, and does not stop the remaining renewals.
                    granted[i] = renew(cookieSet[i], durationSet[i]);
                } catch (Exception e) {
                    granted[i] = -1;
                    deniedList.add(e);
                }
            }
            
            Exception[] denied = deniedList.isEmpty() ? null : (Exception[]) deniedList.toArray(new Exception[deniedList.size()]);
            return new RenewResults(granted, denied);
        }

        public Map cancelAll(Uuid[] cookieSet) throws RemoteException
        {
            HashMap retMap = new HashMap();
            for (int i = 0; i < cookieSet.length; i++) {
                try {
                    cancel(cookieSet[i]);
                }
                catch (Exception e) {
                    retMap.put(cookieSet[i], e);
                }
            }
            
            // The Landlord contract uses null to mean that every cancel succeeded, so an empty map
            // is never returned.
            return retMap.isEmpty() ? null : retMap;
        }
        
        /** Keeps track of leased tasks associated with a given lease. */
        private static class TaskInfo
        {
            TaskInfo(ISimpleLeasedTask task, ISimpleLeasedTaskCancelListener listener)
            {
                m_task = task;
                m_listener = listener;
            }
            
            ISimpleLeasedTask m_task;
            ISimpleLeasedTaskCancelListener m_listener;
        }
        
        /** Keeps track of internal lease state. */
        private static class LeaseInfo
        {
            LeaseInfo(long expiration)
            {
                m_expiration = expiration;
                m_mapTaskIDToTaskInfo = new HashMap();
            }
            
            long m_expiration;
            Map m_mapTaskIDToTaskInfo; // commands are mapped by their ID
        }
        
        // data members
        
        /** The exporter which created m_proxy. */
        private transient Exporter m_exporter;

        /** The proxy associated with this landlord, passed out on the client side. */
        private transient Landlord m_proxy;
        
        /** The lease duration. */
        private final long m_leaseMS;
        
        /** UUID associated with the Landlord service. */
        private Uuid m_uuid;
        
        /** The LandlordLease factory associated with the proxy and its UUID. */
        private transient LeaseFactory m_leaseFactory;
        
        /** Guards the lease and task maps. */
        private Object m_sync = new Object();
        private Map m_mapLeaseIDToLeaseInfo = new HashMap(); // hash of LeaseInfo, keyed by lease ID
        /**
         * Every task appears both here and in its lease's LeaseInfo map. Add and remove must
         * always update both together under m_sync.
         */
        private Map m_mapTaskIDToTask = new HashMap(); // hash of ISimpleLeasedTask's key by task IDs
        
        private Timer m_timer;
    }

    // --- data members ---
    
    /** m_impl needs to be nulled for fail-fast behavior. */
    private SimpleLandlordImpl m_impl;
    
    /** m_entered used for detecting reentrancy. */
    private final Object m_syncEntry;
    private boolean m_entered;
    private Thread m_entryOwner;

    private static Logger s_logger = Logger.getLogger(SimpleLandlord.class.getPackage().getName());
    /**
     * 1000 * 60 * 5 = 300000 ms, which is five minutes.
     */
    private static final long s_defaultLeasePeriod = 1000 * 60 * 5; // five minutes by default
    private static final String s_disposedMsg =  "cannot use disposed SimpleLandlord";
}
