package prisato.net;

import java.util.LinkedList;
import java.util.List;

/**
 * A queue for processing messages in order concerning flux engines
 * on the network.
 */
class MessageQueue
{
    // Fields
    /** The queue of message to send to the group. */
    private List messageQueue = new LinkedList();
    
    /**
     * Adds a flux message to a message queue.
     * @param message to send.
     */
    public synchronized void publishMessage(FluxMessage message)
    {
        messageQueue.add(message);
        // Wakes threads waiting on this queue's monitor; AbstractMessageThread waits on this same
        // object.
        notifyAll();
    }
    
    /**
     * Method returns the next message for this controller to send
     * to the group.
     * @return the message.
     */
    synchronized FluxMessage getNextMessage()
    {
        FluxMessage retval = null;
        // An empty queue returns null instead of blocking.
        if (messageQueue.size() > 0)
            retval = (FluxMessage)messageQueue.remove(0);
        
        return retval;
    }

    /**
     * Method returns size of queue.
     * @return the int queue size
     */
    public synchronized int size()
    {
        return messageQueue.size();
    }
}
