package prisato.net;

import flux.EngineException;

/**
 * Class sends out alive messages to all computers in the cluster.
 * Used for monitoring heartbeat.
 */
public class AliveThread extends Thread
{
    // Fields
    /** number of delay milliseconds between heart beats */
    private long delay;
    /** true if to quit thread */
    private boolean quit = false;
    /** reference to network controller */
    private NetworkController controller;

    /**
     * Interrupts this thread.
     */
    public void interrupt()
    {
        // quit is set before the interrupt so that, once the sleep is cut short, the loop sees it
        // and ends.
        quit = true;
        super.interrupt();
    }
    
    /**
     * Run method.
     */
    public void run()
    {
        while (!quit)
        {
            try
            {
                // An interrupt only shortens the sleep; the loop ends through quit, not through
                // the exception.
                sleep(delay);
            }
            catch (InterruptedException e)
            {
                // do nothing
            }
            // This still runs once after an interrupt, so one last alive message is queued before
            // quit is checked again.
            controller.publishAliveMessage();
        }
    }
    
    // Constructor

    /**
     * Construct from delay time in milliseconds.
     * @param controller reference to controller.
     * @param delay the delay time in milliseconds.
     * @throws EngineException on network io error.
     */
    public AliveThread(NetworkController controller, long delay)
        throws EngineException
    {
        super();
        this.delay = delay;
        this.controller = controller;
    }
}
