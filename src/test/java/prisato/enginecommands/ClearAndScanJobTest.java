package prisato.enginecommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Engine;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;
import flux.ManualTrigger;
import flux.audittrail.AuditTrailIterator;
import flux.logging.Level;
import flux.logging.LogIterator;

import prisato.store.sql.Engines;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Logs, audit trail, run history and signals are scanned and cleared; the expirations of logs
 * and audit trail are set.
 */
class ClearAndScanJobTest {

    /**
     * Logs exactly one warning, so the WARNING scan below finds this message first.
     */
    public static class Warn implements flux.ActionListener {
        public Object actionFired(KeyFlowContext context) throws Exception {
            context.getLogger().warning("a warning");
            return null;
        }
    }

    /**
     * Reads the first column of the first row. COUNT(*) always returns one row, so the unchecked
     * next() is enough here.
     */
    static int count(String sql) throws Exception {
        Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:clear", "SA", "");
        try {
            ResultSet rs = con.createStatement().executeQuery(sql);
            rs.next();
            return rs.getInt(1);
        } finally {
            con.close();
        }
    }

    @Test
    void scansAndClearsWhatTheEngineRecorded() throws Exception {
        Engine engine = Engines.start(Engines.hsql("clear"));
        // One second back, so records made just after start still fall inside the scan window.
        Date before = new Date(System.currentTimeMillis() - 1000);
        try {
            EngineHelper helper = Factory.makeInstance().makeEngineHelper();
            FlowChart warning = helper.makeFlowChart("/clear/warning");
            JavaAction warn = warning.makeJavaAction("warn");
            warn.setListener(Warn.class);
            warn.setStartAction(true);
            engine.put(warning);
            FlowChart waiting = helper.makeFlowChart("/clear/waiting");
            ManualTrigger trigger = waiting.makeManualTrigger("wait");
            trigger.setStartAction(true);
            trigger.addFlow(waiting.makeNullAction("never"));
            engine.put(waiting);
            // Only the warning chart is joined. The waiting chart stays open on its manual
            // trigger, so it can still take a signal.
            engine.join("/clear/warning", "+5s", "+1s");
            Date after = new Date(System.currentTimeMillis() + 1000);

            LogIterator logs = engine.scanLogs("/clear/warning", before, after, Level.WARNING, null, null, null);
            assertTrue(logs.hasNext());
            assertEquals("a warning", logs.next().getMessage());
            AuditTrailIterator audit = engine.scanAuditTrail(null, before, after, null, null);
            assertTrue(audit.hasNext());
            assertTrue(audit.next().getAuditTrailEntries().size() > 0);

            // Exactly one flow chart must receive the signal, leaving a row in ENGINE_SIGNAL for
            // the clear to remove.
            assertEquals(1, engine.raiseSignal("/clear/waiting", "go"));
            assertTrue(count("SELECT COUNT(*) FROM ENGINE_SIGNAL") > 0);
            assertEquals(1, engine.clearSignals("/clear/waiting"));
            assertEquals(0, count("SELECT COUNT(*) FROM ENGINE_SIGNAL"));

            assertTrue(engine.getRunCount("/clear/") > 0);
            // Clearing only the waiting chart's history must leave one run, the warning chart's.
            engine.clearRunHistory("/clear/waiting");
            assertEquals(1, engine.getRunCount("/clear/"));
            engine.clearRunHistory();
            assertEquals(0, engine.getRunCount("/clear/"));

            engine.clearLogs();
            assertFalse(engine.scanLogs(null, before, after, Level.WARNING, null, null, null).hasNext());
            // The clear is itself audited once it has cleared the rest.
            Thread.sleep(10);
            // Taken between two sleeps so the cutoff falls strictly after the earlier records and
            // before the clear's own audit entry. Only entries older than the cutoff must be gone.
            String cleared = new java.sql.Timestamp(System.currentTimeMillis()).toString();
            Thread.sleep(10);
            engine.clearAuditTrail();
            assertEquals(0, count("SELECT COUNT(*) FROM ENGINE_AUDIT_TRAIL WHERE CREATION < TIMESTAMP '" + cleared + "'"));

            // Expirations must read back as the same strings they were set with.
            engine.setLogExpiration("+2d");
            engine.setAuditTrailExpiration("+3d");
            assertEquals("+2d", engine.getLogExpiration());
            assertEquals("+3d", engine.getAuditTrailExpiration());
        } finally {
            engine.dispose();
        }
    }
}
