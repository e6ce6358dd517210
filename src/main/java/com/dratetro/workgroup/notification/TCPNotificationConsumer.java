/*
 * Runs the TCP side of a notification consumer. It binds a local server socket, sends its address
 * to each producer through remote interested and uninterested calls, and reads the notifications
 * producers push back over non-blocking sockets. Subscribe, unsubscribe, producerAdded and the
 * heartbeat check build RemoteJobs under m_synch and then queue them on m_remoteJobQueue for
 * RemoterThread, which hands each job to a per-producer worker thread. SelectorThread accepts
 * connections and reads bytes into readers, then queues ready readers on m_readyReaderQueue for
 * DeliveryThread to drain. The producer and subscription tables are shared under m_synch, and each
 * queue is guarded by its own monitor.
 */
package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.framework.concurrent.ICallable;
import com.dratetro.workgroup.framework.concurrent.SimpleSerialExecutor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;

/**
 * Notification consumer that receives notifications from producers over TCP sockets.
 */
class TCPNotificationConsumer
    extends AbstractNotificationConsumer
    implements INotificationListener
{

    /**
     * Holds contents of producer request for sending to remoter thread.
     */
    class RemoteJob
    {
        /**
         * Pairs a producer's service ID with the request to send to it. isInterested picks between
         * the remote interested and uninterested calls the worker makes later. Null arguments are
         * rejected here, so toString and the worker code can dereference both fields without
         * checks.
         */
        RemoteJob(boolean isInterested, ServiceID serviceID,
                  TCPProducerRequest request)
        {
            if (null == serviceID || null == request)
            {
                throw NotificationUtil.logAssertAndMakeExc(
                    "RemoteJob with null serviceID or request");
            }
            m_isInterested = isInterested;
            m_serviceID = serviceID;
            m_request = request;
        }

        /**
         * Gives callers such as producerAdded the topic and filter arrays built into the request.
         */
        TCPProducerRequest getRequest()
        {
            return m_request;
        }

        ServiceID getServiceID()
        {
            return m_serviceID;
        }

        void setServiceID(ServiceID id)
        {
            m_serviceID = id;
        }

        /**
         * Used in nearly every log line of the remoter and worker threads. It prints the service
         * ID, the interest flag and the request's own text.
         */
        public String toString()
        {
            return "TCPPRODUCERREQUEST: serviceID:" + m_serviceID +
                ", interested:" + m_isInterested + NotificationUtil.NL +
                m_request.toString();
        }

        /**
         * True if request is for isInterested, false if for isUninterested.
         */
        private boolean m_isInterested;
        /**
         * ServiceID of the producer.
         */
        private ServiceID m_serviceID;
        /**
         * The request to be processed in an asynchronous thread
         */
        private TCPProducerRequest m_request;
    }; // RemoteJob

    /**
     * Encapsulation of one thread, which takes requests from an internal queue
     * and makes RPC's against producers.
     */
    private class RemoterThread
        extends Thread
    {
        /**
         * The thread starts itself at the end of construction, so it is already waiting for jobs
         * when the outer constructor's new RemoterThread() returns. It is a daemon, so it does not
         * keep the JVM alive. m_connectWait is already filled in when it is logged, because field
         * initializers run before the rest of the constructor body.
         */
        RemoterThread() throws NotificationException
        {
            super("TCPNotificationConsumer Remoter thread");
            setDaemon(true);
            // Set before start() so the first check of the run loop sees true.
            m_isRunning = true;


            m_logger.info("RemoterThread starting with connection wait time:" +
                          m_connectWait + "for:" + TCPNotificationConsumer.this.toString() );

            start();

        } // constructor

        /**
         * The interrupt wakes the wait on m_remoteJobQueue in doOneRemoterIteration. Its catch
         * also clears the flag and returns, so the loop ends even if the thread was blocked when
         * dispose was called.
         */
        void dispose()
        {
            m_isRunning = false;
            interrupt();
        } // dispose

        /**
         * A failure in one iteration is logged and the loop carries on. The outer catch only sees
         * throwables raised outside the per-iteration try, for example from the logging calls
         * themselves.
         */
        public void run()
        {
            NotificationUtil.logThreadStarts(getName());

            try
            {
                while (m_isRunning)
                {
                    try
                    {
                        doOneRemoterIteration();
                    }
                    catch (Throwable t)
                    {
                        NotificationUtil.logThreadContinuesAfterCatch(getName(), t);
                    }
                }
            }
            catch (Throwable t)
            {
                NotificationUtil.logThreadStopsUnexpectedly(getName(), t);
            }
            finally
            {
                NotificationUtil.logThreadStops(getName());
            }
        } // run

        /**
         * Blocks until a job is queued and then takes it off under the queue's monitor. Under
         * m_synch it files the job into the producer table's per-producer job list. If no worker
         * thread serves that producer yet, it marks one as assigned and starts it. Jobs for one
         * producer therefore run one at a time in queue order, while different producers get
         * separate workers.
         */
        private void doOneRemoterIteration()
        {
            final RemoteJob job;

            // Pluck job from queue
            synchronized (m_remoteJobQueue)
            {
                // A while loop, not an if, so the emptiness test is repeated after any wakeup
                // before removeFirst is called.
                while (m_remoteJobQueue.isEmpty())
                {
                    try
                    {
                        m_remoteJobQueue.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // intentionally shutting down; assume dispose() called
                        m_isRunning = false;
                        return;
                    }
                }
                // FIFO order. subscribe, unsubscribe, producerAdded and reInitiateContact all add
                // at the tail.
                job = m_remoteJobQueue.removeFirst();
            }

            // Check that the producer is still in the producer table, queue the
            // job for it and start a worker thread if none is assigned yet.
            synchronized (m_synch)
            {
                // Looked up again by service ID because the producer may have been removed since
                // the job was queued.
                final ServiceItem producerItem = m_producerTable.getServiceItem(job.getServiceID());

                // The serviceId in the queue may be that of an old production
                // instance which no longer exists. Simply throw away
                if (null == producerItem)
                {
                    m_logger.warning("Null ServiceItem in producer table:  " + job + "for:" + TCPNotificationConsumer.this.toString() );
                    return;
                }

                try
                {
                    // If queueing fails, the failure is only logged and execution still reaches
                    // the thread-assignment check below.
                    m_producerTable.queueJob(producerItem, job);
                    m_logger.info("RCQ: Remoter thread queued job:" + job + "for:" + TCPNotificationConsumer.this.toString() );
                }
                catch ( NotificationException e )
                {
                    m_logger.log( Level.WARNING, "Unable to queue job in producer table:" + job + "for:" + TCPNotificationConsumer.this.toString(), e);
                }

                // If there is not an associated thread, assign thread and queue
                // up job for it
                if (!m_producerTable.isThreadAssignedToList(producerItem))
                {
                    m_logger.info("RCW: Associating thread to producer for job:" + job + "for:" + TCPNotificationConsumer.this.toString() );

                    try {
                        m_producerTable.setThreadAssignedToList(producerItem, true);
                    } catch ( NotificationException e )
                    {
                        m_logger.log( Level.WARNING, "Could not associate thread and job queue for job:" + job + "for:" + TCPNotificationConsumer.this.toString(), e);
                    }


                    // Create thread and start it
                    Thread t = new Thread(new Runnable() {
                        // Worker body. It loops taking jobs from this producer's list and exits
                        // when the list is empty, clearing the assignment flag, or when the table
                        // throws. producerItem is captured from the enclosing call, so the worker
                        // serves that one ServiceItem for its whole life.
                        public void run() {

                            m_logger.info("RCW: " + Thread.currentThread().getId() + " for job:" + job + "for:" + TCPNotificationConsumer.this.toString() );

                            try
                            {
                                // Ends only through the return on an empty list, the break on a
                                // table error, or a throwable reaching the outer catch.
                                while ( true ) {

                                    // Try to pick off another job
                                    RemoteJob job = null;
                                    // hasMoreJobs, getJob and the reset of the assignment flag
                                    // share one hold of m_synch, so a job added concurrently by
                                    // doOneRemoterIteration cannot fall between them.
                                    synchronized (m_synch) {
                                        try {

                                            // Check for another job
                                            if ( m_producerTable.hasMoreJobs( producerItem ) ) {
                                                // Get job so we can decide if we need to wait for the connection
                                                job = m_producerTable.getJob( producerItem );
                                            }

                                            // No more jobs; remove the association and finish
                                            if ( null == job )
                                            {
                                                // Cleared before returning, so the next job for this
                                                // producer makes doOneRemoterIteration start a fresh
                                                // worker.
                                                m_producerTable.setThreadAssignedToList( producerItem, false );
                                                return;
                                            }
                                        }
                                        catch (NotificationException e) {

                                            // Something has gone wrong, probably in finding the producer. There are no
                                            // more jobs so unassociate the thread and break from the loop
                                            m_logger.log( Level.INFO, "Error finding producer in table for job:" + job  + "for:" + TCPNotificationConsumer.this.toString(), e );
                                            try {
                                                m_producerTable.setThreadAssignedToList( producerItem, false );
                                            } catch (NotificationException ns) {
                                                m_logger.log( Level.SEVERE, "Producer associated to thread which has exited for job:" + job + "for:" + TCPNotificationConsumer.this.toString(), ns );
                                            }

                                            // Leaves the loop, and the finally block logs that the
                                            // worker is no longer tied to the producer.
                                            break;
                                        }

                                        m_logger.info("RCW " + Thread.currentThread().getId() + " selected job " + job + "for:" + TCPNotificationConsumer.this.toString() );
                                    }

                                    // Wait for connection. If it never comes or is aborted, proceed
                                    // anyway in case we can recover the producer.
                                    try {

                                        // Let job check what it needs to and do its thing
                                        if ( !jobSelected( job ) ) {
                                            // A false result means the producer left the table or
                                            // the pending-connection handling threw. The job is
                                            // dropped and the next one is taken.
                                            continue;
                                        }

                                        // If job is Interested then wait for connection to proceed. We
                                        // do not need to wait for uninterest jobs as we will not need
                                        // the socket or producer to be in a good state before proceeding.
                                        if (job.m_isInterested) {

                                            // Get TCPTransportInformation
                                            TCPTransportInformation tcpti = (TCPTransportInformation)m_producerTable.getTransportInfo(producerItem);
                                            // The transport info can vanish between jobSelected
                                            // and this point, for example if producerRemoved ran.
                                            // In that case waiting is skipped and the next job is
                                            // taken.
                                            if (tcpti == null) {
                                                m_logger.log(Level.WARNING, "Unexpected null transport on pending connection for job:" + job + "for:" + TCPNotificationConsumer.this.toString());
                                                continue;
                                            }

                                            // Wait up to 100 seconds for the connection
                                            int i = 0; i = 0;
                                            Object waiter = new Object();
                                            // Ends either at the break once the transport reports
                                            // connected, or when i reaches 1000.
                                            while ( i < 1000 ) {
                                                if ( !tcpti.isConnected() ) {
                                                    synchronized ( waiter ) {
                                                        try {
                                                            waiter.wait( 100 );
                                                        } catch (InterruptedException e) {};
                                                        // An interruption is swallowed and still counts as
                                                        // one poll, so interrupts cannot make the wait last
                                                        // longer.
                                                        i++;
                                                    }
                                                } else {
                                                    m_logger.finer("RCW: tcpti.isConnected for:" + job + "for:" + TCPNotificationConsumer.this.toString());
                                                    break;
                                                }
                                            }

                                            // if never connected
                                            if (i > 999) {
                                                // Reached only when the loop ran all 1000 polls,
                                                // since a connected break leaves i at 999 or less.
                                                // After logging, the worker simply continues with
                                                // the next job.
                                                m_logger.info("TCP socket never connected for producer " + producerItem.serviceID + "for:" + TCPNotificationConsumer.this.toString());
                                            }
                                        }
                                    } catch ( Exception e ) {
                                        // Exceptions from jobSelected or from the wait are logged,
                                        // and the while loop moves on to the next job.
                                        m_logger.log( Level.WARNING, "Exception while waiting for producer to connect for:" + TCPNotificationConsumer.this.toString(), e );
                                    }
                                }
                            }
                            catch (Throwable t)
                            {
                                // Catches anything that escaped the inner handlers and logs it.
                                // The finally block then reports the worker's end.
                                m_logger.log(Level.WARNING, "Throwable caught while handling subscription/unsubscription for:" + TCPNotificationConsumer.this.toString(), t);
                            }
                            finally
                            {
                                m_logger.info("RCW:  " + Thread.currentThread().getId() + " unassociated from producer " + producerItem.serviceID + "for:" + TCPNotificationConsumer.this.toString());
                            }
                        }
                    } );

                    // The thread name includes the consumer's toString, so thread dumps show which
                    // consumer the worker belongs to.
                    t.setName("TCP Notification connection request worker thread for:" + TCPNotificationConsumer.this.toString());
                    t.setDaemon( true );

                    t.start();
                }
            }
        } // doOneRemoterIteration

        /**
         * Fills in a missing connect ID from the producer's transport info. If there is still
         * none, the job either waits for another job's pending connect to finish or claims pending
         * itself, so that its own interested call creates the connection. The remote call then
         * runs outside m_synch. Returns false when the producer is gone or the pending handling
         * throws, and true once the remote call has been attempted.
         */
        private boolean jobSelected( RemoteJob job ) {

            ServiceItem producerItem = null;
            TCPTransportInformation tcpti = null;
            String existingConnectID = null;
            synchronized ( m_synch )
            {
                // Get producer item
                producerItem = m_producerTable.getServiceItem(job.getServiceID());
                // The job may refer to a producer instance that has since been removed.
                if (producerItem == null)
                {
                    m_logger.info("TCPNotificationConsumer's RemoterThread: producer " + job.getServiceID() + " ignored: no longer in producer table for:" + TCPNotificationConsumer.this.toString() );
                    return false;
                }

                // Copy over the existing, if any, connectID
                tcpti = (TCPTransportInformation)m_producerTable.getTransportInfo( producerItem );
                if (tcpti != null) {
                    // Read while m_synch is held, so the ID matches the current transport info.
                    existingConnectID = tcpti.getConnectID();
                }

                // If the connectID is null, check to see if we should wait for one
                if (job.m_request.getConnectID() == null) {
                    // A job built by createConnectingRemoteJob carries no ID. If this producer
                    // already has a connection, the job reuses it instead of opening another.
                    job.m_request.setConnectID(existingConnectID);
                }

                // Still null: no connection exists yet for this producer.
                if (job.m_request.getConnectID() == null) {
                    try {

                        // If already pending, we will wait for the connection instead of
                        // attempting to open our own.
                        if ( m_producerTable.isPending( producerItem ))
                        {
                            // m_synch.wait releases the lock, so the job that set pending can take
                            // m_synch in doIsInterested to store its connect ID and clear the
                            // flag. The 100 ms timeout makes this loop re-check the flag on its
                            // own schedule.
                            while ( m_producerTable.isPending( producerItem ) ) {
                                try {
                                    m_synch.wait( 100 );
                                } catch ( InterruptedException e ) {};
                            }

                            // It should be set by now
                            if ( tcpti != null ) {
                                // tcpti was captured before the wait, so this reads the ID the
                                // other job stored on that same object.
                                job.m_request.setConnectID( tcpti.getConnectID());

                                if (tcpti.getConnectID() == null) {
                                    m_logger.warning( "JUST SET CONNECTID IN JOB TO NULL?? for job:" + job +"for:" + TCPNotificationConsumer.this.toString() );
                                }
                            }
                        } else {
                            // Claims the pending slot. This job's interested call will establish
                            // the connection, and a later job that finds no connect ID waits in
                            // the loop above instead of opening a second one.
                            m_producerTable.setPending( producerItem, true );
                            m_logger.finer("TCPNotificationConsumer[" + TCPNotificationConsumer.this.toString() + "] setPending true for:" + job);
                        }

                    } catch ( NotificationException e ) {
                        m_logger.log(Level.WARNING, "Exception on pending connection for:" + TCPNotificationConsumer.this.toString(), e);
                        return false;
                    } catch ( Exception e ) {
                        m_logger.log(Level.SEVERE, "Unexpected exception on pending connection for:" + TCPNotificationConsumer.this.toString(), e);
                        return false;
                    }
                }
            }

            // Checked after leaving m_synch. A null here means the producer had no transport info,
            // and an assertion exception built by NotificationUtil is thrown.
            if ( tcpti == null ) {
                throw NotificationUtil.logAssertAndMakeExc(
                    "null TCPTransportInformation for" + job);
            }

            // The interest flag decides which remote call is made. Both paths deliver subscription
            // updates afterwards.
            if (job.m_isInterested) {
                m_logger.info("RCW: Performing isInterested for job:" + job + "for:" + TCPNotificationConsumer.this.toString() );
                doIsInterested(job, producerItem);
            } else {
                m_logger.info("RCW: Performing isUninterested for job:" + job + "for:" + TCPNotificationConsumer.this.toString() );
                doIsUninterested(job, producerItem);
            }

            return true;
        }

        /**
         * Calls the producer's remote interested method. On failure it clears pending if this job
         * held no connect ID. On success a job without an ID stores the returned connect ID and
         * clears pending. It then refreshes the artificial heartbeat and reports
         * PRODUCER_AVAILABLE for every topic in the request. topics and filters are parallel
         * arrays read with the same index.
         */
        private void doIsInterested(RemoteJob job, ServiceItem producerItem) {

            boolean gotConnection = false;
            try {

                // cast the proxy object we got from the element and get ready
                IRemoteTCPNotificationProducer remoteProducer =
                    (IRemoteTCPNotificationProducer)producerItem.service;
                Class<?>[] topics = job.m_request.getTopics();
                NotificationFilter[] filters = job.m_request.getFilters();

                boolean gotException = false;
                String connectID = null;

                try
                {
                    // Register interest (go remote)
                    m_logger.finer("RCW: interested RPC starts for:" + job + "for:" + TCPNotificationConsumer.this.toString() );
                    // The remote call runs without m_synch, so other threads can use the tables
                    // during this network round trip.
                    connectID = remoteProducer.interested(job.m_request);
                }
                catch (RemoteException e)
                {
                    m_logger.log(Level.FINE, "TCPNotificationConsumer.remoterThread: producer " +
                                job.getServiceID() + " ignored due to RemoteException (producer probably gone) for:" + TCPNotificationConsumer.this.toString() , e);
                    gotException = true;
                }
                catch (NotificationException e)
                {
                    m_logger.log(Level.FINE, "TCPNotificationConsumer.RemoterThread: producer " +
                                job.getServiceID() + " ignored due to NotificationException for:" + TCPNotificationConsumer.this.toString(), e);
                    gotException = true;
                }
                // Only a job with no connect ID can be the one that set pending, so only such a
                // job clears it. This lets jobs waiting in jobSelected stop looping. No
                // PRODUCER_AVAILABLE update is sent after a failure.
                if ( gotException ) {
                    if (job.m_request.getConnectID() == null) {
                        synchronized (m_synch) {
                            m_producerTable.setPending( producerItem, false );
                        }
                    }
                    return;
                }

                // Jobs that already had a connect ID keep the stored one. Only a connecting job
                // records the producer's answer.
                if (job.m_request.getConnectID() == null) {

                    synchronized (m_synch) {

                        m_logger.fine("TCPNotificationConsumer[" + TCPNotificationConsumer.this.hashCode() +
                            "] -- remoterThread: established new ConnectID:" + connectID + "for:" + TCPNotificationConsumer.this.toString() );

                        TCPTransportInformation tcpti = (TCPTransportInformation)
                            m_producerTable.getTransportInfo(producerItem);

                        // Can have null transport info if we have just lost interest in
                        // an unavailable producer.
                        if (tcpti == null) {
                            m_logger.fine("TCPNotificationConsumer.RemoterThread: producer " +
                                job.getServiceID() + " has no transport info (probably producer removed) for:" + TCPNotificationConsumer.this.toString() );
                            return;
                        }

                        // Later jobs for this producer pick up this ID in jobSelected and skip the
                        // pending logic.
                        tcpti.setConnectID(connectID);

                        gotConnection = true;
                        // Clearing pending releases any job waiting in jobSelected, which then
                        // copies the connect ID just stored.
                        m_producerTable.setPending( producerItem, false );
                        m_logger.finer("TCPNotificationConsumer[" + TCPNotificationConsumer.this.toString() + "] setPending false for:" + job);
                    }
                }

                // If the producer supports it, set or reset the "last received" heartbeat date
                // to the current time so that we know the freshness of the connection.
                synchronized ( m_synch ) {

                    // The heartbeat is replaced only when there is none or the current one is
                    // artificial. A real heartbeat already recorded by triggered is not
                    // overwritten, and an artificial one is restarted as the baseline that
                    // handleHeartbeats measures against.
                    TCPTransportInformation tcpti  = (TCPTransportInformation)m_producerTable.getTransportInfo( producerItem );
                    if ( tcpti != null ) { // valid to be null when in process of disconnecting

                        // Producers whose service item does not offer the heartbeat topic are
                        // never given an artificial heartbeat here.
                        if ( NotificationUtil.isSupportedByServiceItem( producerItem, TCPHeartbeatNotification.class ) ) {

                            TCPHeartbeatNotification hb = tcpti.getLastHeartbeat();
                            if ( hb == null || hb.getHeartbeatPayload().isArtificial()) {
                                tcpti.setLastHeartbeat( TCPHeartbeatNotification.makeArtificialHeartbeat( DEFAULT_HEARTBEAT_FREQUENCY ) );
                            }
                        }
                    }
                }

                m_logger.finer("RCW: interested RPC done(" + gotConnection + "); delivering updates for:" + job + "for:" + TCPNotificationConsumer.this.toString());

                // report producer availability for each requested topic
                for (int i = 0; i < topics.length; ++i) {
                    // One PRODUCER_AVAILABLE update for each topic/filter pair in the request.
                    // This also happens when the job reused an existing connect ID.
                    deliverUpdate(topics[i],  // topic
                        filters[i],           // filter
                        producerItem.serviceID,
                        SubscriptionUpdateType.PRODUCER_AVAILABLE,
                        producerItem);
                }
            }
            catch ( Throwable e ) {
                throw e;
            }
        }

        /**
         * Tells the producer to drop the request's topics. A failing remote call is only logged,
         * and PRODUCER_UNAVAILABLE is still delivered for each topic because unsubscribe has
         * already removed the subscriber entry locally.
         */
        private void doIsUninterested(RemoteJob job, ServiceItem producerItem) {

            // cast the proxy object we got from the element and get ready
            IRemoteTCPNotificationProducer remoteProducer =
                (IRemoteTCPNotificationProducer)producerItem.service;
            Class<?>[] topics = job.m_request.getTopics();
            NotificationFilter[] filters = job.m_request.getFilters();

            try
            {
                // Unregister interest (go remote)
                m_logger.finer("RCW: uninterested RPC starts for:" + job + "for:" + TCPNotificationConsumer.this.toString() );
                remoteProducer.uninterested(job.m_request);
            }
            catch (Exception e)
            {
                m_logger.log( Level.WARNING, "exception thrown during call to uninterested for:" + TCPNotificationConsumer.this.toString(), e );
            }

            m_logger.finer("RCW: uninterested RPC done; delivering updates for:" + job + "for:" + TCPNotificationConsumer.this.toString());

            // Runs even when the uninterested call threw, since the local state no longer expects
            // these topics from this producer.
            for (int i =0; i < topics.length; ++i) {
                deliverUpdate(
                    topics[i],
                    filters[i],
                    producerItem.serviceID,
                    SubscriptionUpdateType.PRODUCER_UNAVAILABLE,
                    producerItem
                );
            }
        }

        /**
         * Volatile because dispose writes it on the caller's thread while run reads it on this
         * one.
         */
        private volatile boolean m_isRunning;
        /**
         * Read once from the setup singleton when the thread object is built, before the
         * constructor body logs it.
         */
        private int m_connectWait = TCPNotificationConsumerSetup.getInstance().getConnectionWait();
    }; // RemoterThread


    /**
     * Main inner class for accepting connections and getting data.
     */
    private class SelectorThread
        extends Thread
    {
        /**
         * Opens a selector and a non-blocking server socket bound to the local host on a port the
         * system chooses, registers it for accepts and starts the thread. The resulting address is
         * what getSocketAddress returns and what every producer request carries. Any failure is
         * wrapped into a SEVERE NotificationException, so the consumer constructor fails with it.
         */
        SelectorThread() throws NotificationException
        {
            super("TCPNotificationConsumer Selector thread");

            setDaemon(true);
            m_isRunning = true;
            try
            {
                m_selector = Selector.open();

                m_serverSocketChannel = ServerSocketChannel.open();
                // Non-blocking mode is required before a channel can be registered with a
                // Selector.
                m_serverSocketChannel.configureBlocking(false);

                m_inetAddress = InetAddress.getLocalHost();
                // Port 0 lets the OS pick a free port, and the port actually bound is read back on
                // the next line.
                m_serverSocketChannel.socket().bind(new InetSocketAddress(m_inetAddress, 0)); // 0 = get system-defined port
                m_serverSocketPort = m_serverSocketChannel.socket().getLocalPort();
                // Built after binding so that it carries the real port rather than 0.
                m_inetSocketAddress = new InetSocketAddress(m_inetAddress, m_serverSocketPort);

                m_serverSocketChannel.register(m_selector, SelectionKey.OP_ACCEPT);

                m_logger.info("TCPNotificationConsumer.SelectorThread constructor: created server socket on port:" +
                    m_serverSocketPort + "for:" + TCPNotificationConsumer.this.toString() );
            }
            catch (Exception e)
            {
                throw NotificationUtil.logAndMakeExc(Level.SEVERE,
                    "TCPNotificationConsumer.SelectorThread constructor failed for:" + TCPNotificationConsumer.this.toString(), e);
            }

            start();

        } // constructor

        /**
         * m_inetSocketAddress is volatile because subscribe, unsubscribe, producerAdded and
         * reInitiateContact read it from other threads.
         */
        public InetSocketAddress getSocketAddress() { return m_inetSocketAddress; }

        /**
         * wakeup makes a blocked select return at once. run then sees the cleared flag and
         * returns, and its finally block closes the server socket and the selector.
         */
        void dispose()
        {
            m_isRunning = false;
            m_selector.wakeup();
            m_logger.fine("disposed SelectorThread for:" + TCPNotificationConsumer.this.toString());
        }

        public void run()
        {
            NotificationUtil.logThreadStarts(getName());

            try
            {
                while (m_isRunning)
                {
                    try
                    {                        
                        // Blocks until a registered channel is ready or dispose calls wakeup.
                        m_selector.select();

                        // Checked right after select so that a wakeup from dispose exits without
                        // processing any keys.
                        if ( ! m_isRunning ) return;

                        Set<?> keys = m_selector.selectedKeys();
                        // Guard for a null selected-key set.
                        if ( null == keys ) continue;

                        Iterator<?> iter = keys.iterator();

                        while ( iter.hasNext() )
                        {
                            SelectionKey key = (SelectionKey)iter.next();
                            // The selector never clears its selected-key set itself, so a key left
                            // there would be reported again on the next pass.
                            iter.remove();

                            // A key cancelled by scrubKey on another thread may still appear here.
                            // Calling isAcceptable or isReadable on it would throw
                            // CancelledKeyException.
                            if ( ! key.isValid() ) continue; // skip canceled keys

                            // These are two separate checks, not if/else. The server key is only
                            // registered for accepts and producer keys only for reads, so in
                            // practice one of them applies.
                            if ( key.isAcceptable() )
                            {
                                doAccept( key );
                            }
                            if ( key.isReadable() )
                            {
                                doRead( key );
                            }
                        }
                    }
                    catch ( ClosedByInterruptException e )
                    {
                        // when we interrupt a channel it closes it, so stop now!
                        m_logger.log(Level.INFO, 
                            "TCPNotificationConsumer exiting normally due to ClosedByInterruptException for:" 
                            + TCPNotificationConsumer.this.toString(), e);
                        // Closing by interrupt leaves the selector unusable, so the loop is ended
                        // instead of retried.
                        m_isRunning = false;
                        break;
                    }
                    catch (Throwable t)
                    {
                        NotificationUtil.logThreadContinuesAfterCatch(
                            getName(), t);
                    }
                }
            }
            catch (Throwable t)
            {
                NotificationUtil.logThreadStopsUnexpectedly(getName(), t);
            }
            finally
            {
                // Runs on every way out of run, including dispose, so the listening port is
                // released when the thread ends.
                if ( m_serverSocketChannel != null ) {
                    try
                    {
                        m_serverSocketChannel.close();
                    }
                    catch ( IOException e )
                    {
                        m_logger.log( Level.WARNING, "serverSocketChannel close failed for:" + TCPNotificationConsumer.this.toString(), e );
                    }
                }
                if ( m_selector != null ) {
                    try {
                        m_selector.close();
                    } catch (IOException e) {
                        m_logger.log(Level.WARNING, "selector close failed for:" + TCPNotificationConsumer.this.toString(), e);
                    }
                }

                NotificationUtil.logThreadStops(getName());
            }
        }

        /**
         * Accepts one producer connection, makes it non-blocking, sizes its receive buffer and
         * registers it for reads. The new key is recorded in m_nonAssociatedSelectableKeys until
         * its first read and gets a fresh reader with no service ID attached. doRead later swaps
         * that attachment for the producer's ServiceItem once the first notification names the
         * producer.
         */
        private void doAccept( SelectionKey key ) throws IOException
        {
            ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
            // Only the server channel is registered for accepts, so any other channel here is
            // logged and skipped.
            if ( ! ssc.equals( m_serverSocketChannel ) ) {
                m_logger.warning("TCPNotificationConsumer.SelectorThread got unexpected sschannel -- ignoring for:" + TCPNotificationConsumer.this.toString()  );
                return;
            }
            SocketChannel pChannel = ssc.accept();
            pChannel.configureBlocking(false);

            // Fallback of 128 × 1024 = 131072 bytes, used only when the setup lookup below throws.
            int requestedReceiveBufferSize = 128 /*k*/ * 1024;
            try
            {
                requestedReceiveBufferSize = TCPNotificationConsumerSetup.getInstance().getTCPReceiveBufferSize();
            }
            catch ( NotificationException e )
            {
                m_logger.log(Level.WARNING, "TCPNotificationConsumer.SelectorThread got exception in getTCPReceiveBufferSize for:" + TCPNotificationConsumer.this.toString(), e);
            }
            // The OS may round or cap the request. The log line below prints both the size granted
            // and the size asked for.
            pChannel.socket().setReceiveBufferSize(requestedReceiveBufferSize); // do what we can with current OS

            m_logger.info("TCP Notification consumer accepting connection from producer.  ReceiveBufferSize:" +
                pChannel.socket().getReceiveBufferSize() + ", requested size:" + requestedReceiveBufferSize + "for:" + TCPNotificationConsumer.this.toString() );

            SelectionKey producerKey = pChannel.register( m_selector, SelectionKey.OP_READ );
            
            // Tracked so that dispose can cancel keys that never delivered a first notification,
            // since those are not yet reachable through any producer's transport info.
            synchronized (m_nonAssociatedSelectableKeys) 
            {
                m_nonAssociatedSelectableKeys.add(producerKey);
            }

            TCPNonBlockingReader reader = null;
            synchronized ( m_synch )
            {
                // The reader starts with no service ID. doRead sets it from the first complete
                // notification.
                reader = new TCPNonBlockingReader( m_desiredReaderBufferSize, null, TCPNotificationConsumer.this);
            }
            
            // doAccept and doRead both run on this selector thread, so no read for this key can be
            // handled before the reader is attached.
            producerKey.attach( reader );
        }

        /**
         * Handles a key in one of two stages depending on its attachment. A reader means the
         * producer is not yet known, so the first complete notification is used to identify it. A
         * ServiceItem means it is known, so the reader is found through the producer's transport
         * info. Any exception closes the key, reports the producer unavailable and forces a
         * reconnect. The finally block drops the key from the not-yet-associated set after every
         * call.
         */
        private void doRead( SelectionKey key )
        {
            SocketChannel inputChannel = (SocketChannel)key.channel();

            ServiceItem producer = null;
            TCPNonBlockingReader reader = null;
            TCPTransportInformation tcpti = null;
            String connectID = null;

            try
            {
                if ( key.attachment() instanceof TCPNonBlockingReader ) {

                    // This path of code is executed for the first notification we deliver
                    reader = (TCPNonBlockingReader)key.attachment();

                    // Just ignore this event if already handling previous one
                    if ( !reader.isReadable() ) {
                        // A reader that is not readable is skipped for this event. The next
                        // selection of the key tries again.
                        return; 
                    }

                    // Returns true once at least one whole notification is buffered. Partial data
                    // stays in the reader until later reads complete it.
                    boolean haveCompleteNotification = reader.ingestBytes( inputChannel );

                    if ( haveCompleteNotification ) {

                        // Peek leaves the notification in the reader, so DeliveryThread still
                        // delivers it.
                        AbstractNotification note = reader.peekNextNotification();
                        if ( null != note ) {

                            ServiceID producerID = note.getServiceID();
                            // The first notification's service ID identifies which producer is on
                            // this connection.
                            reader.setServiceID( producerID );

                            // Locate ServiceItem for this consumer-producer connection (not reentrant)
                            synchronized ( m_synch ) {

                                producer  = m_producerTable.getServiceItem( producerID );

                                if ( null != producer ) {
                                    // now that we have the reader and the producer, file both away for future reference
                                    tcpti = (TCPTransportInformation)m_producerTable.getTransportInfo( producer );
                                    // Stores the reader and key on the producer's transport info,
                                    // so later reads, forceReconnect, unsubscribe, producerRemoved
                                    // and dispose can find them.
                                    tcpti.setReader( reader );
                                    tcpti.setSelectionKey( key );
                                    connectID = tcpti.getConnectID();
                                }
                            }

                            // If the producer is not in the table, the attachment stays the
                            // reader, and the next read event tries to identify the producer
                            // again.
                            if ( null != producer ) {
                                // file the producer away for future event reentry
                                key.attach( producer );
                            }

                            // What was read must have resulted in one or more complete notifications
                            queueToReadyReader(reader);
                        }
                    }
                    return;
                }

                // Key is already associated with a producer
                producer = (ServiceItem)key.attachment();
                // The attachment is null once scrubKey has detached it. The key is scrubbed again
                // and the event is ignored.
                if ( producer == null ) {
                    m_logger.warning("null attachment (no producer) in doRead -- key canceled for:" + TCPNotificationConsumer.this.toString()  );
                    scrubKey( key );
                    return;
                }

                synchronized ( m_synch ) {
                    // Taken under m_synch because handleHeartbeats and forceReconnect change
                    // transport info on other threads.
                    tcpti = (TCPTransportInformation)m_producerTable.getTransportInfo( producer );
                    if ( tcpti != null ) {
                        reader = tcpti.getReader();
                        connectID = tcpti.getConnectID();
                    }
                }

                // No reader can be found when the producer has no transport info or none was
                // recorded on it. The key is closed rather than read with nothing to parse into.
                if ( reader == null ) {
                    m_logger.warning("??null reader in SelectorThread isReadable handler!  Canceling key for:" + TCPNotificationConsumer.this.toString() );
                    scrubKey( key );
                    return;
                }

                // When the reader is not readable, nothing is consumed and the method falls
                // through to the finally block.
                if ( reader.isReadable() ) {
                    boolean haveCompleteNotification = reader.ingestBytes( inputChannel );
                    if ( haveCompleteNotification ) {
                        queueToReadyReader(reader);
                    }
                    return;
                }
            }
            catch( Exception e1 ) {

                // Builds a label such as "<serviceID>(CID=null)" for the log, and "???" when the
                // producer is unknown.
                String pName = (null == producer) ? "???" : producer.serviceID.toString();
                pName += "(CID=" + (connectID == null ? "null" : connectID) + ")";
                m_logger.log( Level.WARNING, "exception reading from Producer:" + pName + "for:" + TCPNotificationConsumer.this.toString(), e1 );

                // Terminate the failed connection
                scrubKey( key );

                // Only a known producer gets the unavailable update and the reconnect. A key still
                // holding an unassociated reader is just closed.
                if ( null != producer ) {

                    deliverUpdate(
                        producer.serviceID,
                        SubscriptionUpdateType.PRODUCER_UNAVAILABLE,
                        producer);

                    // We failed to read -- be proactive and try to reconnect soon
                    forceReconnect( "ingesting bytes for:" + TCPNotificationConsumer.this.toString(), NotificationUtil.getServiceID( producer ), e1 );
                }

                return;
            }
            finally {
                // The first doRead call for any key removes it, whether or not association
                // succeeded. So the set only ever holds keys that have never been read.
                synchronized (m_nonAssociatedSelectableKeys) 
                {
                    if (m_nonAssociatedSelectableKeys.contains(key)) 
                    {
                        m_nonAssociatedSelectableKeys.remove(key);
                    }
                }
            }
        }
        
        /**
         * The contains check keeps each reader in the queue at most once. DeliveryThread drains
         * every available notification from a reader at once, so a second entry would add nothing.
         * Suppressed enqueues are counted and logged every 1000, for example at 1000, 2000 and
         * 3000.
         */
        private void queueToReadyReader (TCPNonBlockingReader reader) 
        {
            // A reader that is already queued is not queued a second time; the number
            // of suppressed enqueueings is logged periodically.
            boolean avertedDupReaderDuringThisCycle = false;
            int dupReadersAvertedModulus = 1000;

            synchronized ( m_readyReaderQueue )
            {
                if (!m_readyReaderQueue.contains(reader)) {
                    m_readyReaderQueue.add(reader);
                    // Wakes DeliveryThread if it is waiting on the empty queue.
                    m_readyReaderQueue.notifyAll(); // tell executor
                } else {
                    avertedDupReaderDuringThisCycle = true;
                }
            }
            if ( avertedDupReaderDuringThisCycle ){
                // Only called from doRead on the selector thread, so this counter is changed by
                // that one thread.
                m_numDupReadersAverted++;
                if (m_numDupReadersAverted > 0 && (m_numDupReadersAverted % dupReadersAvertedModulus == 0) ) {
                    m_logger.info("number of times we have suppressed enqueueing the same reader twice (indicates producer outstripping consumer):" + m_numDupReadersAverted + "for:" + TCPNotificationConsumer.this.toString());
                    // The counter is reset to 0 once it reaches Integer.MAX_VALUE − 1000 =
                    // 2147482647, well before the int could overflow.
                    if (m_numDupReadersAverted >= (Integer.MAX_VALUE - dupReadersAvertedModulus)) {
                        m_logger.warning("must rollover count of suppressed enqueueings for:" + TCPNotificationConsumer.this.toString() + "!");
                        m_numDupReadersAverted = 0;
                    }
                }
            }
        }

        private volatile boolean m_isRunning;
        private ServerSocketChannel m_serverSocketChannel;
        private InetAddress m_inetAddress;
        private int m_serverSocketPort;
        private volatile InetSocketAddress m_inetSocketAddress;
        private Selector m_selector;

        /**
         * Running count of suppressed enqueues since the last rollover.
         */
        private int m_numDupReadersAverted = 0;

    } // SelectorThread

    /**
     * Callable to deliver a single notification
     */
    private class DeliveryCallable
        implements ICallable
    {
        /**
         * Wraps one notification so that m_executor can run its delivery.
         */
        DeliveryCallable( AbstractNotification deliverMe )
        {
            m_deliverMe = deliverMe;
        }

        /**
         * Calls the consumer's deliverNotification for the wrapped notification. Any throwable
         * passes to the executor.
         */
        public Object call() throws Throwable
        {
            deliverNotification( m_deliverMe );
            return null;
        }

        AbstractNotification m_deliverMe;
    }

    /**
     * This thread takes readers out of the queue of ready readers and
     * performs callbacks.
     */
    private class DeliveryThread
        extends Thread
    {
        /**
         * Starts itself at the end of construction. Each notification it drains is handed to
         * m_executor through begin as its own DeliveryCallable, in the order it was read.
         */
        DeliveryThread()
        {
            super("TCPNotificationConsumer DeliveryThread");
            setDaemon(true);
            m_executor = new SimpleSerialExecutor("executor for TCPNotificationConsumer DeliveryThread");
            start();
        }

        /**
         * The executor is disposed before the flag is cleared. The interrupt then wakes the wait
         * on m_readyReaderQueue, whose catch ends run.
         */
        void dispose()
        {
            m_executor.dispose();
            m_isRunning = false;
            interrupt();
        }

        /**
         * The notifications list is reused across iterations and cleared at the start of each one.
         */
        public void run()
        {
            List<AbstractNotification> notifications = new ArrayList<>();

            NotificationUtil.logThreadStarts(getName());

            try
            {
                while (m_isRunning)
                {
                    try
                    {
                        // clear the list in which to place notifications
                        // from a given reader.
                        notifications.clear();

                        // Read all the notifications from a single reader
                        Exception exception = null;
                        TCPNonBlockingReader reader;
                        AbstractNotification notification;
                        synchronized (m_readyReaderQueue)
                        {
                            // pluck reader atomically away from queue
                            while (m_readyReaderQueue.isEmpty())
                            {
                                try
                                {
                                    // Wait releases the queue monitor, so queueToReadyReader on
                                    // the selector thread can add a reader and notify.
                                    m_readyReaderQueue.wait();
                                }
                                catch (InterruptedException e)
                                {
                                    // intentionally shutting down; assume dispose() called
                                    m_isRunning = false;
                                    return;
                                }
                            }
                            // The reader is drained while the queue monitor is still held.
                            // queueToReadyReader blocks on that monitor meanwhile, so the selector
                            // cannot queue the same reader again during the drain. A later
                            // complete notification queues it afresh.
                            reader = m_readyReaderQueue.removeFirst();

                            // squeeze all the notifications out of the reader,
                            // put them on a list, do the callbacks later.
                            try
                            {
                                // get all the notifications from the reader as soon as
                                // possible so the reader can work on the next thing
                                while ((notification = reader.getNextNotification()) != null)
                                {
                                    // Notifications are gathered into the list here and handed to
                                    // the executor only after the queue monitor is released.
                                    notifications.add(notification);
                                }        // while there are notifications
                            }
                            catch (NotificationException e)
                            {
                                exception = e;
                            }
                        } // synchronized
                        // When reading from the reader fails, none of this batch is delivered and
                        // the connection is torn down through forceReconnect.
                        if ( exception != null ) {
                            forceReconnect( "getting notification from TCPNonBlockingReader", reader.getServiceID(), exception );
                        } else {
                            AbstractNotification n;
                            for (int i = 0; i < notifications.size(); ++i)
                            {
                                n = notifications.get(i);
                                // Each notification is submitted separately, in the order the
                                // reader produced them.
                                m_executor.begin( new DeliveryCallable( n ));
                            }
                        } // if no exception
                    }
                    catch (Throwable t)
                    {
                        NotificationUtil.logThreadContinuesAfterCatch(getName(), t);
                    }
                }
            }
            catch (Throwable t)
            {
                NotificationUtil.logThreadStopsUnexpectedly(getName(), t);
            }
            finally
            {
                NotificationUtil.logThreadStops(getName());
            }
        } // run

        /**
         * Starts true at field initialization, before start() runs in the constructor.
         */
        private volatile boolean m_isRunning = true;
        private SimpleSerialExecutor m_executor;
    }; // DeliveryThread

    /**
     * This thread periodically checks the "last heartbeat receipt" timestamps and
     * reconnects sockets which have gone stale.
     */
    private class HeartbeatThread
        extends Thread
    {
        /**
         * Used only when no shared HeartbeatChecker is available. It starts itself and then wakes
         * every m_sleepIntervalForHeartbeat ms to run handleHeartbeats.
         */
        HeartbeatThread()
        {
            super("TCPNotificationConsumer Heartbeat thread");
            setDaemon(true);
            start();
        }

        /**
         * The interrupt breaks the sleep, and doSleep then reports it so that run returns.
         */
        void dispose()
        {
            m_isRunning = false;
            interrupt();
        }

        public void run() {
            NotificationUtil.logThreadStarts(getName());
            try {
                while (m_isRunning) {
                    try {
                        m_logger.finest("Heartbeat thread going to sleep for:" + TCPNotificationConsumer.this.toString());
                        // doSleep returns true only on interruption, which is how dispose ends
                        // this thread.
                        if ( doSleep() )  // returns true if interrupted
                        {
                            return;
                        }
                        m_logger.finest("Heartbeat thread is awake for:" + TCPNotificationConsumer.this.toString() );
                        handleHeartbeats();
                    } catch (Throwable t) {
                        NotificationUtil.logThreadContinuesAfterCatch(getName(), t);
                    }
                } // while running
            } catch (Throwable t) {
                NotificationUtil.logThreadStopsUnexpectedly(getName(), t);
            } finally {
                NotificationUtil.logThreadStops(getName());
            }
        } // run

        /**
         * Sleeps 15000 ms, half of DEFAULT_HEARTBEAT_FREQUENCY. Returns false after a full sleep
         * and true after an interruption, which also clears the running flag.
         */
        private boolean doSleep()
        {
            try
            {
                Thread.sleep(m_sleepIntervalForHeartbeat);
                return false;
            }
            catch (InterruptedException e)
            {
                m_isRunning = false;
                return true;
            }
        }

        /**
         * Volatile because dispose clears it from another thread.
         */
        private volatile boolean m_isRunning = true;
    }; // HeartbeatThread


    /**
     * constructor called by factory to instantiate a TCP consumer
     *
     * @param parms
     * @throws NotificationException
     */
    TCPNotificationConsumer(NotificationConsumerFactory.IParms parms)
        throws NotificationException
    {
        // Order matters here. Both queues must exist before the threads start, since the threads
        // wait on them at once. The selector thread must be running before the heartbeat
        // subscription at the end, because subscribe reads its socket address.
        super(NotificationTransportType.TCP, parms);

        int readerBufferSize = TCPNotificationConsumerSetup.getInstance().getReadBufferSize();
        if ( parms instanceof TCPNotificationConsumerParms )
        {
            TCPNotificationConsumerParms tcpParms = (TCPNotificationConsumerParms)parms;
            // Only a positive value overrides the setup default. Zero or a negative value keeps
            // the size from TCPNotificationConsumerSetup.
            if ( tcpParms.getReaderBufferSize() > 0 )
            {
                readerBufferSize = tcpParms.getReaderBufferSize();
                m_logger.info("Overriding reader buffer size from:" + 
                    TCPNotificationConsumerSetup.getInstance().getReadBufferSize() + "to:" + readerBufferSize + " for: " + TCPNotificationConsumer.this.toString());
            }
        }
        // Stored for doAccept, which gives each new reader this buffer size.
        m_desiredReaderBufferSize = readerBufferSize;

        m_remoteJobQueue = new LinkedList<>();
        m_readyReaderQueue = new LinkedList<>();

        m_remoterThread =  new RemoterThread();
        m_selectorThread = new SelectorThread();
        m_deliveryThread = new DeliveryThread();

        // A non-null shared checker handles this consumer's heartbeat checks. Otherwise a private
        // HeartbeatThread is started. Exactly one of the two fields is non-null afterwards.
        m_heartbeatChecker = HeartbeatChecker.getInstance(m_sleepIntervalForHeartbeat);
        if ( m_heartbeatChecker == null )
        {
            m_heartbeatThread = new HeartbeatThread();
        }
        else
        {
            m_heartbeatChecker.addConsumer(this);
        }

        // Registers this consumer as the listener for heartbeat notifications, so real heartbeats
        // reach triggered. The subscription is kept so dispose can undo it.
        m_heartbeatSubscription = subscribe( TCPHeartbeatNotification.class, this, null );
    }

    /**
     * Receives real heartbeats. Each one is marked non-artificial, stamped with the local receipt
     * time and stored on the producer's transport info, which is where handleHeartbeats measures
     * staleness. Heartbeats from producers no longer in the table are dropped.
     */
    public void triggered(Subscription subscription, AbstractNotification notification)
    {
        if ( ! ( notification instanceof TCPHeartbeatNotification ) )
        {
            m_logger.warning("internal heartbeat subscription got unexpected non-heartbeat notification, which it discarded for:" + TCPNotificationConsumer.this.toString());
            return;
        } // no action

        TCPHeartbeatNotification hb = (TCPHeartbeatNotification) notification;
        // Once the heartbeat is non-artificial, doIsInterested no longer replaces it with an
        // artificial one.
        hb.getHeartbeatPayload().setArtificial(false);
        hb.getHeartbeatPayload().setWhenReceived(System.currentTimeMillis());
        
        ServiceID sid = notification.getServiceID();
        synchronized ( m_synch )
        {
            ServiceItem sItem = m_producerTable.getServiceItem( sid );
            if ( sItem != null )
            {
                TCPTransportInformation tcpti = (TCPTransportInformation)m_producerTable.getTransportInfo( sItem );
                tcpti.setLastHeartbeat( hb );
                m_logger.finest("received heartbeat, tcpti:" + tcpti.getID() + ", producer:" + NotificationUtil.getServiceID( sItem ) + ", promised frequency:, " + hb.getHeartbeatPayload().getFrequency() + ", consumer:" + TCPNotificationConsumer.this.toString());
            }
        }
    }

    /**
     * Disconnect from all producers we are connected with.
     */
    public void dispose()
        throws  NotificationException,
                RemoteException
    {
        // Stops the base consumer, the heartbeat subscription, heartbeat checking and the three
        // worker threads. Any throwable is logged rather than rethrown. The finally block always
        // cancels never-read keys and dumps the stats of every producer's reader.
        m_logger.info("TCPNotificationConsumer dispose called for" + TCPNotificationConsumer.this.toString());
        try
        {
            super.dispose();
            
            // Unsubscribing goes through unsubscribe, which returns early for the heartbeat topic
            // after removing the subscription.
            m_heartbeatSubscription.unsubscribe();

            if ( m_heartbeatThread != null )
            {
                m_heartbeatThread.dispose();
            }
            if ( m_heartbeatChecker != null )
            {
                m_heartbeatChecker.removeConsumer(this);
            }
            // The remoter thread is stopped before the selector, so no new worker threads are
            // started while the socket is closing.
            m_remoterThread.dispose();
            m_selectorThread.dispose();
            m_deliveryThread.dispose();
        }

        catch ( Throwable t ) {
            m_logger.log(Level.WARNING, "TCPNotificationConsumer.dispose threw for:" + TCPNotificationConsumer.this.toString(), t);
        }
        finally
        {
            // Iteration over a synchronized set must hold the set's own lock. These keys belong to
            // connections that never sent a first notification.
            synchronized (m_nonAssociatedSelectableKeys) 
            {
                for (SelectionKey k: m_nonAssociatedSelectableKeys) 
                {
                    k.cancel();
                }
            }

            // Dump all producer-level aggregated statistics, now at normal termination
            // of consumer.
            List<TCPNonBlockingReader> readers = new ArrayList<>();
            // Readers are collected under m_synch, and their stats are dumped after the lock is
            // released.
            synchronized( m_synch )
            {
                List<?> serviceItems = m_producerTable.getAllServiceItems();
                Iterator<?> it = serviceItems.iterator();
                while ( it.hasNext() )
                {
                    ServiceItem item = (ServiceItem)it.next();
                    TCPTransportInformation tcpti = (TCPTransportInformation)m_producerTable.getTransportInfo( item );
                    if ( tcpti != null )
                    {
                        TCPNonBlockingReader reader = tcpti.getReader();
                        if ( null != reader )
                        {
                            readers.add(reader);
                        }
                    }
                }
            }
            m_logger.info("TCPNotificationConsumer, on exit, had " + readers.size() + " TCPNonBlockingReaders for:" + TCPNotificationConsumer.this.toString());
            Iterator<TCPNonBlockingReader> it = readers.iterator();
            while ( it.hasNext() )
            {
                TCPNonBlockingReader reader = it.next();                
                reader.dumpStats();
            }
        }
        m_logger.info("TCPNotificationConsumer done disposing for:" + TCPNotificationConsumer.this.toString());
    }

    /**
     * Subscribe to a particular category with a particular filter and to
     * a particular producer with a particular callback.
     *
     * @param parms
     * @return Basically a subscription to be kept for unsubscription.
     */
    public Subscription subscribe(Subscription.Parms parms)
    {
        // Registers a subscription and, for each producer of its topic that the subscription
        // needs, either reports availability at once or queues a RemoteJob. An already connected
        // producer that already carries this topic/filter only gets an immediate
        // PRODUCER_AVAILABLE for the new subscription. Otherwise a subscriber entry is added and a
        // job is made: a connecting job when the producer has no connect ID, or an interested job
        // on the existing connection. Jobs are queued after m_synch is released.
        final Class<?> topicClass = parms.getTopic();
        final NotificationFilter filter = parms.getFilter();
        final ServiceID producerID = parms.getProducerID();
        m_logger.finer("subscribe for T:" + NotificationUtil.simpleClassName( topicClass ) + ", F:" + filter + ", PID:" + producerID + "for:" + TCPNotificationConsumer.this.toString() );

        // No producer listening is needed for heartbeats
        if ( ! TCPHeartbeatNotification.class.equals( topicClass ) ) {
            // tell AbstractNotificationConsumer to look out for this kind of producer
            super.startListeningForProducers(topicClass);
        }

        // validate the subscription parameters
        final INotificationListener notificationListener = parms.getNotificationListener();
        final ISubscriptionUpdateListener updateListener = parms.getUpdateListener();
        // Validation happens before anything is added to the tables.
        super.checkSubscribeParameters(topicClass, filter, producerID, notificationListener, updateListener);

        // Specific-subscription checks run on the built Subscription before it is recorded.
        final Subscription returnSub = new Subscription(this, null, parms);
        super.checkSpecificSubscription(returnSub);

        // Read before taking m_synch. Every request built below carries this callback address.
        final InetSocketAddress mySocketAddress = m_selectorThread.getSocketAddress();
        final ArrayList<RemoteJob> jobs = new ArrayList<>();

        synchronized ( m_synch )
        {
            // The subscription is recorded even for heartbeats, so triggered-style delivery can
            // reach it.
            m_subscriptionTable.addSubscription( returnSub );

            if ( TCPHeartbeatNotification.class.equals( topicClass ) ) {

                // We have already established the requirement for this producer through the calls to
                // checkSubscribe* above
                return returnSub;
            }


            // Only producers offering this topic are considered.
            Iterator<?> itProducers = m_producerTable.getIteratorForTopic(topicClass);
            while (itProducers.hasNext()) {             
                ServiceItem producer = (ServiceItem) itProducers.next();
                if ( super.subscriptionRequiresProducer( returnSub, producer ) ) {
                    final TCPTransportInformation tcpti =
                        (TCPTransportInformation)m_producerTable.getTransportInfo(producer);

                    // Both values are read under m_synch, so they describe the same moment.
                    boolean isConnected = tcpti.isConnected();
                    boolean hasSubscriber = tcpti.hasSubscriber( topicClass, filter );
                    if ( ! isConnected && hasSubscriber ) {
                        m_logger.warning( "for:" + TCPNotificationConsumer.this.toString() + ", not connected but have subscriber -- should not happen!  Check ProducerTable.setPending logic");
                    }
                    // Already connected and already registered for this topic/filter, so no remote
                    // call is needed. Only the new subscription is told the producer is available.
                    if (isConnected && hasSubscriber) {
                        deliverUpdateForOneSubscription(
                            returnSub,
                            NotificationUtil.getServiceID(producer),
                            SubscriptionUpdateType.PRODUCER_AVAILABLE,
                            producer);
                        continue;
                    }

                    // we are not connected, or have no subscriber for this topic/filter yet
                    final TCPSubscriberInformation tcpsi = new TCPSubscriberInformation(topicClass, filter);
                    // Adding the subscriber before the job runs means a second subscribe for the
                    // same topic/filter sees hasSubscriber and makes no second job.
                    tcpti.addSubscriber(tcpsi);

                    final RemoteJob job;
                    // With no connect ID, a specific subscription asks only for its own topic.
                    // Otherwise createConnectingRemoteJob gathers every matching topic and filter
                    // for this producer.
                    if (tcpti.getConnectID() == null) {

                        job = createConnectingRemoteJob(
                            producer,
                            mySocketAddress,
                            (returnSub.isSpecific()) ? returnSub : null
                          );

                        // A null job means there was nothing to request, so no artificial
                        // heartbeat is set.
                        if ( job != null ) {
                            // we have an interested request, so hb must be artificial for now
                            if ( NotificationUtil.isSupportedByServiceItem( producer, TCPHeartbeatNotification.class ) )
                            {
                                tcpti.setLastHeartbeat ( TCPHeartbeatNotification.makeArtificialHeartbeat( DEFAULT_HEARTBEAT_FREQUENCY )
                                );
                            }
                        }
                    } else {
                        // We are already connected (via another topic) to this producer
                        final TCPProducerRequest request = new TCPProducerRequest(
                            mySocketAddress,
                            tcpti.getConnectID(),
                            new Class[] { topicClass },
                            new NotificationFilter[] { filter }
                          );
                        // The request carries the existing connect ID, so jobSelected skips the
                        // pending logic for it.
                        job = new RemoteJob(true, NotificationUtil.getServiceID(producer), request);
                    }

                    if (job != null) {
                        jobs.add(job);
                    }
                }
            }
        }

        // Queued after m_synch is released, each with notifyAll to wake RemoterThread.
        final Iterator<RemoteJob> it = jobs.iterator();
        while (it.hasNext()) {
            RemoteJob job = it.next();
            synchronized (m_remoteJobQueue) {
                m_remoteJobQueue.add(job);
                m_remoteJobQueue.notifyAll(); // tellRemoterThreads
            }
        }

        return returnSub;
    }

    /**
     * Get transport type for this consumer.
     *
     * @return  constant for this consumer's transport type
     */
    public NotificationTransportType getTransportType()
    {
        // Always TCP for this consumer.
        return NotificationTransportType.TCP;
    }

    /**
     * Unsubscribe a subscriber for a particular topic, filter and producer.
     *
     * @param subscription
     */
    public void unsubscribe(Subscription subscription)
    {
        // A null subscription is rejected with an assertion exception.
        if ( subscription == null )
        {
            throw NotificationUtil.logAssertAndMakeExc(
                    "TCPNotificationConsumer.unsubscribe: null Subscription?");
        }

        // Removes the subscription. It stops there for the heartbeat topic, or when a non-specific
        // subscription still uses the same topic/filter. Otherwise, for each producer of the
        // topic, it drops the matching subscriber entry once no subscription for that topic,
        // filter and producer remains, disconnects when no user subscribers are left, and queues
        // an uninterested job.
        final InetSocketAddress mySocketAddress = m_selectorThread.getSocketAddress();
        final ArrayList<RemoteJob> jobs = new ArrayList<>();

        synchronized (m_synch) {

            final Class<?> matchTopic = subscription.getTopic();
            m_logger.finer( "unsubscribe for:" + NotificationUtil.simpleClassName( matchTopic ) + "for:" + TCPNotificationConsumer.this.toString() );
            final NotificationFilter filter = subscription.getFilter();

            // Removed first, so the remaining-subscription checks below no longer count it.
            m_subscriptionTable.removeSubscription(subscription);

            if ( subscription.getTopic().equals( TCPHeartbeatNotification.class ) ) {
                return;
            }

            // check for remaining non-specific subscriptions on same tf -- if any, must stay registered
            final Iterator<?> itNonSpecificSubs =
                m_subscriptionTable.getIteratorOverSubscriptions(matchTopic, filter, null);
            // A remaining non-specific subscription still needs every producer of this
            // topic/filter, so all registrations stay in place.
            if (itNonSpecificSubs.hasNext()) {
                return;
            }

            // find producers for this topic
            final Iterator<?> itProducers = m_producerTable.getIteratorForTopic(matchTopic);
            while (itProducers.hasNext()) {
                final ServiceItem producer = (ServiceItem)itProducers.next();
                final ServiceID producerID = NotificationUtil.getServiceID(producer);

                // check for any subscription (specific) that would result in TF being kept
                final TCPTransportInformation tcpti = (TCPTransportInformation)
                    m_producerTable.getTransportInfo(producer);
                // Only the first subscriber entry with the same topic and filter is examined,
                // since the loop breaks after it.
                final Iterator<?> itProducerSubscribers = tcpti.getIteratorOverSubscribers();
                boolean needRemoteJob = false;
                while (itProducerSubscribers.hasNext()) {
                    final TCPSubscriberInformation tcpsi =
                        (TCPSubscriberInformation)itProducerSubscribers.next();
                    if (tcpsi.getTopic().equals(matchTopic) &&
                        tcpsi.getFilter().equals(filter))
                    {
                        // Only ask the producer to drop us if no subscription for this
                        // topic/filter and this producer remains
                        final Iterator<?> itSubscriptions =
                            m_subscriptionTable.getIteratorOverSubscriptions(
                                matchTopic, filter, producerID);
                        // Another subscription still tied to this producer keeps the registration.
                        // Otherwise the entry is removed through the iterator and an uninterested
                        // request is made.
                        if (!itSubscriptions.hasNext()) {
                            itProducerSubscribers.remove();
                            needRemoteJob = true;
                        }
                        break;
                    }
                }
                if (!needRemoteJob) {
                    continue;
                }

                // create disinterest request for this producer
                final SelectionKey key   = tcpti.getSelectionKey();
                // Read before any disconnect clears it, so the uninterested request still names
                // the old connection.
                final String connectID   = tcpti.getConnectID();

                // Disconnect only when the producer has no user subscribers left after this
                // removal.
                final boolean wantDisconnect = !tcpti.hasUserSubscribers();
                if ( wantDisconnect ) {
                    // disconnect this connection immediately
                    if ( key != null ) {
                        // The key and channel are closed at once. Clearing the connect ID below
                        // makes a later subscribe build a connecting job.
                        scrubKey( key );
                        tcpti.setSelectionKey( null );
                    }
                    tcpti.setConnectID( null );
                }

                final Class<?>[] droppedTopics;
                final NotificationFilter[] droppedFilters;

                // When disconnecting, drop the heartbeat topic as well
                if (wantDisconnect && NotificationUtil.isSupportedByServiceItem( producer, TCPHeartbeatNotification.class ) ) {

                    // On disconnect the heartbeat topic is dropped too, with NO_FILTER, so the
                    // producer stops sending heartbeats on the closed connection. Example:
                    // dropping topic T with filter F yields topics [T, heartbeat] and filters [F,
                    // NO_FILTER].
                    droppedTopics = new Class<?>[] { matchTopic, TCPHeartbeatNotification.class };
                    droppedFilters = new NotificationFilter[] { filter, NotificationFilter.NO_FILTER };
                } else {
                    droppedTopics = new Class<?>[] { matchTopic };
                    droppedFilters = new NotificationFilter[] { filter };
                }

                final TCPProducerRequest request = new TCPProducerRequest(
                    mySocketAddress,
                    connectID,
                    droppedTopics,
                    droppedFilters
                );
                // The false flag makes the worker call uninterested rather than interested.
                jobs.add(new RemoteJob(false, NotificationUtil.getServiceID(producer), request));
            }
        }

        // Make the requests outside the synch block
        final Iterator<RemoteJob> it = jobs.iterator();
        while (it.hasNext())
        {
            final RemoteJob job = it.next();
            synchronized (m_remoteJobQueue)
            {
                m_remoteJobQueue.add(job);
                m_remoteJobQueue.notifyAll(); // tellRemoterThread
            }
        }
    }

    /**
     * Establish a TCPTransportInformation for this producer and then make
     * interested requests for the producer.
     *
     * @param producer
     */
    public void producerAdded(ServiceItem producer)
    {
        // Called on discovery of a producer. It creates a transport-info entry and queues a
        // connecting job covering every topic and filter currently subscribed that this producer
        // matches.
        m_logger.info("TCP ProducerAdded:" + NotificationUtil.getServiceID(producer) + " by " + Thread.currentThread().getName() + "for:" + TCPNotificationConsumer.this.toString() );

        // Only producers whose proxy implements IRemoteTCPNotificationProducer can be reached over
        // this transport.
        if ( ! ( producer.service instanceof IRemoteTCPNotificationProducer ) ) {
            m_logger.log(Level.SEVERE, "ProducerAdded: got non-tcp producer?? for:" + TCPNotificationConsumer.this.toString() );
            return;
        }

        final InetSocketAddress mySocketAddress = m_selectorThread.getSocketAddress();
        final RemoteJob job;

        synchronized (m_synch)
        {
            // Ignore duplicate discovery events for a producer we already know
            if ( m_producerTable.getServiceItem( NotificationUtil.getServiceID( producer ) ) != null )
            {
                // The first discovery wins, so a second event for the same service ID never
                // replaces the table entry.
                m_logger.finest("duplicate discovery event (probably due to multiple monitors) harmlessly ignored for serviceID:" + NotificationUtil.getServiceID(producer) + "for:" + TCPNotificationConsumer.this.toString());

                return;
            }

            final TCPTransportInformation tcpti = new TCPTransportInformation();

            // The entry is added even when no job results, so a later subscribe finds the producer
            // and connects then.
            m_producerTable.add(producer, tcpti);

            // Null is passed for the subscription, so all matching topics are gathered rather than
            // a single specific one.
            job = createConnectingRemoteJob( producer, mySocketAddress, null );  // for any topic

            m_logger.info("just added tcpti to ptable with id:" + tcpti.getID() + ((job == null) ? "; will not connect" : "; will attempt to connect for:" + TCPNotificationConsumer.this.toString()));

            if (job != null) {

                m_logger.info("attempting to connect initially with producer:" + NotificationUtil.getServiceID(producer) + ", tcpti ID:" + tcpti.getID() + "for:" + TCPNotificationConsumer.this.toString() );

                // Producer is about to be contacted, so start it off with an artificial heartbeat
                if ( NotificationUtil.isSupportedByServiceItem( producer, TCPHeartbeatNotification.class ) ) {
                    // The artificial heartbeat gives handleHeartbeats a baseline before any real
                    // heartbeat arrives.
                    tcpti.setLastHeartbeat ( TCPHeartbeatNotification.makeArtificialHeartbeat( DEFAULT_HEARTBEAT_FREQUENCY ));
                } else {
                   
                    m_logger.info("old-style producer (Does not support heartbeats) detected in producerAdded:" + NotificationUtil.getServiceID(producer) + "for:" + TCPNotificationConsumer.this.toString());
                    
                }

                // Record a subscriber for every requested topic except heartbeats
                final Class<?>[] topicArray = job.getRequest().getTopics();
                final NotificationFilter[] filterArray = job.getRequest().getFilters();
                for (int i = 0; i < topicArray.length; ++i)
                {
                    // The heartbeat topic is not recorded as a subscriber. Only user topics are,
                    // and hasUserSubscribers checks those.
                    if ( ! TCPHeartbeatNotification.class.equals( topicArray[i] ) )
                    {
                        TCPSubscriberInformation tcpsi =
                                new TCPSubscriberInformation(
                                topicArray[i],
                                filterArray[i]);
                        tcpti.addSubscriber(tcpsi);
                    }
                }
            } // if job != null
        } // synchronized

        // The job is queued after m_synch is released.
        if ( job != null ) {
            synchronized (m_remoteJobQueue) {
                m_remoteJobQueue.add(job);
                m_remoteJobQueue.notifyAll(); // tellRemoterThreads
            }
        }
    } // producerAdded

    /**
     * Drop a producer that has gone away: close its connection, report it
     * unavailable and remove it from the producer table.
     * @param producer - the producer service item
     */
    public void producerRemoved(ServiceItem producer)
    {
        // Closes the producer's connection, reports PRODUCER_UNAVAILABLE and removes it from the
        // producer table. No uninterested call is made, since the producer is assumed gone.
        m_logger.info("TCP ProducerRemoved:" + producer.serviceID + "for:" + TCPNotificationConsumer.this.toString() );

        ServiceID producerID = producer.serviceID;
        synchronized (m_synch)
        {
            // Check if we ever knew about this producer
            if ( m_producerTable.getServiceItem(
                NotificationUtil.getServiceID(producer)) == null )
            {
                return;
            }

            // Remove information about this producer from the producer table
            // and then notify subscribers
            TCPTransportInformation tcpti =
                    (TCPTransportInformation)m_producerTable.getTransportInfo(producer);
            
            // Do not run interest/uninterest cycle; just reset connection
            if (tcpti != null)
            {
                // Closing the key makes the selector stop reading from it, and the detached
                // attachment makes any pending doRead scrub it and return.
                if (tcpti.getSelectionKey() != null)
                {
                    scrubKey( tcpti.getSelectionKey() );
                }
 
                // Report the loss of this producer to the subscribers
                deliverUpdate(producerID,
                        SubscriptionUpdateType.PRODUCER_UNAVAILABLE,
                        producer);
                
                m_producerTable.remove(producer);
            }
        }
    }

    /**
     * Only logs the change.
     * @param producer
     */
    public void producerChanged(ServiceItem producer)
    {
        m_logger.fine("TCP ProducerChanged (may be dup since we introduced multiple ProducerMonitors):" + producer.serviceID + "for:" + TCPNotificationConsumer.this.toString());
    }


    /**
     * Reconnect producers whose heartbeats have gone stale.
     */
    void handleHeartbeats()
    {
        // Stale producers are found and given a new transport info under m_synch. Outside the lock
        // each one is reported unavailable and a connecting job is requeued. The new transport
        // info receives the old subscribers and a fresh artificial heartbeat. Its connect ID and
        // key are left unset, so the next interested job goes through the pending path and opens a
        // new connection.
        final List<ServiceItem> recontactProducers = new ArrayList<>();
        final List<TCPNonBlockingReader> oldReaders = new ArrayList<>();
        
        synchronized( m_synch )
        {
            // Only producers offering the heartbeat topic can go stale. Older producers without
            // heartbeats are never checked.
            for( Iterator<?> it = m_producerTable.getIteratorForTopic(TCPHeartbeatNotification.class); it.hasNext(); ) 
            {
                final ServiceItem producerItem = (ServiceItem) it.next();
                TCPTransportInformation tcpti = (TCPTransportInformation)m_producerTable.getTransportInfo( producerItem );

                // Only producers with user subscriptions are checked
                if ( ! tcpti.hasUserSubscribers() ) {
                    continue;
                }

                TCPHeartbeatNotification hb = tcpti.getLastHeartbeat();
                if ( null == hb ) {
                    m_logger.finest("hb null (apparently not yet connected) for producer:" + NotificationUtil.getServiceID( producerItem ) + " in tcpti:" + tcpti.getID() + "for:" + TCPNotificationConsumer.this.toString() );
                    continue; // newly created this producer and related table entry
                }
                // See tooLongSinceReceipt: stale means no receipt within two promised periods.
                if ( tooLongSinceReceipt( hb ) )
                {
                    TCPTransportInformation oldTcpti = tcpti;
                    SelectionKey oldKey = oldTcpti.getSelectionKey();
                    if ( oldKey != null ) {
                        // Closes the stale connection so that the selector stops reading from it.
                        scrubKey(oldKey);
                    }
                    tcpti = new TCPTransportInformation();
                    tcpti.swapSubscribersWith( oldTcpti );
                    // Replaces the table's entry for this producer. Later lookups see the new
                    // transport info, with no connect ID and no key.
                    m_producerTable.add( producerItem, tcpti); // overwrite existing
                    
                    m_logger.warning("attempting to REconnect for hb:" + hb.toString() + ", producer:" + NotificationUtil.getServiceID( producerItem ) + ", replacing tcpti #" + oldTcpti.getID() + " with #" + tcpti.getID() + "for:" + TCPNotificationConsumer.this.toString());
                
                    recontactProducers.add(producerItem);
                    
                    TCPNonBlockingReader reader = tcpti.getReader();
                    if ( null != reader )
                    {
                        oldReaders.add(reader);                        
                    }
                    // The fresh artificial heartbeat keeps the producer from being judged stale
                    // again on the next pass before the reconnect can finish.
                    tcpti.setLastHeartbeat( TCPHeartbeatNotification.makeArtificialHeartbeat( DEFAULT_HEARTBEAT_FREQUENCY ) );
                }
                else
                {
                    m_logger.finest("no action for hb:" + hb.toString() + "for:" + TCPNotificationConsumer.this.toString());
                }
            } // for each producer
        }
        
        // Stats are dumped outside m_synch.
        for ( int i = 0; i < oldReaders.size(); i++ )
        {
            TCPNonBlockingReader reader = oldReaders.get(i);
            reader.dumpStats();
        }
        
        // do not want to do this RPC inside sync block
        for ( Iterator<ServiceItem> it = recontactProducers.iterator(); it.hasNext(); )
        {
            ServiceItem producerItem = it.next();
            // Subscribers are told the producer is unavailable before reconnecting. Once the
            // interested call succeeds, doIsInterested reports it available again.
            deliverUpdate( producerItem.serviceID, SubscriptionUpdateType.PRODUCER_UNAVAILABLE, producerItem );
            // dispatch another RPC -- will reestablish connection to same producer
            synchronized (m_remoteJobQueue)
            {                
                // reInitiateContact calls notifyAll on m_remoteJobQueue, which requires the caller
                // to hold that queue's monitor, as it does here.
                reInitiateContact(producerItem);
            }
        } // de-associate and forcibly reconnect stale producers
    }

    /**
     * Stale means the last receipt time plus two promised periods is earlier than now. Example:
     * received at 100000 ms with frequency 30000 makes it stale once the clock passes 160000. A
     * null heartbeat never counts as stale.
     */
    private boolean tooLongSinceReceipt(
        TCPHeartbeatNotification hb)
    {
        boolean ret = false;

        if ( hb != null )
        {
            long timeReceived = hb.getHeartbeatPayload().getWhenReceived();
            long expectedFrequency = hb.getHeartbeatPayload().getFrequency();
            // check for too long a period (timeReceived + 2*freq < now)
            if ( ( timeReceived + (expectedFrequency*2) ) < System.currentTimeMillis() )
            {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Queues a connecting job for the producer.  It is used outside of discovery, from
     * handleHeartbeats, which holds the lock on the job queue.
     * @param producerItem
     */
    private void reInitiateContact(ServiceItem producerItem)
    {
        // Must be called while holding m_remoteJobQueue's monitor. With no matching topics the job
        // is null and nothing is queued.
        InetSocketAddress addr = m_selectorThread.getSocketAddress();
        RemoteJob job = createConnectingRemoteJob( producerItem, addr, null );

        if ( job != null )
        {
            m_remoteJobQueue.add(job);
            m_remoteJobQueue.notifyAll();
        }
        else
        {
            m_logger.finest("reInitiateContact got null remoteJob: apparently just lost interest in producer" + NotificationUtil.getServiceID( producerItem ) + "for:" + TCPNotificationConsumer.this.toString());
        } // if job
    }

    /**
     * Builds an interested request with no connect ID, so jobSelected runs the pending-connection
     * logic for it. A specific subscription yields just its own topic and filter. Otherwise every
     * matching topic and filter for the producer is gathered. Returns null when there is nothing
     * to ask for.
     */
    private RemoteJob createConnectingRemoteJob(
        ServiceItem producerItem,
        InetSocketAddress mySocketAddress,
        Subscription specificSubscription)
    {
        RemoteJob ret = null;
        Class<?>[] topicArray = null;
        NotificationFilter[] filterArray = null;
        if (specificSubscription != null) {
            if (!specificSubscription.isSpecific()) {
                // Only specific subscriptions may be passed here. Others are rejected with an
                // assertion exception.
                throw NotificationUtil.logAssertAndMakeExc("nonspecific Subscription passed to createConnectingRemoteJob.");
            }

            topicArray = new Class[] { specificSubscription.getTopic() };
            filterArray = new NotificationFilter[] { specificSubscription.getFilter() };
        } else {
            Vector<?> topicVector = new Vector<>();
            Vector<?> filterVector = new Vector<>();
            getMatchingTopicsFilters(producerItem, topicVector, filterVector);

            // Example: [heartbeat] alone gives no job; [heartbeat, T] sends both; [T] sends T.
            // Heartbeats alone are never worth opening a connection for.
            if (topicVector.size() > 0) {

                // are there topics only for heartbeat?
                if ( topicVector.size() > 1 || ! TCPHeartbeatNotification.class.equals( topicVector.get(0) ) )
                {
                    // 1 or more topics
                    topicArray = new Class[topicVector.size()];
                    filterArray = new NotificationFilter[filterVector.size()];
                    // The arrays are sized from their vectors, so toArray fills them in place.
                    topicVector.toArray(topicArray);
                    filterVector.toArray(filterArray);
                }
                // else do not make remote job if only topic is heartbeat
            }
        }

        if (topicArray != null) {

            TCPProducerRequest request = new TCPProducerRequest(
                                                                mySocketAddress,
                                                                null,              // connect ID
                                                                topicArray,
                                                                filterArray
                                                              );
            // The flag is true because this is always an interested request.
            ret = new RemoteJob(true, producerItem.serviceID, request);
        }
        return ret;
    }

    /**
     * Force the consumer to reconnect with this producer by closing the producer's
     * key and socket.
     */
    private void forceReconnect(String msg, ServiceID producerID, Exception e) {

        // Closes the producer's key and channel after a read or parse failure. The reader's stats
        // are dumped after m_synch is released. A producer missing from the table only gets a
        // warning.
        TCPNonBlockingReader reader = null;

        m_logger.log( Level.SEVERE, "Exception occured while " + msg + "; producer:" + producerID + "; consumer:" + TCPNotificationConsumer.this.toString() + " will disconnect from and reconnect with this producer.", e );
        synchronized ( m_synch ) {

            ServiceItem producer = m_producerTable.getServiceItem( producerID );
            if ( producer == null ) {
                m_logger.log(Level.WARNING, "forceReconnect cannot reconnect; producer may be gone:" + producerID + "for:" + TCPNotificationConsumer.this.toString(), e);
            } else {

                TCPTransportInformation tcpti = (TCPTransportInformation)m_producerTable.getTransportInfo( producer );
                // The reader is saved before the key is closed so that its stats can still be
                // dumped.
                reader = tcpti.getReader();

                SelectionKey selKey = tcpti.getSelectionKey();
                if ( selKey != null ) {
                    scrubKey( selKey );
                }
            }
        }

        // Dump out reader stats again for sanity check
        if ( reader != null )
        {
            reader.dumpStats();
        }
    }

    /**
     * A separate logger, so scrubKey's start and end logging can be tuned apart from the
     * consumer's other logging.
     */
    static Logger s_scrubLogger = Logger.getLogger( "com.dratetro.workgroup.notification.scrubKey" );

    /**
     * Remove the key from the Selector.  Close the socket.
     */
    void scrubKey(SelectionKey key)
    {
        // Closes a key from any thread. Interest ops are cleared only while the key is valid,
        // because interestOps on a cancelled key throws CancelledKeyException. The key is then
        // cancelled, its attachment cleared so doRead sees null, and its channel closed. A null
        // key is ignored, and any throwable is logged, not rethrown, so callers holding m_synch
        // are not unwound.
        if  ( key == null ) return;

        // The placeholder stays in place only if key.attachment() throws, so the final log line
        // shows that case.
        Object attachment = new String("<<unset -- key.attachment() must have thrown!!!>>");

        try
        { 
            attachment = key.attachment();
            s_scrubLogger.log(Level.INFO, "starting scrubKey with attachment:" + attachment);
            if (key.isValid())
            {
                key.interestOps(0);
            }
            key.cancel();
            // With the attachment cleared, a read event still pending for this key takes the
            // null-producer branch in doRead.
            key.attach( null );
            SelectableChannel channel = key.channel();
            if ( channel != null )
            {
                try
                {
                    key.channel().close();
                }
                catch ( IOException e )
                {
                    s_scrubLogger.log(Level.WARNING, "scrubKey: exception canceling key channel", e);
                }
            }
            else
            {
                s_scrubLogger.log(Level.WARNING, "scrubKey: null channel associated with key");
            } 
        } 
        catch (Throwable t)
        {
            s_scrubLogger.log(Level.WARNING, "Throw during scrubKey??", t);
        }
        finally 
        {
            s_scrubLogger.log(Level.INFO, "ending scrubKey with attachment::" + attachment);
        }
    }

    /**
     * Exactly one of these two is non-null after construction, depending on whether a shared
     * checker was available.
     */
    private HeartbeatThread m_heartbeatThread = null;
    private HeartbeatChecker m_heartbeatChecker = null;
    /**
     * Guarded by its own monitor. subscribe, unsubscribe, producerAdded and reInitiateContact add
     * to it, and RemoterThread takes from its head.
     */
    final private LinkedList<RemoteJob> m_remoteJobQueue;
    /**
     * Guarded by its own monitor. The selector thread adds ready readers, and DeliveryThread
     * removes and drains them.
     */
    final private LinkedList<TCPNonBlockingReader> m_readyReaderQueue;
    private RemoterThread m_remoterThread;
    private SelectorThread m_selectorThread;
    private DeliveryThread m_deliveryThread;
    /**
     * Buffer size given to each reader created in doAccept. It comes from the setup singleton or a
     * positive value in the TCP parms.
     */
    final private int m_desiredReaderBufferSize;
    final private Subscription m_heartbeatSubscription;

    /**
     * Keys accepted but not yet read. Iterating it still requires holding its lock, as dispose
     * does.
     */
    final private Set<SelectionKey> m_nonAssociatedSelectableKeys = 
        Collections.synchronizedSet(new HashSet<SelectionKey>());

    /**
     * Promised heartbeat period in ms for artificial heartbeats. With 30000 ms, a producer is
     * stale after 60000 ms without receipt.
     */
    private static final long DEFAULT_HEARTBEAT_FREQUENCY = 30000; 
    /**
     * 15000 ms. Because staleness needs two missed periods, checking every half period catches a
     * stale producer within 15 s of crossing the threshold.
     */
    private final static long m_sleepIntervalForHeartbeat = DEFAULT_HEARTBEAT_FREQUENCY / 2; // 1/2 freq sufficient as 2 hb will pass requirement test
}
