package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.framework.concurrent.AsyncCallOptions;
import com.dratetro.workgroup.framework.concurrent.AsyncSerialExecutor;
import com.dratetro.workgroup.framework.concurrent.ICallable;
import com.dratetro.workgroup.framework.event.EventProducer;
import com.dratetro.workgroup.remoting.IServiceRegistrant;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/**
 * This class is the producer for the TCP/IP delivery method
 * of Asset Notifications.
 * <p>
 * TCPNoifications are sent from the Producer (which can run anywhere)
 * and directly delivered to a corresponding TCPNotificationConsumer.
 * The latter must be instantiated with a working NotificationConsumer
 * that is already existing to perform the discovery of the producer and
 * then the TCP connection is set up which is subsequently used
 * for the pushing of all future notifications.
 * <p>
 * How does the Producer make itself known?
 * To create a TCPNotificationProducer you need an instance of a
 * NotificationProducerFactory.
 * <p>
 * How does the TCPNotificationConsumer make itself known?
 * When you instantiate a TCPNotificationConsumer, it will
 * receive a connectID from the Producer when it connects.
 */
public class TCPNotificationProducer2 extends
        AbstractNotificationProducer
        implements
            IAnnouncingNotificationProducer,
            IRemoteTCPNotificationProducer,
            IQuantifiableNotificationProducer {

    /** Primary trace logger for the producer */
    private static final Logger s_logger = Logger.getLogger(TCPNotificationProducer2.class.getPackage().getName());

    /** Logger for periodic statistics */
    private static final Logger s_statsLogger = Logger.getLogger(TCPNotificationProducer2.class.getPackage().getName()+".statistics");

    /**
     * The simple name of the Heartbeat notification class.
     */
    private static final String s_heartbeatString =
            NotificationUtil.simpleClassName(TCPHeartbeatNotification.class);

    /**
     * Timer used to signal separate connections that they haven't timed out.
     */
    private static final Timer s_timer = new Timer("TCP Notification Heartbeat timer", true);

    /**
     * The task scheduled which periodically posts the TCPHeartbeatNotification.
     */
    private final TimerTask m_heartbeatTask;
    
    /**
     * The queue of notifications pending delivery.
     */
    private final INotificationQueue m_queue;

    /**
     * The table for the subscribers
     */
    private final TCPProducerTopicTable m_topicTable;

    /**
     * For each connection to a consumer, this table remembers the
     * pull thread associated with it.
     * Synchronize on m_sync before accessing anything (this must be
     * done in concert with the m_topicTable structure).
     */
    private final Map<String,Thread> m_pullThreads = new HashMap<String, Thread>();

    /**
     * Synchronization object for access to both m_topicTable and m_pullTheads.
     */
    private final Object m_sync = new Object();

    /**
     * Keeps sequence number assignment and queuing in the same order in trigger().
     */
    private final Object m_triggerSync = new Object();

    /**
     * The listeners who want to be notified when listeners subscribe
     * or unsubscribe.
     */
    private final EventProducer<INotificationProducerListener, InterestEvent> m_listeners =
            new EventProducer<INotificationProducerListener, InterestEvent>();

    /**
     * The executor to use for notifying the listeners.
     */
    private final AsyncSerialExecutor m_executor = new AsyncSerialExecutor("NotificationProducer interest callback thread");



    /**
     * Used to generate a unique connectID when talking to the consumer.
     */
    private final AtomicInteger m_connectIDCounter = new AtomicInteger(0);

    /**
     * Constructor used to create a TCP Notification Producer.  The parms might
     * be for this Producer instance to be accessible as a Registered
     * Service (see NotificationProducerFactory).  But this constructor will
     * also accept parms for a non-Registered Service
     *
     * @param parms Named parameters to use for tuning our behaviour.
     * @throws ConfigurationException
     * @throws NotificationException
     */
    TCPNotificationProducer2(NotificationProducerFactory.Parms parms)
            throws ConfigurationException, NotificationException {
        this(parms, new TCPDefaultNotificationQueue());
    }

    /**
     * Constructor used to create a TCP Notification Producer with a specific
     * implementation of the INotificationQueue API. The parms might be for this Producer
     * instance to be accessible as a Registered Service (see NotificationProducerFactory).
     * But this constructor will also accept parms for a non-Registered Service
     *
     * @param parms Named parameters to use for tuning our behaviour.
     * @param queue Queue to use for our notifications.
     * @throws ConfigurationException
     * @throws NotificationException
     */
    TCPNotificationProducer2(NotificationProducerFactory.Parms parms, INotificationQueue queue)
            throws ConfigurationException, NotificationException {
        // The heartbeat topic is appended to the supplied topics so that trigger() of the
        // heartbeat notification finds a sequence number instead of failing as an unsupported
        // topic.
        super(parms.appendTopic(TCPHeartbeatNotification.class));

        m_queue = queue;

        //Create our topic table and supply it with the topics we support.
        m_topicTable = new TCPProducerTopicTable(parms.getTopicClasses());

        // Build the task
        long heartbeatFrequency = TCPNotificationProducerSetup.getInstance().getTCPHeartbeatFrequency();
        // One heartbeat instance is reused for every firing; trigger() overwrites its template
        // fields with a fresh sequence number each time.
        final TCPHeartbeatNotification heartbeat =
                new TCPHeartbeatNotification(
                new TCPHeartbeatNotification.TCPHeartbeatNotificationPayload(
                        heartbeatFrequency));

        m_heartbeatTask = new TimerTask() {
            public void run() {
                try {
                    // Failures are caught here because an exception escaping a TimerTask kills the
                    // shared static timer thread, which would stop heartbeats for every producer
                    // in the process.
                    trigger(heartbeat);
                } catch (Throwable t) {
                    s_logger.log(Level.SEVERE, "could not trigger Heartbeat", t);
                }
                
                // Make sure someone gets to see the statistics every so often
                Level logLevel = Level.FINER;
                long now = System.currentTimeMillis();
                // The interval check makes the statistics line eligible at FINE level at most once
                // per STATS_LOG_INTERVAL (600000 ms), so with FINE enabled and a 30000 ms
                // heartbeat only about one run in twenty passes the check; the other runs only
                // pass if FINER is enabled.
                if( now - m_lastLoudNote > STATS_LOG_INTERVAL  ) {
                    m_lastLoudNote = now;
                    logLevel = Level.FINE;
                }

                // Log the statistics so we can keep track
                if (s_statsLogger.isLoggable(logLevel)) {
                    // This always logs at FINE even when logLevel chose FINER, so enabling FINE on
                    // the statistics logger makes every heartbeat run that reaches here print, not
                    // only the periodic one.
                    s_statsLogger.fine("Producer stats for "+getServiceID()+" - " + getStatistics());
                }

            }
        };
        // Start off the task; by the time this method returns all our fields
        // must be initialized.
        s_timer.scheduleAtFixedRate(m_heartbeatTask, heartbeatFrequency, heartbeatFrequency);

        // Registration runs after the timer is scheduled, so a registration failure leaves the
        // heartbeat task scheduled even though construction throws.
        try {
            // Hook into the 'discovery' techniques we know about and register us.
            register();
        } catch (IServiceRegistrant.RegistrationException e) {
            throw new NotificationException("Could not register producer for discovery.", e);
        }
    }

    /**
     * Call when terminating, to cleanly unregister the producer.
     */
    public void dispose() {
        // Halt our heartbeat
        m_heartbeatTask.cancel();

        // Forget all pull threads of the consumer connections.
        synchronized(m_sync) {
            // Clearing the map does not stop the pull threads; they end when the queue, disposed
            // next, returns null from take().
            m_pullThreads.clear();
        }

        // Dispose our queue so we stop accepting new updates
        m_queue.dispose();

        // De-register the service.
        unregister();
    }

    // ========================
    // IAnnouncingNotificationProducer methods
    // ========================
    /**
     * Called when you have a new event trigger.
     *
     * @param notification
     * @throws NotificationException
     * @see IAnnouncingNotificationProducer#trigger(AbstractNotification)
     */
    public void trigger(AbstractNotification notification) throws NotificationException {
      synchronized(m_triggerSync) {
        //Synchronized to make sure we don't miss any producers that might get added midstream.
        synchronized(m_sync) {
            //get the sequence number and set it.
            long seqNo = m_topicTable.getSequenceNumberPostIncrement(notification.getClass(), notification.getFilter());
            // A negative sequence number is the topic table's signal that the topic class was not
            // declared for this producer.
            if (seqNo<0) {
                throw new NotificationException("trigger: unsupported topic:"+notification.getClass());
            }
            // The sequence number is taken and stamped under m_sync even with no consumers, so
            // numbering stays continuous and a consumer that connects later sees numbers
            // consistent with getSequenceNumber().
            NotificationUtil.setTemplateFields(notification, seqNo, getServiceConfiguration().getServiceID());

            // Short-circuit quickly if no one has shown up.
            if (m_pullThreads.size() == 0) {
                // Normal case at start of run-time; don't spam the log with this.
                return;
            }
        }

        // Add the notification to the queue for delivery to our interested parties
        m_queue.add(new NotificationBuffer( notification ) );
      }
    }

    /**
     *
     * @param listener
     * @see IAnnouncingNotificationProducer#addListener(INotificationProducerListener)
     */
    public void addListener(INotificationProducerListener listener) {
        m_listeners.addListener(listener);
    }

    /**
     *
     * @param listener
     * @see IAnnouncingNotificationProducer#removeListener(INotificationProducerListener)
     */
    public void removeListener(INotificationProducerListener listener) {
        m_listeners.removeListener(listener);
    }

    // ================
    // IRemote TCPnotificationProducer methods
    // ================
    /**
     * Indicates interest in the given topics
     *
     * @param request the topics, filters and connection details of the consumer.
     * @return the connection identifier between the producer and the consumer.
     * @throws java.rmi.RemoteException
     * @throws com.dratetro.workgroup.notification.NotificationException
     *
     * @see IRemoteTCPNotificationProducer#interested(TCPProducerRequest)
     */
    public String interested(TCPProducerRequest request) throws RemoteException, NotificationException {

        SocketChannel socketChannel = null;
        Class [] topics = request.getTopics();
        NotificationFilter [] filters = request.getFilters();

        // Validate parameters
        if (topics == null || topics.length==0) {
            throw new NotificationException("interested method must be given topics");
        }
        for (int i = 0; i < topics.length; i++) {
            if (topics[i]==null) {
                throw new NotificationException("interested method: null topic not allowed");
            }
        }
        // Filters pair with topics by index, so both arrays must have the same length.
        if (filters == null || filters.length != topics.length) {
            throw new NotificationException("interested method: must have same number of filters as topics");
        }


        final String connectID;

        // A null connectID means a first-time consumer; a non-null one reuses the existing
        // connection and adds interests only, so socketChannel stays null below.
        if (request.getConnectID() == null) {
            // Create a socket connection to the consumer

            //Outer try block to make sure we close our connection if we start the connection and fail to
            //complete without error.
            try {
                socketChannel = SocketChannel.open();
                boolean fullyConnected = false;
                try {
                    // Connect blocking, then switch to non-blocking for the writes.
                    socketChannel.configureBlocking(true);
                    socketChannel.connect(request.getConnectAddress());
                    socketChannel.configureBlocking(false);

                    // 128 KiB is the fallback used only when the configured size cannot be read.
                    int requestedSendBufferSize = 128*1024;
                    try {
                        requestedSendBufferSize = TCPNotificationProducerSetup.getInstance().getTCPSendBufferSize();
                    } catch (NotificationException e) {
                        s_logger.log(Level.WARNING,"TCPNotificationProducer got exception in getTCPSendBufferSize", e);
                    }
                    socketChannel.socket().setSendBufferSize(requestedSendBufferSize);

                    StringBuffer connectExtraString = new StringBuffer();
                    for (int i = 0; i < topics.length; i++) {
                        String thisTopicString = NotificationUtil.simpleClassName(topics[i]);
                        // The heartbeat topic is left out of the connectID so the ID lists only
                        // the topics a consumer actually asked for, for example "{TopicA,TopicB}".
                        if (!s_heartbeatString.equals(thisTopicString)) {
                            if (connectExtraString.length() > 0) {
                                connectExtraString.append(",");
                            }
                            connectExtraString.append(thisTopicString);
                        }
                    }

                    connectID = createConnectID(connectExtraString.toString());

                    s_logger.fine("TCP Notification Producer connecting to consumer.  connectID:"+connectID+", SendBufferSize:"+
                            socketChannel.socket().getSendBufferSize()+", requested size:"+requestedSendBufferSize);
                    // Set last inside the try so that any exception from connect through logging
                    // closes the channel in the finally block.
                    fullyConnected = true;
                } finally {
                    // Close out the channel if there is an error
                    if (!fullyConnected) {
                        closeConnection(socketChannel);
                    }
                }
            } catch (IOException e) {
                NotificationException ne = new NotificationException("Cannot establish first-time connection to consumer", e);
                s_logger.log(Level.SEVERE, ne.getMessage(), ne);
                throw ne;
            }
        } else {
            // This connection has been established before.
            connectID = request.getConnectID();
        }


        //Synchronized on m_sync to make sure we don't miss any updates occurring midstream.
        synchronized(m_sync) {
            // Add a new connection entry for this consumer.
            if (socketChannel != null) {
                // Only a newly opened channel is registered; for a returning consumer the table
                // already holds its channel.
                m_topicTable.addConnection(connectID,socketChannel);
            }
            //add interest for each topic.
            for (int i = 0; i < topics.length; i++) {
                m_topicTable.addInterest(connectID, topics[i], filters[i]);
            }
        }

        // Register the connection with the queue and start its sender thread
        addConnection(connectID, socketChannel);

        //notify listeners that someone is interested.
        m_executor.begin(new ICallable() {
            public Object call() throws Throwable {
                m_listeners.notifyListeners(
                        new InterestEvent(
                                true, connectID, topics, filters));
                return null;
            }
        }, AsyncCallOptions.makeDefault());

        //send back the connectID which will identify this consumer
        return connectID;

    }

    /**
     * Indicates lack of interest in the given topics
     *
     * @param request the request to uninterest in the given topic or topics.
     * @throws java.rmi.RemoteException
     * @throws NotificationException
     * @see IRemoteTCPNotificationProducer#uninterested(TCPProducerRequest)
     */
    public void uninterested(TCPProducerRequest request) throws RemoteException, NotificationException {
        final Class [] topics = request.getTopics();
        final NotificationFilter [] filters = request.getFilters();
        final String connectID = request.getConnectID();


        //Synchronized on m_sync to prevent multithreading and missing notification topics while removing uninterests.
        SocketChannel dropchan = null;
        synchronized(m_sync) {
            // Unlike interested(), topics and filters are not checked here; null or mismatched
            // arrays fail with a runtime exception.
            for (int i = 0; i < topics.length; i++) {
                // removeInterest returns a channel only when the connection's last interest goes
                // away, so the socket is dropped once interest reaches zero.
                SocketChannel chan = m_topicTable.removeInterest(connectID, topics[i], filters[i]);
                if (chan != null) {
                    if (dropchan != null && dropchan != chan) {
                        s_logger.severe("Socket leak threat: More than one channel associated with the same connection "+connectID);
                    }
                    dropchan = chan;
                }
            }
        }
        if (dropchan != null) {
            // Dropping runs outside m_sync because dropConnection takes the lock itself and also
            // closes the socket.
            dropConnection(connectID, dropchan);
        }

        //fire an event to notify listeners that someone has unsubscribed.
        m_executor.begin(new ICallable() {
            public Object call() throws Throwable {
                m_listeners.notifyListeners(
                        new InterestEvent(
                                false, connectID, topics, filters));
                return null;
            }
        }, AsyncCallOptions.makeDefault());

    }

    /**
     *
     * @param topic
     * @return the sequence number for the topic.
     * @throws java.rmi.RemoteException
     * @throws NotificationException
     * @see IRemoteTCPNotificationProducer#getSequenceNumber(Class)
     */
    public long getSequenceNumber(Class topic) throws RemoteException, NotificationException {
        return getSequenceNumber(topic, NotificationFilter.NO_FILTER);
    }

    /**
     *
     * @param topic
     * @param filter
     * @return the sequence number for the topic and filter.
     * @throws java.rmi.RemoteException
     * @throws NotificationException
     */
    public long getSequenceNumber(Class topic, NotificationFilter filter) throws RemoteException, NotificationException {
        long ret = m_topicTable.getSequenceNumber(topic,filter);
        if(ret < 0L) {
            throw new NotificationException("topic "+topic+" not supported by this producer.");
        }

        return ret;
    }

    /**
     *
     * @return the transport type (TCP)
     * @throws java.rmi.RemoteException
     * @throws NotificationException
     * @see IRemoteTCPNotificationProducer#getTransportType()
     */
    public NotificationTransportType getTransportType() throws RemoteException, NotificationException {
        return NotificationTransportType.TCP;
    }

    /**
     * Private method to send a notification to a consumer.
     * Drops the connection if the whole buffer could not be written.
     * @param connectID
     * @param chan
     * @param byteBuffer
     * @param topicName
     */
    private void sendNotificationToConsumer(String connectID, SocketChannel chan, ByteBuffer byteBuffer, String topicName) {
        //remember how many bytes are expected to be written (size)
        int bytesExpectedWritten = byteBuffer.limit();

        // Rewinding resends from position zero, since the same serialized buffer may have been
        // written to other consumers before.
        byteBuffer.rewind();

        int bytesWritten = 0;
        int totalBytesWritten = 0;

        try {
            int attemptsWithNoBytes = 0;
            int numRetries = TCPNotificationProducerSetup.getInstance().getRetryAttemptsToSendCompleteBuffer();

            // The loop runs numRetries + 1 times, so a setting of zero still writes once.
            for (int i = 0; i <= numRetries; i++) {
                // Always attempt to write at least once
                try {
                    bytesWritten = chan.write(byteBuffer);
                } catch (IOException e) {
                    s_logger.log(Level.WARNING, "IOException while writing topic "+topicName+"to connectID: "+connectID+". "+" Details: "+e, e);
                    bytesWritten = 0;
                }

                totalBytesWritten += bytesWritten;

                // Partial writes are normal on a non-blocking channel when the socket send buffer
                // is full; the total across tries must reach the buffer's limit.
                if (totalBytesWritten == bytesExpectedWritten) {
                    break;
                }

                s_logger.fine("*** Expected: "+bytesExpectedWritten+"  actual: "+totalBytesWritten+" for topic:"+topicName+" and connectID:"+connectID);

                // Logic to distinguish between a temporary problem and the buffer now being full
                // Note that if bytesWritten is zero at this point, that isn't necessarily a problem; We might have
                // written a previous buffer of a big notification, and we need to make sure to fill up the
                // buffer with some bytes, so the message count gets sent along (this could be a class in itself!)
                if ( bytesWritten == 0 ) {
                    attemptsWithNoBytes += 1;
                    if ( attemptsWithNoBytes >= TCPNotificationProducerSetup.getInstance().getRetryAttemptsToSendAnyBytes() ) {
                        s_logger.log(Level.WARNING, "Failed to send any bytes after "+attemptsWithNoBytes+
                                " tries.  Ending attempt and disconnecting conection for:"+topicName+" and connectID:"+connectID);
                        break;
                    }
                } else {
                    // Wrote some bytes in this try, so reset the count
                    attemptsWithNoBytes = 0;
                }

                // Buffer not completely sent yet, so wait before the next try.
                try {
                    // An interrupt during the retry delay is swallowed and the retry continues.
                    Thread.sleep(TCPNotificationProducerSetup.getInstance().getDelayBetweenRetryAttempts() );
                } catch (InterruptedException e) {
                }
            }

            // A partly written notification would leave the stream mid-message, so the whole
            // connection is dropped instead of skipping it.
            if (totalBytesWritten != bytesExpectedWritten) {
                s_logger.warning("Failed to send notification to consumer; Dropping connection to consumer with connectID:"+connectID+" for class:"+topicName);
                dropConnection(connectID, chan);
                return;
            }

            //Remember the data copying into a synchronized block to make sure we don't miss any updates mid-stream.
            // (including a dropConnection mid-stream which could interfere with our logic below)
            synchronized(m_sync) {

                //remember how much you sent in bytes and how many so far.
                m_topicTable.rememberSentOne(connectID, topicName, bytesExpectedWritten);
            }

        } finally {
            // Statistics are updated even on failure, counting the bytes actually written while
            // still counting the notification as sent.
            synchronized (m_statsLock) {
                // Always keep track of what we managed to send out the door.
                m_bytesWritten += totalBytesWritten;
                m_notesSent += 1;
                m_largestNote = Math.max(m_largestNote, bytesExpectedWritten);
            }
        }
    }

    /**
     * This is a NotificationPuller. One pull thread will be spawned
     * per consumer.
     */
    private final class NotificationPuller implements Runnable {

        private final SocketChannel m_socketChannel;
        private final String m_connectID;

        private NotificationPuller(SocketChannel socketChannel, String connectID) {
            m_socketChannel = socketChannel;
            m_connectID = connectID;
        }

        public void run() {
            for(;;) {
                try {
                    // fetch the next buffer for this connection (blocking operation)
                    INotificationQueue.INotificationBuffer buffer = m_queue.take(m_connectID);
                    // A null buffer is the queue's stop signal, as after dispose() or
                    // removeConnection.
                    if ( buffer == null ) {
                        // Signal to stop 
                        return;
                    }
                    // Convert the buffer to a note to see what topic we should be sending to
                    AbstractNotification notification = buffer.getNotification();

                    //Synchronized to check for connectID in the topic table and make sure we don't miss
                    //information in between checks.
                    Class<? extends AbstractNotification> noteClass = notification.getClass();
                    NotificationFilter filter = notification.getFilter();
                    synchronized(m_sync) {
                        // The interest check is made at send time, so notifications queued before
                        // an unsubscribe or a drop are skipped.
                        if ( !m_topicTable.isSendableTopic(m_connectID, noteClass, filter) ) {
                            // Connection has been dropped or they aren't interested anymore
                            continue;
                        }
                    }

                    // We have an interested party, so go ahead and send the notification
                    String topicName = noteClass.getName();

                    try {
                        //serialize the buffer, but then send it over to the consumer with sendNotification.
                        ByteBuffer byteBuffer = buffer.getSerializedForm();
                        
                        // m_socketChannel is null for a connection first added by a reconnect
                        // call; the puller keeps the channel it was created with.
                        sendNotificationToConsumer(m_connectID,m_socketChannel, byteBuffer, topicName);
                            
                    } catch (NotificationException e) {
                        s_logger.log(Level.WARNING, "Failed to send notification topic "+topicName+" to "+m_connectID, e);

                    }
                } catch ( InterruptedException e ) {
                    s_logger.log(Level.FINE, "Interruped while waiting to pull a notification from the queue", e);
                    return;
                } catch ( Throwable t ) {
                    // Keep things going
                    s_logger.log(Level.WARNING, "Unexpected exception in notification sender for "+m_connectID, t);

                }
            }
        }

    }

    /**
     * Private method to abstract out the Consumer connection routines and to
     * set off the puller task.
     * @param connectID
     * @param socketChannel
     */
    private void addConnection(String connectID, SocketChannel socketChannel) {
        // The queue learns of the connection before a pull thread exists, so notifications
        // triggered meanwhile are buffered for it.
        m_queue.addConnection(connectID);

        //synchronize on m_sync to make sure we ignore
        //extra calls to this method if another connect
        //call was initiated with the same connectID.
        synchronized(m_sync) {
            // The check and put are in one synchronized block, so two concurrent calls with the
            // same connectID start only one thread.
            if (!m_pullThreads.containsKey(connectID)) {
                Thread t = new Thread(new NotificationPuller(socketChannel, connectID));

                t.setName("Notification sender - "+connectID);
                t.setDaemon(true);
                t.start();

                // Remember the pull thread for this connection
                m_pullThreads.put(connectID, t);
            }
        }
    }

    /**
     * Private method to drop a connection and flush the queue of the
     * topic messages.
     * @param connectID
     * @param channel
     */
    private void dropConnection(String connectID, SocketChannel channel) {
        // Stop queuing notifications for this connection
        m_queue.removeConnection(connectID);

        synchronized (m_sync) {
            // Removing the pull-thread entry lets a later interested() call with the same
            // connectID start a new thread.
            m_pullThreads.remove(connectID);
            m_topicTable.dropConnection(connectID);
        }
        closeConnection(channel);

    }

    /**
     * Private method to deal with closing down connections properly
     * @param channel
     */
    private void closeConnection(SocketChannel channel) {
        try {
            Socket socket = channel.socket();
            // Shutting down output first sends the consumer an end-of-stream before the socket
            // closes.
            socket.shutdownOutput();
            socket.close();
        } catch (IOException e) {
             s_logger.log(Level.WARNING,"error closing down connection:"+e,e);
        } finally {
            try {
                channel.close();
            } catch (IOException e) {
                s_logger.log(Level.WARNING,"error closing down connection:"+e,e);
            }
        }
    }

    /**
     * Private method to create a connectID.
     * @param extraString topic names to include in the connectID, may be empty.
     * @return the new connectID
     */
    private String createConnectID(String extraString) {

        // Add the 'extra' string if there is one
        String extraAdded = "";
        // A null or empty extra string adds no braces to the ID.
        if (extraString!=null && extraString.length()>0) {
            //add brackets around it
            extraAdded = "{"+extraString+"}";
        }

        // The count seems to add total uniqueness from other
        // potential consumers at that same instant.
        int counterCopy = m_connectIDCounter.incrementAndGet();

        //store the current date/time
        Date dateNow = new Date();

        //Use the Calendar class to get the milliseconds.
        Calendar calNow = Calendar.getInstance();

        //Append the milliseconds to the dateNow string.
        String stringNow = dateNow.toString()+"."+calNow.get(Calendar.MILLISECOND);

        //Create our connectID by appending the date/time (with msec), the extra string,
        //the count and the service ID.
        String ret = new StringBuffer()
                .append("CID2")
                .append(stringNow)
                .append(extraAdded)
                .append(".")
                .append(counterCopy)
                .append("-")
                .append(getServiceConfiguration().getServiceID())
                .toString();

        // The ID joins the date, milliseconds, the optional topic list, a per-producer counter and
        // the service ID; the counter keeps IDs distinct when the same millisecond repeats.
        return ret;
    }

    // We could index these by connectID to do something useful per connection, but for now we're
    // only interested in all the bytes that go out the door.
    private long m_bytesWritten = 0L;
    private long m_notesSent = 0L;
    private long m_largestNote = 0L;
    /**
     * Guards the three counters above, which pull threads update while getStatistics() reads them.
     */
    private final Object m_statsLock = new Object();
    
    /**
     * Written and read only from the timer thread.
     */
    private long m_lastLoudNote = System.currentTimeMillis();
    private static final long STATS_LOG_INTERVAL = 600000L; // 10 minutes
    
    /**
     * Creates a string-to-number value map of data specific to this producer.
     *
     * @return A name-to-number map of data
     * @see IQuantifiableNotificationProducer#getStatistics()
     */
    public Map<String, Number> getStatistics() {

        // Ask the queue how it is behaving
        Map<String, Number> stats = new HashMap<String, Number>(m_queue.getStatistics());

        // The queue's statistics are copied first; these three keys are added afterwards and
        // override any queue entries with the same names.
        synchronized (m_statsLock) {
            stats.put("Bytes sent", m_bytesWritten );
            stats.put("Notifications sent", m_notesSent );
            stats.put("Largest notification", m_largestNote );
        }

        return stats;
    }
}
