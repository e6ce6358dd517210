/*
 * Schedules two periodic duties: a heartbeat update and a sweep that fails over others older than
 * a cutoff. The sweep period equals the failover age and the heartbeat period is a third of it.
 * Both deadlines are first set at construction and reset after each run. Subclasses supply the
 * heartbeat update and the failover work. Callers invoke doFailOverChecks regularly and shorten
 * their sleeps with determineWaitDueToFailoverChecks.
 */
package prisato.core;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.messages.SystemMessages;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

public abstract class FailOver {

    private final long updatePeriod;
    private final long sweepPeriod;
    private long nextSweep;
    private long nextHeartbeatUpdate;
    protected TransactionHandler transactionHandler;
    private Master master;

    public long getNextSweep() {
        return nextSweep;
    }

    /**
     * Example: with 300 ms to the next heartbeat update and 2000 ms to the next sweep, a candidate
     * of 1000 ms becomes 300. An overdue deadline gives zero or a negative result.
     */
    public long determineWaitDueToFailoverChecks(long candidateWait) {
        if (candidateWait > nextHeartbeatUpdate - System.currentTimeMillis()) {
            candidateWait = nextHeartbeatUpdate - System.currentTimeMillis();
        }
        if (candidateWait > nextSweep - System.currentTimeMillis()) {
            candidateWait = nextSweep - System.currentTimeMillis();
        }
        return candidateWait;

    }

    public void doFailOverChecks(Logger log) {
        Date now = new Date();
        updateHeartbeat(now, log);
        checkOldHearbeats(now, log);
    }

    protected abstract void failOverOthers(Connection con, long failOverAge,
            Logger log) throws SQLException;

    private final void checkOldHearbeats(Date now, Logger log) {
        if (now.getTime() > nextSweep) {
            log.finest(SystemMessages.checkForFailover());
            transactionHandler.executeAndLogExceptions(new FailOverOthers(now));
            // The next sweep is timed from when this sweep finished, not from when it started.
            updateNextSweep();
        }
    }

    private final void updateHeartbeat(Date now, Logger log) {

        // update the heartbeat
        if (now.getTime() > nextHeartbeatUpdate) {
            log.finer(SystemMessages.updateHeartbeats());
            doHeartbeatUpdate();
            updateNextHeartbeatUpdate();
        }

    }

    protected abstract void doHeartbeatUpdate();

    private final void updateNextHeartbeatUpdate() {
        this.nextHeartbeatUpdate = System.currentTimeMillis() + updatePeriod;
    }

    private final void updateNextSweep() {
        this.nextSweep = System.currentTimeMillis() + sweepPeriod;
    }

    public FailOver(Master master, long failOverAge) {
        this.sweepPeriod = failOverAge;
        // Example: a failover age of 30000 ms gives heartbeat updates every 10000 ms and sweeps
        // every 30000 ms.
        this.updatePeriod = sweepPeriod / 3;
        updateNextSweep();
        updateNextHeartbeatUpdate();
        transactionHandler = new TransactionHandler(master, master.getSystemLogger());
        this.master = master;
    }

    private class FailOverOthers extends UseAndCloseConnectionExternal {

        private final Date now;

        public void doDatabaseWork(Master master, Connection con, Logger log)
                throws EngineException, SQLException {
            // The argument is a cutoff timestamp, the check time minus the sweep period, even
            // though the parameter is named failOverAge.
            failOverOthers(con, now.getTime() - sweepPeriod, log);
        }

        public FailOverOthers(Date now) {
            this.now = now;
        }
    }

}
