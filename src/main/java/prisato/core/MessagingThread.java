package prisato.core;

import prisato.Master;

/**
 * This thread loops intermittently, assigning published messages to pending
 * message triggers.
 */
public class MessagingThread extends Thread {
    
    public static final String NAME = "Messaging Thread";
    

    private final MessagePostOffice postOffice;

	private final Master master;
	
	/**
	 * Has a quit command been received.
	 */
	private volatile boolean quit;
	
	/**
	 * The time between each sleep.
	 */
	private long sleepTime;

	/**
	 * Whether the thread is currently assigning messages.
	 */
    private boolean busy;

    
	/**
	 * Loop and then sleep for millis.
	 * Each loop assigns pending messages to triggers.
	 */
	public void run() {
		while(!quit) {
			// Read by interrupt so that a pass in progress is not interrupted. The flag is not
			// volatile and is set outside the lock.
			busy = true;
			int messages = postOffice.assignMessages();
			busy = false;
			// Waiters on the master are woken only when at least one trigger received a message.
			if (messages > 0) {
			    synchronized (master) {
			        master.notifyAll();
                }			    
			}			
			// An interrupt just cuts the sleep short. The loop then checks quit again.
			try {Thread.sleep(sleepTime);} catch(InterruptedException e) {}
		}
	}
	
	/**
	 * Override the interrupt method to prevent interruptions while assigning messages.
	 */
	public synchronized void interrupt() {
	    // A quit request always goes through, so shutdown can end the sleep even while busy is
	    // set.
	    if (!busy || quit) {
		    super.interrupt();
	    }
	}
	
	/**
	 * Stop the thread.
	 */
	public synchronized void quit() {
		quit = true;
		interrupt();
	}
	
	public MessagingThread(Master master) {
		super(NAME);
		postOffice = new MessagePostOffice(master);
		this.master = master;
		sleepTime = master.getSystemDelayTime();
		// The thread starts as soon as it is constructed. Every field must therefore be assigned
		// before this call.
		start();
	}

}
