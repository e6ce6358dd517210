/*
 * Watches one pending agent work item on its own thread. Once the item's status is no longer BUSY,
 * it wakes every thread waiting on the master monitor. The constructor starts the thread, so each
 * instance begins running as soon as it is built.
 */
package prisato.core;

import flux.agent.AgentStatus;
import flux.logging.Level;

import prisato.Master;
import prisato.agent.AgentAdministratorImpl;

public class AgentResultListener extends Thread {

    public static final String NAME = "Agent Result Listener Thread";
    private final AgentAdministratorImpl.PendingAgentWork work;
    private final Master master;
    private final long waitTime;
    
    public void run() {
        while (work.getInfo().getStatus() == AgentStatus.BUSY) {
            try {
                synchronized(master.getEngine().getAgentAdministrator()) {
                    // This is a timed wait bounded by the system delay time, so the status is
                    // polled again even if no notify arrives.
                    master.getEngine().getAgentAdministrator().wait(waitTime);
                 }
            }
            catch(InterruptedException ie) {
                // An interrupt only causes the status to be checked again; it does not end the
                // loop.
                continue; // ignore
            }
            catch(Exception e) {
                master.getSystemLogger().log(Level.WARNING, e.getMessage());
                break;
            }
        }
        
        synchronized(master) {
            master.notifyAll();
        }
    }
    
    public AgentResultListener(AgentAdministratorImpl.PendingAgentWork work, 
            Master master) {
        super(NAME);
        this.work = work;
        this.master = master;
        this.waitTime = master.getSystemDelayTime();
        start();
    }
}
