package com.dratetro.workgroup.notification;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Default in-process queue:
 * Notifications are only queued while at least one connection is registered.
 * A notification is first put into a shared queue; the connection that takes it
 * from there copies it into the queues of all other registered connections,
 * so every connection receives it once.
 */
public class TCPDefaultNotificationQueue implements INotificationQueue
{
    // Object to synchronize the internal data
    private final Object m_lock = new Object();

    // Pending Notification for every connected client connection for indexed by it's own ID
    private final Map< String, Queue<INotificationBuffer> > m_connQueues = new HashMap< String, Queue<INotificationBuffer> >();

    // Pending notifications not yet deliverd to all connections - shared between all connections for asynchronous delivery
    private final Queue<INotificationBuffer> m_sharedQueue = new LinkedList<INotificationBuffer>();
    
    /**
     * Largest "Pending, maximum" value seen by getStatistics; it only grows and is updated only
     * when statistics are read.
     */
    private int m_histPending = 0;

    /**
     * Serializing before taking the lock keeps that work out of the critical section shared with
     * all connection threads.
     */
    public void add(INotificationBuffer notification) throws NotificationException
    {
        //transform the information into a serializable form if not already done...
        notification.getSerializedForm();
    	
        // With no registered connection the notification is dropped silently instead of queued.
        synchronized(m_lock)
	    {
            // If there's a client connect now
	        if (this.m_connQueues.size() > 0)
	        {
	        	// Put notification only into one single shared queue
                m_sharedQueue.add(notification);

                // If the shared queue was empty a waiting connection thread has to be woken up
                m_lock.notifyAll();
	        }
	    }
    }

    public INotificationBuffer take(String connectionID) throws InterruptedException
    {
        // Retrieve first item from the connections queue
        synchronized(m_lock)
        {
            // Loops because wait can return for removal, dispose, or a notification taken by
            // another connection first.
            while(true)
            {
                // Retrieve queue for the given connection
                Queue<INotificationBuffer> connQueue = m_connQueues.get(connectionID);

                // If the no client for the connection available anymore - return null
                if (connQueue == null)
                {
                    // Returns null once the connection was removed or the queue disposed, which
                    // lets the connection thread finish.
                    return null;
                }

                // Retrieve item from connections queue
                INotificationBuffer buffer = connQueue.poll();

                // If the connection queue is empty...
                if (buffer == null)
                {
                    // ... check the shared queue
                    buffer = m_sharedQueue.poll();
                 
                    // If also the shared queue is empty - wait for next notification
                    if (buffer == null)
                    {
                        // Releases the lock while waiting; woken by add, removeConnection and
                        // dispose.
                        m_lock.wait();
                    }
                    else
                    {
                        // Deliver notification to all clients except the current connection
                        for (Queue<INotificationBuffer> otherQueue : m_connQueues.values())
                        {
                            // The taking connection returns the buffer itself, so it is skipped
                            // here to avoid a second delivery to it.
                            if (connQueue != otherQueue)
                            {
                                // Only connections registered at this moment get the copy; one
                                // added later never sees this notification.
                                otherQueue.add(buffer);
                            }
                        }
                    }
                }

                // return item if available
                if (null != buffer)
                {
                    return buffer;
                }
            }
        }
    }

    public void dispose()
    {
    	synchronized(m_lock)
        {
        	m_connQueues.clear();
        	m_sharedQueue.clear();
            // Wakes every waiting take so each finds its queue gone and returns null.
            m_lock.notifyAll();
        }
    }

    public void addConnection(String connectionID)
    {
        synchronized(m_lock)
        {
            // Registering an existing ID again keeps its queue and pending notifications.
            if (!m_connQueues.containsKey(connectionID))
            {
                m_connQueues.put(connectionID, new LinkedList<INotificationBuffer>());
            }
        }
    }

    public void removeConnection(String connectionID)
    {
        synchronized(m_lock)
        {
	        if (null != m_connQueues.remove(connectionID))
	        {
        		// Wakes waiting threads so the removed connection's take returns null; others go
        		// back to waiting.
        		m_lock.notifyAll();
	        }
        }
    }
    
	public Map<String,Number> getStatistics() 
	{
    	Map<String,Number> stats = new HashMap<String,Number>();
        synchronized(m_lock)
	    {
        	stats.put("Connections", m_connQueues.size());
        	// Shared entries are still owed to every connection, so this is the minimum backlog
        	// any connection has.
        	stats.put("Pending, minimum", m_sharedQueue.size());

        	int max = 0;
        	for (Queue<INotificationBuffer> q : m_connQueues.values())
        	{
        		max = Math.max(max, q.size());
        	}
        	// Worst-case backlog: largest private queue plus the shared queue, e.g. 3 private and
        	// 2 shared gives 5.
        	max += m_sharedQueue.size();
        	m_histPending = Math.max(m_histPending, max);
        	stats.put("Pending, maximum", max);
        	stats.put("Pending, historical max", m_histPending);
	    }
        return stats;
	}
}
