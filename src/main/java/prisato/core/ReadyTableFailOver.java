package prisato.core;

import flux.EngineException;
import flux.logging.Logger;

import prisato.EngineHelperImpl;
import prisato.Master;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * This class extends the fail over period functionality.
 * This class is responsible for updating the heartbeat and failing over other
 * instances in respect to the fail over period.
 */

public class ReadyTableFailOver extends FailOver {

    private final ThreadPool pool;
    private final Master master;


    /**
     * @return the delta time in milliseconds to make up the fail over period
     */
    private static final long calculateFailOverPeriod(Master master) throws EngineException {
        // The period is the distance from now to now shifted by the configured time expression.
        // For example, an expression that adds 2 minutes gives 120000 ms.
        Date now = new Date();
        Date then = new EngineHelperImpl().applyTimeExpression(now, master.getFailOverTimeFrame(), null, null);
        return then.getTime() - now.getTime();
    }

    protected void failOverOthers(Connection con, long lastGoodTime, Logger log) throws SQLException {
        // Instances whose heartbeat is older than lastGoodTime are failed over by the store.
        master.getStore().checkOtherInstancesHeartbeatsAndFailOver(con, lastGoodTime, log);
    }

    protected void doHeartbeatUpdate() {
        pool.updateHeartbeat();
    }

    public ReadyTableFailOver(Master master, ThreadPool pool) throws EngineException {
        super(master, calculateFailOverPeriod(master));
        this.pool = pool;
        this.master = master;
    }


}
