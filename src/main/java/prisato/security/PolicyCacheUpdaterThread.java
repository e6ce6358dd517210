package prisato.security;

import java.security.Policy;

/**
 * This class implements a thread that periodically updates the cache for containing the permissions
 * in JAAS
 */
public class PolicyCacheUpdaterThread extends Thread
{

    /**
     * This flag is not volatile; quit() alone may not be seen by run(), and interrupt() also wakes
     * the sleep.
     */
    private boolean isQuit;

    public void run()
    {
        while (!isQuit)
        {
            try
            {
                // This waits 15 minutes (900000 ms) between refreshes, and refreshes whatever
                // policy the JVM has installed at that time.
                sleep(15 * 60 * 1000);
                Policy.getPolicy().refresh();
            }
            catch (InterruptedException e)
            {
                // Can ignore
            }
        }
    }

    public void quit()
    {
        isQuit = true;
    }

    public void interrupt()
    {
        quit();
        super.interrupt();
    }

    /**
     * Default constructor
     */
    public PolicyCacheUpdaterThread()
    {
        super("PolicyCacheUpdaterThread");
        this.isQuit = false;
    }
}
