package com.dratetro.workgroup.setup;

import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Control mechanism for sleeping Work Group capabilities.
 * <p>
 * <h2>Concepts</h2>
 * <dl>
 * <dt>Sleeping</dt>
 * <dd>the act of temporarily disabling a Work Group capability for a period of time.</dd>
 * <dt>Sleep Request</dt>
 * <dd>a request to sleep a particular Work Group capability for a period of time.</dd>
 * <dt>Sleep Period</dt>
 * <dd>the characteristics of a sleep period (i.e end time).</dd>
 * <dt>Waking</dt>
 * <dd>the act of re-enabling a previously disabled capability.</dd>
 * </dl>
 * <p>
 * Usage scenario:
 * <ol>
 * <li><tt>WorkgroupCapabilityControl<em>wcc</em> = <tt>WorkgroupCapabilityControl</tt>.<em>getInstance()</em>;</tt></li>
 * <li>request sleep operation - via <tt><em>wcc</em>.<em>sleep(<em>request</em>)</em></tt>.</li>
 * <li>cancel sleep operation - via <tt><em>wcc</em>.<em>release(<em>request</em>)</em></tt>.</li>
 * </ol>
 * 
 */
public class WorkgroupCapabilityControl {

    /**
     * The period of a sleep, described by the time at which it ends.
     * <p>
     * <h2>Immutable</h2>
     * This structure is immutable. ie: it cannot be changed, values are read-only.
     * 
     */
    public static class SleepPeriod {
        // -----------------------------------------------------
        // Private
        // -----------------------------------------------------

        private final Date m_endTime;

        SleepPeriod( long timeout )
        {
            Date now = new Date();
            // The end time is fixed at construction, so a request's period starts when it is
            // created, not when it is submitted.
            m_endTime = new Date( now.getTime() + timeout );
        }

        SleepPeriod( Date endTime )
        {
            m_endTime = endTime;
        }

        // -----------------------------------------------------
        // Public
        // -----------------------------------------------------

        /**
         * Retrieve the time left before the request is nullified.
         * 
         * @return amount of time left in this period. 0 if the request timeout has elapsed.
         */
        public long getRemainingTime()
        {
            // always calculate from now, never let caller decide the current time
            Date now = new Date();

            // calculate the remaining time
            long delta = m_endTime.getTime() - now.getTime();

            // Clamped at zero, so an elapsed period reports 0 rather than a negative value.
            return (0L < delta ? delta : 0L);
        }

        /**
         * Retrieve the time this sleep period will end.
         * 
         * @return the time this sleep period will end.
         */
        public Date getEndTime()
        {
            return m_endTime;
        }

        /**
         * Indicate whether this sleep period ends after the specified sleep period.
         * 
         * @param rhs
         *            the sleep period to compare with.
         * @return true if this sleep period ends strictly after the specified sleep period; false
         *         otherwise.
         */
        boolean endsAfter( SleepPeriod rhs )
        {
            // Strict comparison: equal end times give false.
            return m_endTime.after( rhs.m_endTime );
        }

    }// class SleepPeriod

    /**
     * A request to sleep a particular Work Group capability.
     * <p>
     * Contains the various attributes that might be needed to describe a sleep request.
     * <p>
     * <h2>Immutable</h2>
     * This structure is immutable (not that immutability is guaranteed by the language). ie: it cannot be changed,
     * values are read-only. If a sleep request needs to be made with different
     * timings/parameters/etc, a new request object should be created.
     * 
     */
    public static class SleepRequest {

        // -----------------------------------------------------
        // Private
        // -----------------------------------------------------

        //
        // Attributes of this sleep request.
        //

        private SleepPeriod m_period;

        // -----------------------------------------------------
        // Public Constructors
        // -----------------------------------------------------

        /**
         * Construction from specified timeout.
         * 
         * @param timeout
         *            number of milliseconds from now that the sleep will be nullified
         */
        public SleepRequest( long timeout )
        {
            // A timeout of zero or less gives an end time that has already passed, so such a
            // request is dropped at the next update.
            m_period = new SleepPeriod( timeout );
        }

        // -----------------------------------------------------
        // Public
        // -----------------------------------------------------
        public SleepPeriod getSleepPeriod()
        {
            return m_period;
        }

        // -----------------------------------------------------
        // Package
        // -----------------------------------------------------

        /**
         * Retrieve the time this sleep period will end.
         * 
         * @return the time this sleep period will end.
         */
        Date getEndTime()
        {
            return m_period.getEndTime();
        }

    };// class SleepRequest

    /**
     * Request provided to sleep listeners.
     * 
     */
    public static class SleepListenerRequest {
        // -----------------------------------------------------
        // Private
        // -----------------------------------------------------

        private SleepPeriod m_period;

        // -----------------------------------------------------
        // Package Constructors
        // -----------------------------------------------------
        SleepListenerRequest( SleepPeriod period )
        {
            m_period = period;
        }

        // -----------------------------------------------------
        // Package
        // -----------------------------------------------------
        SleepPeriod getSleepPeriod()
        {
            return m_period;
        }

    }// class SleepListenerRequest

    /**
     * Listener mechanism to allow external objects to receive notification of when the Work Group capabilities should
     * be put to sleep and when they should wake up.
     * <p>
     * When the first {@link SleepRequest} is processed this listener is notified via {@link #sleep} and when no
     * {@link SleepRequest} remains outstanding this listener is notified via {@link #wake}.
     * <p>
     * Applications of the Work Group framework should implement and plug into this mechanism to receive maximum benefit.
     * 
     */
    public interface ISleepListener {

        /**
         * Called when the capability should be put to sleep for the specified period.
         * 
         * @param request
         *            the details of the request.
         */
        void sleep( SleepListenerRequest request );

        /**
         * Called when the previous sleep request period has elapsed and the capability should be woken-up (return to
         * normal operation).
         */
        void wake();

    }

    /**
     * Models an active sleep period: one daemon timer that fires at the period's end time. The
     * daemon timer does not keep the JVM alive.
     */
    private class Sleep {
        // -----------------------------------------------------
        // Private
        // -----------------------------------------------------
        private final SleepListenerRequest m_sleepListenerRequest;

        private final Timer m_timer;

        // -----------------------------------------------------
        // Package Constructors
        // -----------------------------------------------------
        Sleep( Date endTime )
        {
            m_sleepListenerRequest = new SleepListenerRequest( new SleepPeriod( endTime ) );
            m_timer = new Timer( true /* daemon thread */);

            // The task calls timeout(), which takes the mutex on the timer's thread.
            m_timer.schedule( new TimerTask() {
                @Override
                public void run()
                {
                    timeout();
                }
            }, endTime );
        }

        // -----------------------------------------------------
        // Package
        // -----------------------------------------------------
        SleepListenerRequest getSleepListenerRequest()
        {
            return m_sleepListenerRequest;
        }

        Timer getTimer()
        {
            return m_timer;
        }

    }// class Sleep

    // -----------------------------------------------------
    // Private
    // -----------------------------------------------------
    private static final Logger s_logger = Logger.getLogger( WorkgroupCapabilityControl.class.getPackage().getName() );

    /**
     * One control per JVM; the constructor is private, so getInstance is the only way to obtain
     * it.
     */
    private static final WorkgroupCapabilityControl s_instance = new WorkgroupCapabilityControl();

    private final Object m_mutex = new Object();

    private final IdentityHashMap<ISleepListener, Object> m_mapListeners = new IdentityHashMap<ISleepListener, Object>();

    /**
     * Identity maps mean that release works only with the same request object passed to sleep,
     * never with an equal-looking one. Values are unused.
     */
    private final IdentityHashMap<SleepRequest, Object> m_mapRequests = new IdentityHashMap<SleepRequest, Object>();

    private Sleep m_sleep = null;

    // -----------------------------------------------------
    // Private Constructors
    // -----------------------------------------------------
    private WorkgroupCapabilityControl()
    {
    }

    // -----------------------------------------------------
    // Public
    // -----------------------------------------------------
    /**
     * The capability control instance of this JVM.
     */
    public static WorkgroupCapabilityControl getInstance()
    {
        return s_instance;
    }

    /**
     * Issue a request that the Work Group capabilities be temporarily disabled for the specified time-out period.
     * <p>
     * If the capability control is currently awake then it will notify its listeners (via
     * {@link ISleepListener#sleep}) to sleep the services.
     * <p>
     * Or, if the capability control is currently asleep then the listeners receive no further sleep notification;
     * when the current period times out while requests are still outstanding, a new sleep period is started.
     * <p>
     * Clients wishing to explicitly wake a capability before the request has timed out must keep a copy of it and
     * issue a {@link #release} request with the original request object.
     * 
     * @param request
     *            the sleep parameters.
     */
    public void sleep( SleepRequest request )
    {
        if ( null == request ) {
            throw new NullPointerException( "request" );
        }

        synchronized ( m_mutex ) {
            // Adding the same object again has no further effect.
            m_mapRequests.put( request, null );
            update( false /* isTimeout */);
        }
    }

    /**
     * Issue a request to cancel a previous request to sleep.
     * <p>
     * If this was the last remaining request then sleep listeners will be notified of the change
     * via their {@link ISleepListener#wake} method.
     * <p>
     * The supplied request must be the same object that was used to issue the original sleep request.
     * 
     * @param request
     *            the details of the request to wake. An exception is thrown if <tt>null</tt>.
     */
    public void release( SleepRequest request )
    {
        if ( null == request ) {
            throw new NullPointerException( "request" );
        }

        synchronized ( m_mutex ) {
            // Releasing an unknown or already expired request does nothing and triggers no
            // listener calls.
            if ( m_mapRequests.containsKey( request ) ) {
                m_mapRequests.remove( request );
                update( false /* isTimeout */);
            }
        }
    }

    /**
     * Indicate whether the capabilities are currently asleep.
     * 
     * @return <tt>true</tt> if a sleep period is currently active; otherwise, false.
     */
    boolean isSleeping()
    {
        synchronized ( m_mutex ) {
            return null != m_sleep;
        }
    }

    /**
     * Add a sleep listener which is notified when the work group capability is issued
     * sleep/wake requests.
     * <p>
     * Listeners that are added while the capabilities are asleep will be immediately
     * notified via their {@link ISleepListener#sleep} method.
     * 
     * @param listener
     *            the listener to add.
     */
    public void addListener( ISleepListener listener )
    {
        if ( null == listener ) {
            throw new NullPointerException( "listener" );
        }

        synchronized ( m_mutex ) {
            m_mapListeners.put( listener, null );
            // The mutex is reentrant, so the nested lock in isSleeping is allowed. A late listener
            // receives the current period straight away.
            if ( isSleeping() ) {
                // Listener callbacks run while the mutex is held, so a listener that waits on
                // another thread using this control can deadlock.
                listener.sleep( m_sleep.getSleepListenerRequest() );
            }
        }
    }

    /**
     * Reveal whether this sleep listener is included in the work group capability sleep/wake mechanism.
     * 
     * @param listener
     *            the listener to check for.
     * @return <tt>true</tt> if this listener is currently added to the work group capability sleep/wake
     *         mechanism; otherwise, false.
     */
    boolean containsListener( ISleepListener listener )
    {
        if ( null == listener ) {
            throw new NullPointerException( "listener" );
        }

        synchronized ( m_mutex ) {
            return m_mapListeners.containsKey( listener );
        }
    }

    /**
     * Remove a previously registered sleep listener from this work group capability.
     * 
     * @param listener
     *            the listener to remove.
     */
    public void removeListener( ISleepListener listener )
    {
        if ( null == listener ) {
            throw new NullPointerException( "listener" );
        }

        synchronized ( m_mutex ) {
            m_mapListeners.remove( listener );
        }
    }

    // -----------------------------------------------------
    //
    // Private
    //
    // -----------------------------------------------------
    private void timeout()
    {
        synchronized ( m_mutex ) {
            update( true /* isTimeout */);
        }
    }

    private void update( boolean isTimeout )
    {
        synchronized ( m_mutex ) {
            updateRequests();
            // Expired requests are purged first, so an empty map here means that every request is
            // released or elapsed.
            if ( 0 < m_mapRequests.size() ) {
                if ( isTimeout ) {
                    s_logger.fine( "Timeout algorithm woke, but requests still active. Going back to sleep to try again." );
                    // After a timeout, the old Sleep is discarded so that sleep() starts a new
                    // period that ends at the latest remaining end time. Listeners get a fresh
                    // sleep notice, not a wake.
                    m_sleep = null;
                }
                // While already sleeping, a new request never extends the current period. It is
                // picked up when the timer fires.
                sleep();
            }
            else {
                // Also cancels the timer when the last request is released early.
                wake();
            }
        }// synchronized

    }

    private void updateRequests()
    {
        synchronized ( m_mutex ) {
            Date now = new Date();
            for ( Iterator it = m_mapRequests.keySet().iterator(); it.hasNext(); ) {
                SleepRequest request = (SleepRequest) it.next();
                // A request that ends exactly now counts as expired.
                if ( !request.getEndTime().after( now ) ) {
                    it.remove();
                }
            }
        }
    }

    private void sleep()
    {
        synchronized ( m_mutex ) {
            // The map is non-empty here, which getMaxEndTime depends on.
            if ( !isSleeping() ) {
                Date maxEnd = getMaxEndTime();
                m_sleep = new Sleep( maxEnd );
                sleepListeners( m_sleep.getSleepListenerRequest() );
            }
        }// synchronized
    }

    private void sleepListeners( SleepListenerRequest request )
    {
        synchronized ( m_mutex ) {

            for ( Iterator it = m_mapListeners.keySet().iterator(); it.hasNext(); ) {
                ISleepListener listener = (ISleepListener) it.next();
                try {
                    // Each listener is isolated, so one that throws does not stop the others from
                    // being notified.
                    listener.sleep( request );
                }
                catch ( Exception e ) {
                    String msg = "Unexpected exception thrown by sleep listener when requested to sleep.";
                    s_logger.log( Level.WARNING, msg, e );
                }
            }
        }
    }

    private void wake()
    {
        synchronized ( m_mutex ) {
            if ( isSleeping() ) {
                // The timer is cancelled before m_sleep is cleared, so a stale task cannot start a
                // second timeout for this period.
                m_sleep.getTimer().cancel();
                m_sleep = null;

                wakeListeners();
            }
        }
    }

    private void wakeListeners()
    {
        synchronized ( m_mutex ) {

            for ( Iterator it = m_mapListeners.keySet().iterator(); it.hasNext(); ) {
                ISleepListener listener = (ISleepListener) it.next();
                try {
                    listener.wake();
                }
                catch ( Exception e ) {
                    s_logger.log( Level.WARNING, "Unexpected exception thrown by sleep listener while waking.", e );
                }
            }
        }
    }

    //
    // Locate the maximum end time of all current requests.
    //
    private Date getMaxEndTime()
    {
        Iterator it = m_mapRequests.keySet().iterator();
        // Throws NoSuchElementException if there are no requests; callers must check that at least
        // one remains.
        SleepRequest firstRequest = (SleepRequest) it.next();
        Date maxEnd = firstRequest.getEndTime();

        while ( it.hasNext() ) {
            SleepRequest request = (SleepRequest) it.next();
            Date end = request.getEndTime();
            // For example, requests ending at 10s and 30s from now give a single period ending at
            // 30s.
            if ( end.after( maxEnd ) ) {
                maxEnd = end;
            }
        }
        return maxEnd;
    }

}
