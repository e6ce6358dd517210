package prisato.net;

import flux.EngineException;

import java.io.IOException;

/**
 * Abstract class providing threads to process queue.
 */
public abstract class AbstractMessageThread extends Thread
{
    // Fields
    /** the queue to handle */
    protected final MessageQueue messageQueue;
    /** the controller */
    protected final NetworkController controller;
    
    /**
     * Run method.
     */
    public final void run()
    {
        // Thread.interrupted() also clears the interrupt flag, so the loop sees each interrupt
        // only once.
        while (!interrupted())
        {
            // The size check happens outside the lock, so a message published just after it can
            // wait up to one poll period unless notifyAll wakes the wait first.
            if (messageQueue.size() == 0)
            {
                synchronized (messageQueue)
                {
                    try
                    {
                        // Wakes on MessageQueue.publishMessage's notifyAll or after one second,
                        // then the queue is checked again.
                        messageQueue.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt that arrives during the wait ends the thread at once.
                        return;
                    }
                }
            }
            else
            {
                try
                {
                    // A failure on one message is logged and the loop moves on, so a bad message
                    // does not stop the thread.
                    processMessage(messageQueue.getNextMessage());
                }
                catch (IOException e)
                {
                    controller.getLogger().log(e);
                }
                catch (EngineException e)
                {
                    controller.getLogger().log(e);
                }
            }
        }
    }

    // Abstract methods
    
    /**
     * Method calls the message handler for the different message types
     * @param message the message to handle.
     * @throws EngineException on engine error.
     * @throws IOException on network io error.
     */
    protected abstract void processMessage(FluxMessage message)
        throws EngineException, IOException;
    
    // Methods
    
    /**
     * Return the size of the message queue to handle.
     * @return the size <tt>int</tt>.
     */
    protected int size()
    {
        return messageQueue.size();
    }
    
    // Constructor
    
    /**
     * Construct with message queue and controller.
     * @param controller the controller we use for handling messages.
     * @param messageQueue the message queue to read messages to handle from.
     */
    public AbstractMessageThread(
        NetworkController controller,
        MessageQueue messageQueue)
    {
        super();
        this.messageQueue = messageQueue;
        this.controller = controller;
    }
}
