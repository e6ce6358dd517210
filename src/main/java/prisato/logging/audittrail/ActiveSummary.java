/*
 * Runs a background thread, started by the constructor, that wakes every sleepTime milliseconds,
 * builds an engine contents summary from the Master, logs its message at info level and passes the
 * same summary to the audit trail logger. stopSummary ends the loop and waits for the thread.
 */
package prisato.logging.audittrail;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.logging.AuditTrailLogger;

public class ActiveSummary extends Thread implements Summary {
    private final static String NAME = "Active Summary";
    
    private boolean stop = false;
    private Master master;
    private final long sleepTime;

    public void run() {
        while( !getStop() ) {
            try {
                Thread.sleep(sleepTime);
            } catch( InterruptedException ie ) {
                break;
            }

            EngineContentsSummaryImpl enginesSummary = 
                new EngineContentsSummaryImpl(master);

            String summary =
                ErrorMessages.makeEngineSummaryLogMessage(enginesSummary);
            master.getSystemLogger().info(summary);
            AuditTrailLogger atl = master.getAuditTrailLogger();
            atl.audit(enginesSummary);
        }
    }
    
    public synchronized boolean getStop() {
        return stop;
    }
    
    public void stopSummary() {
        // Interrupting cuts a pending sleep short so the loop breaks at once instead of after the
        // full interval; join then blocks the caller until run returns.
        stop = true;
        this.interrupt();
        try {
            this.join();
        } catch( InterruptedException ie ) {}
    }
    
    public ActiveSummary(Master master, long sleepTime) {
        super(NAME);
        this.sleepTime = sleepTime;
        this.master = master;
        start();
    }
}
