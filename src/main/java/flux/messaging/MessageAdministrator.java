package flux.messaging;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface specifies the methods necessary to manage a publisher's
 * queue.
 *
 * @see flux.messaging.MessageState
 */
public interface MessageAdministrator extends Remote
{
    /**
     * Clears all messages from the input source and output source queues.
     *
     * @return The number of messages that were cleared.
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public long clear()
        throws EngineException, RemoteException;

    /**
     * Clears all messages published to <var>publisher</var> from the
     * input source and output source queues.
     *
     * @param publisher The logical publisher name.
     *
     * @return The number of messages that were cleared.
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public long clear(String publisher)
        throws EngineException, RemoteException;

    /**
     * Publishes a message to a logical publisher destination.
     *
     * @param message A {@link MessageDefinition} to be published.
     * @param publisher A space-delimited list of publishers or publisher
     *                  bridge names.
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public void publish(MessageDefinition message,String publisher)
        throws EngineException, RemoteException;

    /**
     * Removes <var>message</var> from the appropriate destination.
     *
     * @param message The {@link Message} to remove.
     *
     * @return <code>true</code> if <var>message</var>
     *         was removed; <code>false</code>, otherwise.
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public boolean remove(Message message)
        throws EngineException, RemoteException;

    /**
     * Deletes all messages from all the queues corresponding to
     * <var>publisher</var> that meet the selection criteria defined
     * in <var>messageSelector</var>.
     *
     * @param publisher The name of the logical publisher.
     * @param messageSelector An expression based on the message properties.
     *
     * @return The number of messages removed.
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public long remove(String publisher,String messageSelector)
        throws EngineException, RemoteException;

    /**
     * Returns an iterator over all the queues corresponding to
     * <var>publisher</var>.
     *
     * @param publisher The logical publisher name.
     *
     * @return A {@link MessageIterator}; may be empty.
     * 
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public MessageIterator review(String publisher)
        throws EngineException, RemoteException;

    /**
     * Returns an iterator over the queue corresponding to
     * <var>publisher</var> based on the specified message state
     * (e.g., {@link flux.messaging.MessageState#NOT_DELIVERED} with the
     * specified optional <var>messageSelector</var>.  If
     * <var>messageSelector</var> is <code>null</code>, match all events
     * in the queue.
     *
     * @param publisher The logical publisher name.
     * @param messageState A {@link flux.messaging.MessageState};
     *                     cannot be <code>null</code>.
     * @param messageSelector An expression based on the message properties
     *                        (may be <code>null</code>).
     *
     * @return A {@link flux.messaging.MessageIterator}; may be empty.
     *
     * @see flux.messaging.MessageState
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public MessageIterator review(String publisher,MessageState messageState,String messageSelector)
        throws EngineException, RemoteException;

    /**
     * Returns the size of the combined input and output source queues.
     *
     * @param publisher The name of the publisher.
     *
     * @return The size of all of the queues.
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public long size(String publisher)
        throws EngineException, RemoteException;

    /**
     * Returns the size of the appropriate message queue based on the
     * specified message state (e.g., {@link flux.messaging.MessageState#NOT_DELIVERED})
     * with the specified optional <var>messageSelector</var>.  If
     * <var>messageSelector</var> is <code>null</code>, match all events
     * in the queue.
     *
     * @param publisher The logical publisher name.
     * @param messageState A {@link flux.messaging.MessageState} cannot be
     *                     <code>null</code>.
     * @param messageSelector An expression based on the message properties
     *                         (may be <code>null</code>).
     *
     * @return The number of messages in the queue.
     *
     * @see flux.messaging.MessageState
     *
     * @exception EngineException Thrown if an exception occurred, e.g.,
     *                            a security constraint was violated.
     *
     */
    public long size(String publisher,MessageState messageState,String messageSelector)
        throws EngineException, RemoteException;
}
