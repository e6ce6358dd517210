/*
 * FIFO queue of non-null objects, guarded by the monitor of its internal list. add appends and
 * wakes all waiters; poll removes the head at once or waits once, up to the timeout, before trying
 * again; take repeats poll(0) until it gets an object.
 */
package com.dratetro.workgroup.framework.concurrent;

import java.util.LinkedList;

/**
 * A simple thread-safe blocking queue.
 */
public class SimpleBlockingQueue
{
	private final LinkedList m_queueCalls = new LinkedList();

    public boolean add(Object o)
    {
        if (null == o)
        {
            throw new NullPointerException("o");
        }

		synchronized (m_queueCalls)
		{
			if (!m_queueCalls.add(o))
			{
				throw new IllegalArgumentException("Could not add object to queue.");
			}
			m_queueCalls.notifyAll();
		}

		return true;
	}

    public void clear()
    {
        synchronized (m_queueCalls)
        {
            m_queueCalls.clear();
        }
    }

    int size()
    {
        synchronized (m_queueCalls)
        {
			return m_queueCalls.size();
        }
    }

    /**
     * @param timeout milliseconds or 0
     * @return <code>null</code> if empty immediately otherwise the first object in the queue
     */
    public Object poll(long timeout) throws InterruptedException
    {
        Object rv = null;

		synchronized (m_queueCalls)
		{
            if (0 == m_queueCalls.size())
            {
                // A single wait, not a loop: if the queue is still empty after the wake-up or the
                // timeout, null is returned. wait(0) waits until notified.
                m_queueCalls.wait(timeout);
                return (0 == m_queueCalls.size())? null : m_queueCalls.removeFirst();
            }
            else
            {
                rv = m_queueCalls.removeFirst();
                return rv;
            }
		}
	}

    /**
     * @return object from head of queue
     */
    public Object take() throws InterruptedException
    {
        Object rv = null;
        do
        {
            // The loop covers poll returning null when another thread removed the object first.
            rv = poll(0);
        }
        while (null == rv);

        return rv;
    }
}
