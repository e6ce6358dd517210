/*
 * Publishes notifications to consumers over TCP sockets. trigger stamps each notification with its
 * topic's next sequence number, serializes it into a ByteBuffer and appends it to a FIFO send
 * queue under m_sync. The Sender thread drains that queue and writes the bytes to every connection
 * the topic table maps to the notification's class and filter, either directly or through
 * per-consumer buffer lists served by a thread pool. interested opens and registers consumer
 * connections, uninterested removes interests and may close them, and both report the change to
 * listeners on another thread. A heartbeat thread keeps triggering a heartbeat notification, and
 * dispose stops the threads, drops every connection and unregisters.
 */
package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.framework.concurrent.AsyncCallOptions;
import com.dratetro.workgroup.framework.concurrent.AsyncSerialExecutor;
import com.dratetro.workgroup.framework.concurrent.ICallable;
import com.dratetro.workgroup.framework.event.EventProducer;
import com.dratetro.workgroup.remoting.IServiceRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/**
 * Implementation of <code>INotificationProducer</code> for TCP protocols
 *
 */
public class TCPNotificationProducer extends AbstractNotificationProducer
                implements IAnnouncingNotificationProducer, IRemoteTCPNotificationProducer
{
    /**
     * Type of the send queue: trigger appends at the tail and the Sender removes from the head, so
     * notifications go out in trigger order.
     */
    public class QueuedNotificationList extends LinkedList<AbstractNotificationProducer.QueuedNotification> {}

    /**
     * Daemon thread that calls trigger with a heartbeat notification, sleeps for the payload's
     * frequency, and repeats until disposed or interrupted.
     */
    private class HeartbeatGenerator extends Thread
    {
        //------------------------------------------------------------------------
        // HeartbeatGenerator Data
        //------------------------------------------------------------------------

        private volatile boolean m_isRunning;

        /**
         * Holds the interval passed to the constructor, which doSleep reads back as the sleep time
         * between heartbeats.
         */
        private TCPHeartbeatNotification.TCPHeartbeatNotificationPayload m_payload;
        /**
         * A single heartbeat object is reused for every beat; trigger overwrites its template
         * fields each time and serializes it at once under m_sync, so bytes already queued keep
         * the values from their own trigger call.
         */
        private TCPHeartbeatNotification m_heartbeat;

        //------------------------------------------------------------------------
        // HeartbeatGenerator Constructor
        //------------------------------------------------------------------------

        HeartbeatGenerator(long sleepInterval)
        {
            super("TCPNotificationProducer HeartbeatGenerator thread");

            m_payload = new TCPHeartbeatNotification.TCPHeartbeatNotificationPayload(sleepInterval);
            m_heartbeat = new TCPHeartbeatNotification(m_payload);

            setDaemon(true);
            m_isRunning = true;
            // The thread starts from the constructor, so both fields are assigned before start and
            // the first heartbeat can fire before the enclosing constructor returns.
            start();
        }

        //------------------------------------------------------------------------
        // HeartbeatGenerator Methods
        //------------------------------------------------------------------------

        public void run() {
            NotificationUtil.logThreadStarts(getName());

            while (m_isRunning) {
                try {
                    // A refused trigger, for example when a queue limit is reached, is logged and
                    // the loop goes on to sleep and try again.
                    trigger(m_heartbeat);
                }
                catch (Throwable t) {
                    m_logger.log(Level.SEVERE, "could not trigger Heartbeat", t);
                }

                // doSleep returns true only when the sleep was interrupted, which ends the loop.
                if (doSleep())
                    break;

            }

            NotificationUtil.logThreadStops(getName());
        }

        /**
         * Returns true and clears m_isRunning when interrupted during the sleep, false after a
         * full interval.
         */
        private boolean doSleep()
        {
            try {
                Thread.sleep(m_payload.getFrequency());
            }
            catch (InterruptedException e) {
                m_isRunning = false;
                return true;
            }

            return false;
        }

        public void dispose()
        {
            m_isRunning = false;
            // The flag stops the loop if the thread is busy in trigger; the interrupt cuts an
            // ongoing sleep short, and if it arrives during trigger the next sleep throws at once.
            this.interrupt();
        }
    }

    /**
     * Daemon thread that takes queued notifications off m_sendQueue one at a time and fans each
     * out to the matching connections.
     */
    private class Sender extends Thread
    {
        //------------------------------------------------------------------------
        // Sender Data
        //------------------------------------------------------------------------

        private volatile boolean m_isRunning;

        //------------------------------------------------------------------------
        // Sender Constructor
        //------------------------------------------------------------------------

        Sender()
        {
            super("TCPNotificationProducer Sender thread");

            setDaemon(true);
            m_isRunning = true;
            start();
        }

        //------------------------------------------------------------------------
        // Sender Methods
        //------------------------------------------------------------------------

        public void run()
        {
            NotificationUtil.logThreadStarts(getName());

            try {
                while (true) {
                    try {
                        QueuedNotification queuedNotification;
                        synchronized (m_sync) {
                            // Checked under the lock on every pass, so after dispose the thread
                            // stops before taking another item even if the queue is not empty.
                            if (!m_isRunning)
                                break;

                            while (m_sendQueue.isEmpty()) {
                                try {
                                    // wait releases m_sync so trigger can enqueue, and trigger's
                                    // notifyAll wakes this loop; the loop re-checks emptiness
                                    // because a wake-up does not guarantee an item.
                                    m_sync.wait();
                                }
                                catch (InterruptedException e) {
                                    // An interrupt from dispose while waiting ends the thread at
                                    // once; the finally block still logs the stop.
                                    m_isRunning = false;
                                    return;
                                }
                            }

                            queuedNotification = m_sendQueue.removeFirst();
                        }

                        // Sending happens outside m_sync so that trigger, interested and
                        // uninterested are not held up by socket writes.
                        sendToAll(queuedNotification);
                    }
                    catch (Throwable t) {
                        // A failure on one notification is logged and the loop moves on to the
                        // next queued item.
                        NotificationUtil.logThreadContinuesAfterCatch(getName(), t);
                    }
                }
            }
            catch (Throwable t) {
                NotificationUtil.logThreadStopsUnexpectedly(getName(), t);
            }
            finally {
                NotificationUtil.logThreadStops(getName());
            }
        }

        public void dispose()
        {
            synchronized (m_sync) {
                m_isRunning = false;
            }
            // The interrupt wakes a wait in progress; if the thread is sending instead, it stops
            // at the flag check on its next pass.
            this.interrupt();
        }

        //------------------------------------------------------------------------
        // Sender Helpers
        //------------------------------------------------------------------------

        private void sendToAll(QueuedNotification queuedNotification)
        {
            TCPProducerTopicTable.ArrayConnectionMap connMap;

            Class notificationClass = queuedNotification.m_class;
            NotificationFilter notificationFilter = queuedNotification.m_filter;
            // The cast matches serializeNotification, which produces a ByteBuffer over the framed
            // bytes.
            ByteBuffer byteBuffer = (ByteBuffer) queuedNotification.m_serializedNotification;

            synchronized (m_sync) {
                /*
                 * Get the snapshot while in the sync block, since changes
                 * to the topic table can happen asynchronously
                 */
                connMap = m_topicTable.getTopicConnectionMapSnapshot(notificationClass,notificationFilter);
            }

            /*
             * The topic table may return a null 'connMap'.
             */
            if (connMap != null) {
            	// m_channels and m_connectIDs are parallel arrays, so index i gives the channel
            	// and connect ID of the same consumer.
            	for (int i = 0; i < connMap.m_channels.length; i++) {
            		String connectID = connMap.m_connectIDs[i];
            		SocketChannel chan = connMap.m_channels[i];

            		// The setup flag is read for each connection, so the direct and pooled paths
            		// can both occur within one fan-out if the setting changes.
            		if (TCPNotificationProducerSetup.getInstance().getUseThreadPoolForConsumerWrites()) {
            			queueNotificationForConsumer(connectID, chan, byteBuffer, notificationClass.getName());
            		} else {
            			// The direct path writes in this thread one consumer after another, so the
            			// shared buffer can be rewound and reused for each; a slow consumer delays
            			// the rest for up to its retry budget.
            			sendNotificationToConsumer(connectID, chan, byteBuffer, notificationClass.getName());
            		}
            	}
            }
        }
    }

    // Variable to hold buffers while waiting for them to be sent to consumers
    // Key is connectID, it is possible for 1 consumer to have lots
    // of buffers waiting
    private final HashMap<String,TCPNotificationQueuedBufferList> consumerQueuedBuffers
    	= new HashMap<String, TCPNotificationQueuedBufferList>();
    /**
     * Workers from this pool write the buffers queued in consumerQueuedBuffers; dispose stops it
     * after the connections are dropped.
     */
    private ThreadPool queuedBufferThreadPool;

    //------------------------------------------------------------------------
    // Main NotificationProducer Class
    //------------------------------------------------------------------------

    TCPNotificationProducer(NotificationProducerFactory.Parms parms)
        throws ConfigurationException, NotificationException
    {
        // The heartbeat class is added to the topics handed to the base class, alongside the
        // caller's topics.
        super(parms.appendTopic(TCPHeartbeatNotification.class));

        long heartbeatFrequency = TCPNotificationProducerSetup.getInstance().getTCPHeartbeatFrequency();

        m_topicTable = new TCPProducerTopicTable (parms.getTopicClasses());

        // m_sync and m_sendQueue must exist before the Sender is built, because its constructor
        // starts the thread and the thread uses both right away.
        m_sync = new Object();
        m_sendQueue = new QueuedNotificationList();

        m_sender = new Sender();

        /* create threadpool to manage worker threads that
         * actually write to the consumers
         */
        queuedBufferThreadPool =
        	new ThreadPool("Notification Buffer Thread Pool for ["+this.toString()+"]",
        			TCPNotificationProducerSetup.getInstance().getQueuedBufferThreadPoolSize());

        try {
            // Registration failure is rethrown as NotificationException; the Sender and the thread
            // pool have already been started at that point.
            register();
        }
        catch (IServiceRegistrant.RegistrationException e) {
            throw new NotificationException("Could not register producer for discovery.", e);
        }

        /*
         * Heartbeat is created last, as it becomes active and starts triggering
         * as soon as it is instantiated.
         */
        m_heartbeatGenerator = new HeartbeatGenerator(heartbeatFrequency);
    }

    /**
     * Queues one notification for sending; the call only enqueues and returns before any bytes are
     * written.
     */
    public void trigger(AbstractNotification notification)
        throws NotificationException
    {
        synchronized (m_sync) {

            // check queue limits before continuing
            this.checkQueuedNotificationListSize();
            this.checkQueuedBufferListSize();

            // Returns the current number for this class and filter and advances it; a negative
            // value means the topic table does not hold that combination.
            long seqNo = m_topicTable.getSequenceNumberPostIncrement(notification.getClass(),notification.getFilter());
            if (seqNo < 0) {
                throw new NotificationException("trigger: unsupported topic:" + notification.getClass());
            }

            NotificationUtil.setTemplateFields(notification, seqNo, getServiceConfiguration().getServiceID());
            // Serializing here, at trigger time and under the lock, means the queued bytes carry
            // the sequence number just assigned even if the caller later changes the object.
            m_sendQueue.add(new QueuedNotification(notification,serializeNotification(notification)));
            m_sync.notifyAll();
        }
    }

    @Override
    public void dispose()
        throws NotificationException, RemoteException
    {
        // The summary and the connect IDs are read under m_sync because the topic table is
        // changed concurrently.
        String[] connectIDs;
        synchronized (m_sync) {
            m_logger.info(m_topicTable.getProducerNotificationSummary
                    ("TCPNotificationProducer dispose called, serviceid:"+getServiceConfiguration().getServiceID()));
            connectIDs = m_topicTable.getConnectIDs();
        }
        // The sender stops before the heartbeat, so no heartbeat queued after this point is
        // written. Each consumer connection is then dropped and the buffer pool stopped.
        // unregister runs last.
        m_sender.dispose();
        // Heartbeat triggers that arrive between these two calls can still be queued but are not
        // sent, because the Sender has stopped.
        m_heartbeatGenerator.dispose();
        // Connections are dropped with the IDs snapshotted above; dropConnection looks each
        // channel up again in the topic table.
        for (String connectID : connectIDs)
            dropConnection(connectID, null);
        queuedBufferThreadPool.stop();

        unregister();
    }

    /* Stops the producer threads without unregistering the producer. */
    void debugDisposeWithoutUnregistering() {
       m_logger.info("TCPNotificationProducer "+
    		   getServiceConfiguration().getServiceID()+
    		   " debugDisposeWithoutUnregistering called");
        m_sender.dispose();
        m_heartbeatGenerator.dispose();

    }


    //------------------------------------------------------------------------
    // Transport type and sequence numbers
    //------------------------------------------------------------------------

    @Override
    public NotificationTransportType getTransportType()
        throws RemoteException, NotificationException
    {
        return NotificationTransportType.TCP;
    }

    @Override
    public long getSequenceNumber(Class topic)
        throws RemoteException, NotificationException
    {
        // Looks up the sequence number of the unfiltered variant of the topic.
        return getSequenceNumber(topic, NotificationFilter.NO_FILTER);
    }

    @Override
    public long getSequenceNumber(Class topic, NotificationFilter filter)
        throws RemoteException, NotificationException
    {
        // A negative result from the topic table means the topic and filter pair is not served,
        // which is turned into an exception instead of being returned.
        long ret = m_topicTable.getSequenceNumber(topic, filter);
        if (ret < 0) {
            throw new NotificationException
                ("topic " + topic + " not supported by this producer.");
        }

        return ret;
    }

    //------------------------------------------------------------------------
    // Interest handling
    //------------------------------------------------------------------------

    @Override
    public String interested(TCPProducerRequest request)
        throws NotificationException
    {
        SocketChannel socketChannel = null;
        Class[] topics = request.getTopics();
        NotificationFilter[] filters = request.getFilters();

        // true: make the channel blocking while it connects, then on success
        // make it non-blocking again.
        // false: connect in non-blocking mode and spin on finishConnect()
        boolean switchBlockingForConnect = true;

        //
        // some sanity tests
        //
        if (topics == null || topics.length == 0)
            throw new NotificationException("interested method must be given topics");

        // filters must line up with topics index by index, because interest i is stored as
        // (topics[i], filters[i]).
        if (filters == null || filters.length != topics.length)
            throw new NotificationException("interested method: must have same number of filters as topics");

        String ret;

        // The following code makes a connection to the notification consumer,
        // provided it hasn't done that already.
        if (request.getConnectID() == null) {
            // if there's no ConnectID previously agreed upon, create and
            // initialize a variable to hold one

            try {
                socketChannel = SocketChannel.open();

                if (switchBlockingForConnect) {

                    // The blocking connect returns only once the connection is up or has failed
                    // with an IOException; switching to non-blocking afterwards makes later writes
                    // return partial counts, which sendNotificationToConsumer retries.
                    socketChannel.configureBlocking(true);
                    socketChannel.connect(request.getConnectAddress());

                    // on successful connect, set it to non-blocking
                    socketChannel.configureBlocking(false);

                } else {
                    socketChannel.configureBlocking(false);

                    if (!socketChannel.connect(request.getConnectAddress())) {
                        // connection still pending
                        while (!socketChannel.finishConnect()) {
                            // return true if connected, otherwise false and go again
                        }
                    }
                }

                // request a larger socket send buffer
                int requestedSendBufferSize = 131072;

                try {
                    // If the setup lookup throws, the 131072-byte default above is used.
                    requestedSendBufferSize = TCPNotificationProducerSetup.getInstance().getTCPSendBufferSize();
                } catch (NotificationException e) {
                    m_logger.log(Level.WARNING, "TCPNotificationProducer got exception in getTCPSendBufferSize",e);
                    // here, we'll just ignore it and use the default
                }

                // The send buffer size is a request to the socket; the size actually granted is
                // logged below next to the requested one.
                socketChannel.socket().setSendBufferSize(requestedSendBufferSize);

                String connectExtraString = "";
                // Builds a comma-separated list of the simple names of the requested topics,
                // leaving out the heartbeat topic; for topics {Foo, TCPHeartbeatNotification, Bar}
                // the result is "Foo,Bar".
                for (int i = 0; i < topics.length; i++) {
                    if (topics[i] == null)
                        throw new NotificationException("interested method: null topic not allowed");

                    String thisTopicString = NotificationUtil.simpleClassName(topics[i]);
                    if (!s_heartbeatString.equals(thisTopicString)){
                        if (connectExtraString.length()>0) {
                            connectExtraString += ",";
                        }
                        connectExtraString += thisTopicString;
                    }
                }
                // The topic list goes into the ID only for display; uniqueness comes from the
                // counter inside createConnectID.
                ret = createConnectID(connectExtraString);

                m_logger.fine(
                    "TCP Notification Producer connecting to consumer.  " +
                    "connectID:"+ret+
                    ", SendBufferSize:"+socketChannel.socket().getSendBufferSize()+
                    ", requested size:"+requestedSendBufferSize);

            }
            catch (IOException e) {
                // Covers both a failed connect and a failed socket option; the caller gets the
                // exception after it is logged.
                NotificationException ne =
                    new NotificationException("Cannot establish first-time connection to consumer", e);
                m_logger.log(Level.SEVERE, ne.getMessage(), ne);
                throw ne;
            }
        }  else
            ret = request.getConnectID();

        synchronized (m_sync) {
            // The connection is added before its interests, which refer to it by connect ID.
            if (request.getConnectID() == null) {
                // new connection: add the socketChannel to the connection table
                m_topicTable.addConnection(ret, socketChannel);
            }

            for (int i = 0; i < topics.length; i++) {
                m_topicTable.addInterest(ret, topics[i], filters[i]);
            }
        }

        {   // report event to listeners outside the synchronized block and this thread
            // The anonymous ICallable can only capture a final local, so ret is copied here.
            final String connectID = ret;   // store in final var
            // Listeners are notified on the executor's thread, so a slow or failing listener does
            // not delay the return of the connect ID.
            m_executor.begin(
                new ICallable(){
                    public Object call() throws Throwable {
                        m_listeners.notifyListeners(new InterestEvent(true,connectID,topics,filters));
                        return null;
                    }
                },
                AsyncCallOptions.makeDefault());
        }

        return ret;
    }

    @Override
    public void uninterested(TCPProducerRequest request)
        throws NotificationException
    {
        Class[] topics = request.getTopics();
        NotificationFilter[] filters = request.getFilters();
        String connectID = request.getConnectID();

        synchronized (m_sync) {
            SocketChannel chan = null;
            for (int i = 0; i < topics.length; i++) {
                // chan is overwritten on each pass, so only the result of the last removeInterest
                // call decides whether the connection is dropped.
                chan = m_topicTable.removeInterest
                    (connectID, topics[i], filters[i]);
            }

            // drop the connection when removing the interest hands back its channel
            if (chan != null) {
                // dropConnection takes m_sync again, which is allowed because Java monitors are
                // reentrant.
                dropConnection(connectID, chan);
            }
         }

        {   // report event to listeners outside the synchronized block and this thread
            // topics, filters and connectID are captured as effectively final locals for the
            // listener event.
            m_executor.begin(
                new ICallable(){
                    public Object call() throws Throwable {
                        m_listeners.notifyListeners(new InterestEvent(false,connectID,topics,filters));
                        return null;
                    }
                },
                AsyncCallOptions.makeDefault());
        }
    }

    //------------------------------------------------------------------------
    // Listener Methods
    //------------------------------------------------------------------------

    @Override
    public void addListener(INotificationProducerListener listener)
    {
        // Registered listeners receive the InterestEvents fired from interested and uninterested.
        m_listeners.addListener(listener);
    }

    @Override
    public void removeListener(INotificationProducerListener listener)
    {
        m_listeners.removeListener(listener);
    }

   //------------------------------------------------------------------------
    // Local Methods
    //------------------------------------------------------------------------

    /* Buffers are queued per consumer and written to the consumers
     * by the thread pool workers.
     */
    private void dropSendBufferForConnection(String connectID) {
    	// Storing null instead of removing the key discards every buffer still queued for the
    	// consumer; workers skip null lists, and queueNotificationForConsumer creates a fresh list
    	// if the same ID is used again.
    	synchronized (consumerQueuedBuffers) {
            consumerQueuedBuffers.put(connectID, null);
		}
	}

	/**
	 * Appends the buffer to the consumer's own list under consumerQueuedBuffers, so writes to one
	 * consumer keep the order in which notifications were sent out.
	 */
	private void queueNotificationForConsumer(String connectID,
			SocketChannel chan, ByteBuffer byteBuffer, String topicName) {

		/* Queue it for later, in order */
		synchronized (consumerQueuedBuffers) {
			TCPNotificationQueuedBufferList bufferList =
				consumerQueuedBuffers.get(connectID);
			if (bufferList == null) {
				bufferList = new TCPNotificationQueuedBufferList();
				consumerQueuedBuffers.put(connectID, bufferList);
			}
			bufferList.add(
					new TCPNotificationQueuedBuffer(
							connectID,
							chan,
							byteBuffer.asReadOnlyBuffer(),/* read only view with its
									own position over the shared buffer */
							topicName)
			);
		}
		// One worker is queued per buffer, so each buffer has a worker available to pick up some
		// list head.
		triggerBufferThreadPool();
	}
	private void checkQueuedBufferListSize()
            throws NotificationException
    {
		/* Refuse new notifications once the queued outbound buffers
		 * reach the configured limit.
		 */
        if (TCPNotificationQueuedBufferList.sizeAllInstances() >=
        		TCPNotificationProducerSetup.getInstance().getMaxQueuedSendBuffers() ) {
            throw new NotificationException
                ("Maximum queued Send Buffer limit has been reached [" +
                        "Limit = " + TCPNotificationProducerSetup.getInstance().getMaxQueuedSendBuffers() +
                        "].  Either reduce the rate of notifications or try later.");
        }
    }

    private void checkQueuedNotificationListSize()
            throws NotificationException
    {
		/* Refuse new notifications once the send queue exceeds
		 * the configured limit.
		 */
        if (m_sendQueue.size() > TCPNotificationProducerSetup.getInstance().getMaxQueuedNotifications()) {
            throw new NotificationException
                ("Maximum queued notification limit has been reached [Limit = " +
                		TCPNotificationProducerSetup.getInstance().getMaxQueuedNotifications() +
                        "].  Either reduce the rate of notifications or try later.");
        }
    }

	/* Tell threadpool by queing a worker that picks up the next queued buffer */
	private void triggerBufferThreadPool() {
        // Queues a worker rather than writing here, so the caller (the Sender thread or a finished
        // worker) does not block on the socket.
        queuedBufferThreadPool.addToThreadPoolQueue(new QueuedBufferWorker());
	}


	/**
	 * Picks at most one buffer and writes it; only the head of each consumer's list is eligible,
	 * and the pending flag keeps a second worker from taking the same head, so at most one write
	 * per consumer runs at a time and its order is kept.
	 */
	private class QueuedBufferWorker implements Runnable {
        public void run() {
        	try {
            	int buffersInPending = 0;
            	TCPNotificationQueuedBuffer bufferToProcess = null;
        		TCPNotificationQueuedBufferList bufferListToProcess = null;
        		// The lists are scanned in HashMap order, so which consumer is served first is not
        		// fixed; the first list whose head is not pending wins.
        		synchronized (consumerQueuedBuffers) {
    				Collection<TCPNotificationQueuedBufferList> buffers
    					= consumerQueuedBuffers.values();
    				Iterator<TCPNotificationQueuedBufferList> buffersIter
    					= buffers.iterator();
    				while (buffersIter.hasNext()) {
    					TCPNotificationQueuedBufferList bufferList = buffersIter.next();
    					if (bufferList == null || bufferList.size() == 0) {
    						continue;
    					}

    					TCPNotificationQueuedBuffer qbfr = bufferList.get(0);
    					if (qbfr.pending == false) {
    						bufferToProcess = qbfr;
    						bufferListToProcess = bufferList;
    						// Marking the head pending while still holding the lock is what stops
    						// another worker from claiming the same buffer after the lock is
    						// released.
    						bufferToProcess.pending = true;
    						break;
    					} else {
    						buffersInPending++;
    					}
    				}
        		} /* end of synchronized block */

        		// Nothing is free when every non-empty list already has a write in progress; this
        		// worker returns without queuing another.
        		if (bufferToProcess == null) {
            		if (buffersInPending > 0) {
                		m_logger.fine("No buffers found to process.  Buffers in pending ["+
                				buffersInPending + "]");
            		}

            		return;
        		}

        		/* We have our buffer to process, do it! */
        		try {
    	    		// The write runs outside the lock so that queuing and other workers are not
    	    		// blocked during socket I/O.
    	    		sendNotificationToConsumer(
    	    				bufferToProcess.connectID,
    	    				bufferToProcess.chan,
    	    				bufferToProcess.byteBuffer,
    	    				bufferToProcess.topicName);
        		} finally {
            		synchronized(consumerQueuedBuffers) {
						// Removal happens even if the write throws, so a failed head cannot block
						// its consumer's list; if dropConnection already replaced the list, this
						// removes from the detached list.
						bufferListToProcess.remove(bufferToProcess);
            		}
        		}
        	} catch (Throwable th) {
        		m_logger.log(Level.WARNING,
            			"Problem sending notification from SendBufferQueue.  " +
            			"Details: " + th, th);
        	}
        	/* we deleted a buffer, trigger again in case another thread
        	 * tried to pickup this buffer and bailed.
        	 */
        	triggerBufferThreadPool();
        }
    }

    /**
     * Writes the whole buffer to one channel with bounded retries; if the buffer is not fully
     * written, the consumer's connection is dropped.
     */
    private void sendNotificationToConsumer(String connectID, SocketChannel chan,
    		ByteBuffer byteBuffer, String topicName) {

		// now time to send it out
        // write returns an int, tells how many bytes it actually wrote, we must
        // check and continue writing until it has written all the bytes or
        // if it reports it wrote 0 bytes after a few tries, then something
        // serously wrong
        int bytesExpectedWritten = byteBuffer.limit();
        // Rewinding starts every consumer at byte 0; on the direct path the same buffer is reused
        // for each consumer in turn.
        byteBuffer.rewind();
        int bytesWritten = 0;
        int totalBytesWritten = 0;
        int attemptsWithNoBytes = 0;

        // The bound is inclusive, so a retry setting of 3 allows up to 4 writes; with 1000 bytes
        // expected, writes of 600, 0 and 400 finish on the third pass.
        for (int q = 0; q <= TCPNotificationProducerSetup.getInstance().getRetryAttemptsToSendCompleteBuffer();q++) {

        	try{
        		bytesWritten = chan.write(byteBuffer);
        	} catch (IOException e) {
        		m_logger.log(Level.WARNING,
        				"IOException while writing topic "+topicName +
        				"to connectID: " + connectID + ".  Details: " + e, e);
        		// An IOException counts as a write of zero bytes, so it also uses up the zero-byte
        		// allowance below.
        		bytesWritten = 0;
        	}
        	totalBytesWritten +=bytesWritten;
        	if (totalBytesWritten == bytesExpectedWritten) {
        		synchronized (m_sync) {
        			// Per-connection send statistics are updated under m_sync because the topic
        			// table is shared with the Sender and the interest methods.
        			m_topicTable.rememberSentOne(connectID,topicName,bytesExpectedWritten);
        		}
        		return; /* normal return */
        	}

            m_logger.fine("*** Expected: " + bytesExpectedWritten + "  actual: "+totalBytesWritten+
                    " for topic:" + topicName + " and connectID:"+connectID );

        	// give up after a configured number of writes that sent nothing

        	if (bytesWritten == 0) {
        		attemptsWithNoBytes++;
        		// The counter resets whenever a write makes progress, so only consecutive empty
        		// writes count; with a setting of 2, writes of 0 then 0 end the loop.
        		if (attemptsWithNoBytes >= TCPNotificationProducerSetup.getInstance().getRetryAttemptsToSendAnyBytes()) {
        			m_logger.log(Level.WARNING, "Failed to send any bytes after " +
        					attemptsWithNoBytes+" tries.  Ending attempt and disconnecting conection for:" +
        					topicName + " and connectID:"+connectID);
        			break;
        		}
        	} else {
        		attemptsWithNoBytes = 0;
        	}
            try {
				// An interrupt during the pause is ignored and the loop goes on with its next
				// attempt.
				Thread.sleep(TCPNotificationProducerSetup.getInstance().getDelayBetweenRetryAttempts());
			} catch (InterruptedException e) {
			}

        } // end of retry loop
        if (totalBytesWritten != bytesExpectedWritten) {
        	m_logger.warning("Failed to send notification to consumer; " +
        			"Dropping connection to consumer with connectID:" +
        			connectID + " for class:" + topicName);
        	// Running out of retries or hitting the zero-byte limit both end here, closing the
        	// consumer's connection and discarding its queued buffers.
        	dropConnection(connectID, null);

        } else {
    		synchronized (m_sync) {
    			m_topicTable.rememberSentOne(connectID,topicName,bytesExpectedWritten);
    		}
        	// debug dump of the written bytes
            if (s_debug) {
                byte[] bbArray = byteBuffer.array();
                NotificationUtil.debugPrintBytesInBuffer(
                    bbArray,
                    "WROTE: "+(bytesWritten-5)+" TO SOCKETCHANNEL",
                    5,
                    bytesWritten-5);
            }
        }
    }

    /**
     * Guarded by m_counterSync and only ever incremented, giving each connect ID made by this
     * producer a distinct number.
     */
    private int m_connectIDCounter = 0;
    private Object m_counterSync = new Object();

    private final TCPProducerTopicTable m_topicTable;

    /**
     * Guards m_sendQueue, the topic table and the Sender's running flag, and is the monitor the
     * Sender waits on.
     */
    private final Object m_sync;
    private final QueuedNotificationList m_sendQueue;
    private final HeartbeatGenerator m_heartbeatGenerator;
    private final Sender m_sender;
    private final Logger m_logger = Logger.getLogger(getClass().getName());
    /**
     * Enables the byte dump after a successful send; nothing shown here sets it.
     */
    private static boolean s_debug = false;

    // used to make certain notifications conspicuous when this number of bytes is exceeded
    private static final int SUSPICIOUSLYBIGNOTIFICATIONSIZE = 16384;

    // Data for sending listener interest changes
    private final EventProducer<INotificationProducerListener,InterestEvent> m_listeners = new EventProducer<INotificationProducerListener,InterestEvent>();
    /**
     * Runs the listener notifications from interested and uninterested away from the calling
     * thread and outside m_sync.
     */
    private final AsyncSerialExecutor m_executor = new AsyncSerialExecutor("NotificationProducer interest callback thread");

    // String for comparison with simple topic name to exclude Heartbeat topic from consideration
    private static final String s_heartbeatString = NotificationUtil.simpleClassName(TCPHeartbeatNotification.class);

    /**
     * Frames the notification as a 5-byte header followed by its Java-serialized form: byte 0 is 2
     * and bytes 1 to 4 get the length of the serialized part.
     */
    private ByteBuffer serializeNotification(AbstractNotification notification)
        throws NotificationException
    {
        int objSize = -1;
        byte[] allBytes;
        try {
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            byte syncAndCountArray[] = new byte[5];
            syncAndCountArray[0] = 2;
            // The length field is first written as 0 as a placeholder, because the length is known
            // only after writeObject.
            NotificationUtil.intToByteArray(0, syncAndCountArray, 1);
            baStream.write(syncAndCountArray);
            baStream.flush();
            // The object stream is opened after the header is flushed, so its stream header lands
            // right after the five header bytes and is included in the length.
            ObjectOutputStream objStream = new ObjectOutputStream(baStream);

            objStream.writeObject(notification);
            objStream.flush();
            allBytes = baStream.toByteArray();
            // The length excludes the five header bytes; a 300-byte array gives 295, which is
            // written back at offset 1.
            objSize = baStream.size() - 5;
            if (objSize > SUSPICIOUSLYBIGNOTIFICATIONSIZE) {
                m_logger.info("single large notification for topic: " + notification.getClass().getName() + " serialized into " + objSize + " bytes!");
            }
            NotificationUtil.intToByteArray(
                objSize,
                allBytes,
                1);
        } catch (IOException e) {
            throw new NotificationException(
                "Could not serialize notification:" + notification.getClass().getName() + "of size:" + (objSize<0 ? " (unknown)" : " " + objSize),
                e);
        }
        // The buffer wraps the array itself, so its limit equals the framed length that
        // sendNotificationToConsumer expects to write.
        return ByteBuffer.wrap(allBytes);
    }

    /**
     * Builds "CID" + the current date text + "." + its millisecond + an optional "{topics}" + "."
     * + counter + "-" + service ID; for extraString "Foo,Bar" and counter 3 the part after the
     * time is "{Foo,Bar}.3-" followed by the service ID.
     */
    private String createConnectID(String extraString) {
        String extraAdded = "";
        if (extraString != null && extraString.length()>0) {
            extraAdded = "{"+extraString+"}";
        }
        int counterCopy;
        String stringNow;
        // The counter increment and its copy happen together under m_counterSync, so concurrent
        // interested calls cannot get the same number.
        synchronized (m_counterSync) {
            m_connectIDCounter++;
            counterCopy = m_connectIDCounter;
            Date dateNow = new Date();
            Calendar calNow = Calendar.getInstance();
            stringNow = dateNow.toString() + "." + calNow.get(Calendar.MILLISECOND);
        }
        return
            "CID"+
            stringNow+
            extraAdded+"."+
            counterCopy+"-"+
            getServiceConfiguration().getServiceID();
    }

    /**
     * Discards the consumer's queued buffers, removes the connection from the topic table and
     * closes its socket; a null channel means it is looked up by connect ID.
     */
    private void dropConnection(String connectID, SocketChannel channel) {
    	// The buffer lists are cleared first, under their own lock, so later workers find nothing
    	// for this consumer.
    	dropSendBufferForConnection(connectID);


    	/* any disconnect must call this method,
		 * otherwise we don't release structures anywhere.
		 */
        synchronized (m_sync) {
            if (channel == null)
        		channel = m_topicTable.getConnectionChannel(connectID);
        	m_topicTable.dropConnection(connectID);
            if (channel != null) {
                try {
                	Socket socket = channel.socket();
                    // Output is shut down before the socket is closed; the channel is closed in
                    // the finally block even if either step fails.
                    socket.shutdownOutput();
                    socket.close();
                }
                catch (IOException e) {
                    m_logger.log(Level.WARNING, "error closing down connection:"+e, e);
                }
                finally {
                    try {
                        channel.close();
                    }
                    catch (IOException e) {
                        m_logger.log(Level.WARNING, "error closing down connection:"+e, e);
                    }
                }
            }
        }
    }

}
