/*
 * Runs a background thread that holds TimeoutPackages in a sorted set and sends each package's
 * datagram once its deadline passes. Producers call add, which wakes the thread, or remove, which
 * cancels a package that has not yet been sent. All access to the set happens while holding its
 * monitor. The thread waits on that same monitor, which frees it for add and remove during the
 * wait. The thread starts itself in the constructor, and interrupt ends it and closes its socket.
 */
package prisato.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.SortedSet;
import java.util.TreeSet;

public class TimeoutThread extends Thread {
    
    private SortedSet queue;
    /**
     * Because this initializer can throw SocketException, the constructor has to declare that
     * exception.
     */
    private DatagramSocket socket = new DatagramSocket();
    private volatile boolean quit;
    

    public void add(TimeoutPackage timeoutPackage) {
        synchronized (this.queue) {
            this.queue.add(timeoutPackage);    
            this.queue.notifyAll();
        }
    }
    
    public void remove(TimeoutPackage timeoutPackage) {
        synchronized (this.queue) {
            this.queue.remove(timeoutPackage);            
        }
    }

    /**
     * Sends packets after wait their timeout interval
     */
    public void run() {
        int TIME_OUT = 1000;
        try {
            
            long wait;
            while (!isQuit()) {
                
                // If there is nothing in the queue, wait
                synchronized (this.queue) {
                    
                    while (this.queue.isEmpty()) {
                        if (isQuit()) {
                            return;
                        }
                        try {                            
                            // Times out every second so the quit flag is rechecked even if nothing
                            // is ever added.
                            this.queue.wait(TIME_OUT);
                        }
                        catch (InterruptedException ie) {
                            return;
                        }
                    }
                    
                    // Time left until the earliest deadline. For example, a deadline of 6000 at
                    // time 5400 gives 600 milliseconds of waiting.
                    wait = getWaitAmount();
                    while (!this.queue.isEmpty() && wait > 0) {
                        // Did a new message appear on the queue?  Someone might 
                        // have just inserted something into the queue or maybe 
                        // I was waken up to check for quit signal (the day of 
                        // reckoning has not come).
                      
                        try {
                            this.queue.wait(wait);
                        }
                        catch (InterruptedException ie) {
                            return;
                        }
                            
                        if ( !this.queue.isEmpty()) {
                            // Recomputed after each wake, because add may have put in an earlier
                            // deadline or remove may have taken out the first package.
                            wait = getWaitAmount();
                        }
                    }
        
                    // If removals emptied the set during the wait, nothing is sent and the outer
                    // loop goes back to waiting for work.
                    if ( !this.queue.isEmpty()) {
                        TimeoutPackage timeoutPackage = (TimeoutPackage) this.queue.first();
                        this.queue.remove(timeoutPackage);
                        sendPacket(timeoutPackage.packet);
                    }
                }
            }
        }
        finally {
            this.socket.close();
        }
    }
    
    /**
     * Sets quit before interrupting, so that a wait that times out instead of being interrupted
     * still sees the flag.
     */
    public void interrupt() {
        setQuit(true);
        super.interrupt();
    }

    public boolean isQuit() {
        return quit;
    }

    public void setQuit(boolean quit) {
        this.quit = quit;
    }
    
    private final long getWaitAmount() {
        return ((TimeoutPackage) this.queue.first()).absoluteTimeToSend - System.currentTimeMillis();
    }
    
    private final void sendPacket(DatagramPacket packet) {
        try {
            this.socket.send(packet);
        }
        catch (IOException e) {
            // TODO log something here (but no logger is available)
        }        
    }

    public TimeoutThread() throws SocketException {
        this.queue = new TreeSet();
        // Starting in the constructor means add can be used as soon as construction returns.
        this.start();
    }
}
