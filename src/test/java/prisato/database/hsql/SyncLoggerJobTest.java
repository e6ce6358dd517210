package prisato.database.hsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Engine;
import flux.FlowChart;
import flux.FlowChartElementIterator;
import flux.Factory;
import flux.JavaAction;
import flux.KeyFlowContext;
import flux.ManualTrigger;
import flux.logging.Level;
import flux.logging.LogIterator;

import prisato.store.sql.Engines;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * An engine whose loggers write to its HSQL database synchronously runs a flow chart and records
 * its log entries. A client walks the flow chart's elements meanwhile: each element is read on the
 * iterator's message thread, which writes its audit trail entries while the client's transaction,
 * holding entries of its own, is still open.
 */
class SyncLoggerJobTest {

    public static class Warn implements flux.ActionListener {
        public Object actionFired(KeyFlowContext context) throws Exception {
            context.getLogger().warning("a synchronous warning");
            return null;
        }
    }

    /**
     * The timeout runs the test on a separate thread, so a hang between the message thread and the
     * client's transaction fails the test instead of blocking the build.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void runsAFlowChartAndRecordsItsLogs() throws Exception {
        Engine engine = Engines.start(Engines.hsql("synclog"));
        // A second earlier, so the warning's time falls inside the scanned span even with a coarse
        // clock.
        Date before = new Date(System.currentTimeMillis() - 1000);
        try {
            FlowChart fc = Factory.makeInstance().makeEngineHelper().makeFlowChart("/hsql/synclog");
            JavaAction warn = fc.makeJavaAction("warn");
            warn.setListener(Warn.class);
            warn.setStartAction(true);
            // The manual trigger never fires, so the flow chart stays in the engine while its
            // elements are walked.
            ManualTrigger wait = fc.makeManualTrigger("wait");
            warn.addFlow(wait);
            engine.put(fc);

            int elements = 0;
            FlowChartElementIterator it = engine.getFlowChartElements("/hsql/synclog");
            while (it.hasNext()) {
                it.next();
                elements++;
            }
            // Closing ends the iterator's transaction.
            it.close();
            // One element: the flow chart just put.
            assertEquals(1, elements);

            LogIterator logs = null;
            // The warning is written on an engine thread, so the scan is retried every 100 ms, at
            // most 100 times, about 10 seconds.
            for (int i = 0; i < 100 && (logs == null || !logs.hasNext()); i++) {
                Thread.sleep(100);
                // The span ends a second ahead so entries written just now are included.
                logs = engine.scanLogs("/hsql/synclog", before, new Date(System.currentTimeMillis() + 1000), Level.WARNING, null, null, null);
            }
            assertTrue(logs.hasNext());
            assertEquals("a synchronous warning", logs.next().getMessage());
        } finally {
            engine.dispose();
        }
    }
}
