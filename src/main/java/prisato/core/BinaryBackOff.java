/*
 * Retries a shutdown policy inside a database transaction, with doubling pauses between attempts.
 * Each attempt locks the flow chart, checks whether ready-table actions remain for it, and asks
 * the policy to shut down. A false answer or any throwable counts as a failure and leads to the
 * next wait.
 */
package prisato.core;

import flux.logging.Logger;

import prisato.Master;
import prisato.Util;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;

import java.sql.Connection;

class BinaryBackOff {

    private static long MAX_TIME = 8000; // 8 seconds
    private static long INIT_TIME = 125; // in milliseconds
    private Master master;
    private ExecuteShutdown work;

    void execute() {
        TransactionHandler transactionHandler = new TransactionHandler(master,
                master.getFlowChartLogger());
        // The waits run 125, 250, 500, 1000, 2000, 4000 and 8000 ms, so there are at most seven
        // attempts before the warning. The last failed attempt still sleeps 8 seconds first.
        for(long time = INIT_TIME; time <= MAX_TIME; time *= 2) {
            if (executePolicy(transactionHandler)) {
                return;
            }
            waitFor(time);
        }

        master.getFlowChartLogger().warning("too many exceptions");
    }

    private final void waitFor(long time) {
        try {
            Thread.sleep(time);
        }
        catch (InterruptedException ie) {
        }
    }

    private final boolean executePolicy(TransactionHandler transactionHandler) {
        try {
            transactionHandler.executeAndThrowException(work, true);
        }
        catch (Throwable t) {
            Util.printOutOfMemoryError(t);
            return false;
        }
        return true;
    }

    BinaryBackOff(Master master, Shutdown.ShutdownPolicy policy) {
        this.master = master;
        this.work = new ExecuteShutdown(policy);
    }

    private static class ExecuteShutdown extends UseAndCloseConnectionInternal {

        private Shutdown.ShutdownPolicy policy;

        public void doDatabaseWork(Master master, Connection con, Logger log)
                throws Exception {
            policy.lockFlowChart(con);
            boolean hasActionsInReadyTable = master.getStore().isActionsInReadyTableForFlowChart(
                    con, policy.assigned.getFlowChartName());
            if (!policy.shutdown(con, log, hasActionsInReadyTable)) {
                // Throwing turns a refused shutdown into a failed transaction, which executePolicy
                // reports as false.
                throw new Exception();
            }
        }

        public ExecuteShutdown(Shutdown.ShutdownPolicy policy) {
            this.policy = policy;
        }

    }
}
