/*
 * Keeps the subscription leases of a notification consumer alive by renewing them on a timer. The
 * constructor starts a daemon timer thread. It waits for 40% of the shortest lease duration seen
 * so far, copies the lease set, and hands one LeaseRenewer per lease to a thread pool shared by
 * all instances. The renewer drops a lease at once when it is denied or unknown, and on the second
 * consecutive failure of any other kind. Each attempt is folded into timing statistics.
 * m_leaseSet's monitor guards the set and the stop flag, and it is also what the timer waits on,
 * so dispose can wake and end it.
 */
package com.dratetro.workgroup.notification;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.lease.Lease;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.lease.LeaseListener;

public class DefaultConsumerLeasing implements IPackageConsumerLeasing
{
    private static final Logger s_logger = Logger.getLogger(DefaultConsumerLeasing.class.getPackage().getName());
    private static final String NL = System.getProperty("line.separator");

    /**
     * Leases renewed on each pass. Its monitor is the lock for this set and for m_stopping, and it
     * is the object the timer thread waits on.
     */
    private final HashSet<Lease> m_leaseSet = new HashSet<Lease>();
    /**
     * Leases whose last renewal threw something other than a denied or unknown lease exception. An
     * entry is consumed at the start of the next attempt on that lease.
     */
    private final HashSet<Lease> m_failedLeaseSet = new HashSet<Lease>();
    private final Thread  m_renewalThread;
    /**
     * Starts at 300000 ms and is only ever lowered by addSubscriptionLease, never to 180000 or
     * below. It sets the renewal period.
     */
    private long    m_minLeaseDuration = 300000;
    /**
     * Duration requested in every renew call, independent of what each producer originally
     * granted.
     */
    private final long    m_leaseRenewalDuration = 300000;
    private boolean m_stopping = false;
    
    // Note:  Singleton instances of the DefaultConsumer will share the threadpool in a static context.
    // This will provide the same results as a singleton instance of the threadpool in a dependency injection
    // context. This prevents each DefaultConsumer instance from creating a threadpool.
    private static final ThreadPoolExecutor s_threadPool; 
    
    static {
        // Pool sizes and timeout are read once, at class initialization, through
        // Integer.getInteger. The defaults are 10 core threads, 256 maximum threads and 60
        // seconds.
        String propertyPrefix = "com.dratetro.workgroup.notification.defaultconsumerleasing";
        
        // Default 10 core threads
        int corePoolSize = Integer.getInteger(propertyPrefix + ".corethreadsize" , 10);  // target size of threadpool

        // Default 256 max threads
        int maxPoolSize = Integer.getInteger(propertyPrefix + ".maxthreadsize", 256);  // hard limit on threadpool size.

        // Default 60 seconds before a idle non-core thread is reclaimed
        int idleTimeoutSeconds = Integer.getInteger(propertyPrefix + ".threadtimeout", 60);  
        
        // produce threads with meaningful names and daemon nature
        ThreadFactory threadFactory = new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r);
                // The thread id makes each name unique. Daemon threads keep the pool from holding
                // the JVM open.
                t.setName(DefaultConsumerLeasing.class.getSimpleName() + " renew (" + t.getId() + ")");
                t.setDaemon(true);
                return t;
            }
        };
        
        // hand off directly so the pool grows to max; when saturated the submitting thread runs the renewal
        s_threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, idleTimeoutSeconds, 
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory,
            new ThreadPoolExecutor.CallerRunsPolicy());
    }
    
    //minimal partial lease receipt check.
    private static final int MIN_LEASE_DURATION = 180000;  // 3 minutes in msec

    /**
     * Starts the renewal thread immediately, so leases added right after construction are picked
     * up on the first pass.
     */
    DefaultConsumerLeasing()
    {
        m_renewalThread = new Thread(new Runnable() {

            public void run()
            {
                NotificationUtil.logThreadStarts(m_renewalThread.getName());
                try
                {
                    // Leaves only on interrupt or after dispose sets m_stopping. Any other error
                    // in a pass is logged, and the next pass begins.
                    for (;;)
                    {
                        try
                        {
                            Set<Lease> leaseSetCopy = null;
                            synchronized (m_leaseSet)
                            {
                                // Set a timer to expire before the minimum lease duration times 60% to ensure
                                // that re-subscription is done in time to avoid losing notifications
                                long waitTime = (m_minLeaseDuration * 4) / 10;
                                // With the default 300000 ms minimum the wait is 120000 ms. A
                                // minimum lowered to 240000 gives 96000 ms, so renewal happens
                                // well before the shortest lease ends.
                                s_logger.finer("Renewing notification leases in " + waitTime + " milliseconds");
                                try
                                {
                                    // Waiting releases the lock, so adds and removes can proceed.
                                    // A timeout, dispose's notifyAll or a spurious wakeup all lead
                                    // to the stop check below.
                                    m_leaseSet.wait(waitTime);
                                } catch (InterruptedException e)
                                {
                                    s_logger.info("Notification lease renewal thread has been interrupted.");
                                    break;
                                }
                                if (m_stopping)
                                {
                                    s_logger.info("Notification lease renewal thread has been told to stop.");
                                    break;
                                }
                                s_logger.finer("Renewing notification leases...");
                                // The copy lets renewals run without holding the lock. Leases
                                // added after this point wait for the next pass.
                                leaseSetCopy = new HashSet<Lease>(m_leaseSet);
                            } // unlock

                            //  add lease renewals to threadpool
                            ++renewalPass;
                            for (Lease lease:leaseSetCopy)
                            {
                                // When all 256 threads are busy, CallerRunsPolicy runs the renewal
                                // on this timer thread, which delays the rest of the pass and the
                                // next wait.
                                s_threadPool.execute(new LeaseRenewer(lease));
                            }
                            
                            // Log threadpool stats
                            s_logger.fine("Active Thread Count for DefaultConsumingLeasing threadpool: " + s_threadPool.getActiveCount() + 
                                      NL + "Current Pool Size for DefaultConsumingLeasing threadpool: " + s_threadPool.getPoolSize() +
                                      NL + "Largest Pool Size for DefaultConsumingLeasing threadpool: " + s_threadPool.getLargestPoolSize());

                        } // try
                        catch (Throwable e)
                        {
                            NotificationUtil.logThreadContinuesAfterCatch(m_renewalThread.getName(), e);
                        }
                    }
                }  // try
                catch (Throwable e)
                {
                    NotificationUtil.logThreadStopsUnexpectedly(m_renewalThread.getName(), e);
                }
                finally
                {
                    NotificationUtil.logThreadStops(m_renewalThread.getName());
                }
            }
        });
        m_renewalThread.setDaemon(true);
        m_renewalThread.setName("DefaultConsumerLeasing renewal timer thread");
        m_renewalThread.start();
    }

    /**
     * 
     * Lease renewal task, run on the shared threadpool for a single lease.
     * A lease whose renewal fails again after a previous failure is removed from the renewal list.
     *
     */
    private class LeaseRenewer implements Runnable
    {
        private final Lease m_lease;

        private LeaseRenewer(Lease l)
        {
            m_lease = l;
        }

        public void run()
        {           
            // Start of the wall-clock time for this attempt, which goes into the statistics below.
            long startTime = System.currentTimeMillis();  // can't relay on lease stats to take care of this for us
            boolean attemptSuccessful = false;   
            boolean priorFailure = false;
            
            synchronized(m_failedLeaseSet)
            {
                // Taking the lease out here means a success clears any earlier failure mark, and a
                // failure must re-add it.
                priorFailure = m_failedLeaseSet.remove(m_lease);
            }
            
            try
            {
                m_lease.renew(m_leaseRenewalDuration);
                long leaseDuration = m_lease.getExpiration() - System.currentTimeMillis();
                s_logger.fine("Lease renewed for " + leaseDuration + " msec with producer [" + m_lease + "]");
                attemptSuccessful = true;
                
                if (priorFailure)
                {
                    s_logger.log(Level.FINE, "Lease successfully renewed after previous failure. (" + m_lease + ")");
                }

            } catch (LeaseDeniedException e)
            {
                s_logger.log(Level.WARNING, "Could not renew lease for notification (1)." + "(" + m_lease + ")"
                        + " Removing lease from the lease renewal list.  Details: " + e, e);
                // Denied leases are dropped from local renewal only; no cancel is sent.
                removeSubscriptionLease(m_lease);
            } catch (UnknownLeaseException e)
            {
                s_logger.log(Level.WARNING, "Could not renew lease for notification (2)." + "(" + m_lease + ")"
                        + " Removing lease from the lease renewal list.  Details: " + e, e);
                removeSubscriptionLease(m_lease);
            } catch (RemoteException e)
            {
                s_logger.log(Level.WARNING, "Could not renew lease for notification (3)." + "(" + m_lease + ")"
                        + " Removing lease from the lease renewal list.  Details: " + e, e);
                
                // The first RemoteException only marks the lease. If the next pass fails again,
                // priorFailure is true and the lease is removed. A success in between resets the
                // count.
                if (priorFailure)
                {
                    // punt it this way.
                    removeSubscriptionLease(m_lease);
                }
                else
                {
                    synchronized(m_failedLeaseSet)
                    {
                        m_failedLeaseSet.add(m_lease);
                    }
                }
            } catch (Throwable e)
            {
                s_logger.log(Level.WARNING, "Could not renew lease for notification (4)." + "(" + m_lease + ")"
                        + " Will retry.  Details: " + e, e);
                
                // Same two-strike rule as RemoteException, applied to any other error.
                if (priorFailure)
                {
                    // punt old connections
                    removeSubscriptionLease(m_lease);
                }
                else
                {
                	synchronized(m_failedLeaseSet)
                    {
                        m_failedLeaseSet.add(m_lease);
                    }
                }
            }
            
            //  log stats.
            long executionTime = System.currentTimeMillis() - startTime;
            
            String statsLogMessage = null;
            // Both the timer thread and pool threads reach these shared counters, so every update
            // is made under statsLock.
            synchronized(statsLock)
            {
                if (attemptSuccessful)
                {
                    leaseAttemptsSuccessful += 1;
                    // Incremental mean with integer division. From an average of 100 over one
                    // success, a 300 ms attempt makes n equal to 2 and delta 100, giving 200.
                    long delta = (executionTime - avgSuccessfulRenewalExecutionTime) / leaseAttemptsSuccessful;
                    avgSuccessfulRenewalExecutionTime += delta;
                }
                else
                {
                    leaseAttemptsFailed += 1;
                    long delta = (executionTime - avgFailedRenewalExecutionTime) / leaseAttemptsFailed;
                    avgFailedRenewalExecutionTime += delta;
                }
                
                if (maxRenewalExecutionTime < executionTime)  maxRenewalExecutionTime = executionTime;
                // Because the minimum starts at Long.MAX_VALUE, the first attempt always sets it.
                if (minRenewalExecutionTime > executionTime)  minRenewalExecutionTime = executionTime;
                
                statsLogMessage = "Lease Renewal Statistics: " + 
                        " Pass=" + renewalPass +
                        "  Current=" + executionTime + 
                        "  Success Avg=" + avgSuccessfulRenewalExecutionTime + "(" + leaseAttemptsSuccessful + ")" + 
                        " Fail Avg=" + avgFailedRenewalExecutionTime + "(" + leaseAttemptsFailed + ")" +
                        "  Min=" + minRenewalExecutionTime + 
                        "  Max=" + maxRenewalExecutionTime;
            }
            
            s_logger.fine(statsLogMessage);
        }
    }

    /**
     * The lease joins the next renewal pass. Errors are logged, not thrown.
     */
    public void addSubscriptionLease(Lease lease, LeaseListener listener)
    {
        try
        {
            synchronized (m_leaseSet)
            {
                m_leaseSet.add(lease);
            }
            // Keep track of how short a lease duration we get so that we can renew with good margin
            long now = System.currentTimeMillis();
            long leaseDuration = lease.getExpiration() - now;
            // A lease already past its expiration is still kept; it is only logged here.
            if (leaseDuration < 0)
            {
                s_logger.fine("leaseDuration was negative! lease.getExpiration() = " + lease.getExpiration() + 
                               ",  now = " + now );
            }
            // Only durations above 180000 ms and below the current minimum lower it. A 240000 ms
            // lease sets it to 240000, while a 120000 ms lease leaves it unchanged.
            if ((leaseDuration < m_minLeaseDuration) && leaseDuration > MIN_LEASE_DURATION)
            {
                s_logger.info("Reducing minimum notification lease duration to " + leaseDuration + " milliseconds");
                m_minLeaseDuration = leaseDuration;
            }
        } catch (Throwable th)
        {
            s_logger.log(Level.WARNING, "Unexpected exception while trying to add lease.  Details:" + th, th);
        }
    }

    public void cancelSubscriptionLease(Lease lease)
    {
        try
        {
            // The new Exception only puts the caller's stack trace into the log.
            s_logger.log(Level.INFO, "Cancelling subscription lease for (" + lease.toString(), new Exception());
            synchronized (m_leaseSet)
            {
                // Removed before the remote cancel, so the lease is no longer renewed even if
                // cancel fails.
                m_leaseSet.remove(lease);
            }
            lease.cancel();
        } catch (UnknownLeaseException e)
        {
            s_logger.log(Level.WARNING, "attempt to remove unknown lease:" + e, e);
        } catch (RemoteException e)
        {
            // The provider may have gone away.  No big deal
            s_logger.log(Level.WARNING, "RemoteException while trying to remove lease (may be normal; producer may be gone):" + e, e);
        } catch (Throwable th)
        {
            // The provider may have gone away.  No big deal
            s_logger.log(Level.WARNING, "Unexpected exception while trying to remove lease (may be normal; producer may be gone):" + th, th);
        }
    }

    /**
     * Unlike cancelSubscriptionLease, it sends no cancel to the producer. The lease is just no
     * longer renewed.
     */
    public void removeSubscriptionLease(Lease lease)
    {
        try
        {
            s_logger.log(Level.INFO, "Removing subscription lease for (" + lease.toString(), new Exception());
            synchronized (m_leaseSet)
            {
                m_leaseSet.remove(lease);
            }
        } catch (Throwable th)
        {
            s_logger.log(Level.WARNING, "Could not remove lease subscription.  Details: " + th, th);
        }
    }

    /**
     * Under one lock it snapshots the leases, marks the engine as stopping, empties the set and
     * wakes the timer so it exits. Then it cancels each lease outside the lock.
     */
    public void dispose() throws NotificationException, RemoteException
    {
        Set<Lease> toCancel = null;
        synchronized (m_leaseSet)
        {
            toCancel = new HashSet<Lease>(m_leaseSet);
            m_stopping = true;
            m_leaseSet.clear();
            m_leaseSet.notifyAll();
        }
        if (toCancel.size() > 0)
        {
            s_logger.info("Cancelling leases on dispose: " + toCancel.size());
            for (Lease lease : toCancel)
            {
                try
                {
                    lease.cancel();
                } catch (UnknownLeaseException e)
                {
                    s_logger.log(Level.WARNING, "attempt to remove unknown lease:" + e, e);
                } catch (RemoteException e)
                {
                    // The server may be gone so this might be normal - no big deal
                    s_logger.log(Level.WARNING, "RemoteException while trying to remove lease:" + e, e);
                }
            }
        } 
    }

    /**
     * Drops every lease locally without cancelling, so none is renewed again.
     */
    public void debugForgetAllLeases()
    {
        synchronized (m_leaseSet)
        {
            m_leaseSet.clear();
        }
    }
    
    /**
     * Renewal statistics guarded by statsLock. renewalPass is advanced by the timer thread once
     * per pass.
     */
    private long leaseAttemptsSuccessful = 0;
    private long leaseAttemptsFailed = 0;
    private long avgSuccessfulRenewalExecutionTime = 0;
    private long avgFailedRenewalExecutionTime = 0;
    private long minRenewalExecutionTime = Long.MAX_VALUE;
    private long maxRenewalExecutionTime = 0;
    private long renewalPass = 0;
    private final Object statsLock = new Object();
    
}
