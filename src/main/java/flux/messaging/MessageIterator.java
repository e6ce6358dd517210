package flux.messaging;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface iterates over the set of messages selected by
 * a publisher with optional message and message state values.
 *
 * @see flux.messaging.Message
 */
public interface MessageIterator extends Remote
{
    /**
     * Closes this iterator and releases any system resources associated
     * with it.
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public void close()
        throws EngineException, RemoteException;

    /**
     * Returns true if the iteration contains more elements.
     *
     * @return <code>true</code> if the iterator has more elements.
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public boolean hasNext()
        throws EngineException, RemoteException;

    /**
     * Returns the next element in the iteration.
     *
     * @return The next message {@link flux.messaging.Message} in the iteration.
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated or the
     *                            iteration has no more elements.
     *
     */
    public Message next()
        throws EngineException, RemoteException;

    /**
     * Removes the last element returned by the iterator (optional
     * operation).  If the <code>next</code> operation hasn't been
     * called, or the <code>remove</code> operation has already been
     * called after the last call to the <code>next</code> operation,
     * an <code>EngineException</code> is thrown.
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated,
     *                            the publisher is unavailable, or the
     *                            message can't be removed from the
     *                            queue.
     */
    public void remove()
        throws EngineException, RemoteException;
}
