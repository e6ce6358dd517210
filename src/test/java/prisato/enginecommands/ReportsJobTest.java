package prisato.enginecommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Engine;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;

import prisato.EngineImpl;
import prisato.MetricReport;
import prisato.SerializableReport;
import prisato.store.sql.Engines;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Run history and the reports drawn from it, after two flow charts of one namespace ran: run
 * counts, average run and wait times, longest run time, metric report, action history details
 * and the written report.
 */
class ReportsJobTest {

    /**
     * Each action pauses 50 ms, so a two-step run takes at least 100 ms and the runtime reports
     * have something to measure.
     */
    public static class Pause implements flux.ActionListener {
        public Object actionFired(KeyFlowContext context) throws Exception {
            Thread.sleep(50);
            return null;
        }
    }

    static FlowChart twoSteps(String name) {
        EngineHelper helper = Factory.makeInstance().makeEngineHelper();
        FlowChart fc = helper.makeFlowChart(name);
        JavaAction first = fc.makeJavaAction("first");
        first.setListener(Pause.class);
        first.setStartAction(true);
        JavaAction second = fc.makeJavaAction("second");
        second.setListener(Pause.class);
        first.addFlow(second);
        return fc;
    }

    @Test
    void reportsOnTheRunHistory() throws Exception {
        Engine engine = Engines.start(Engines.hsql("reports"));
        EngineImpl impl = (EngineImpl) engine;
        // One second back, so runs starting right away fall inside the report window.
        Date before = new Date(System.currentTimeMillis() - 1000);
        try {
            engine.put(twoSteps("/reports/a"));
            engine.put(twoSteps("/reports/b"));
            // Joining the namespace waits for both charts; size 0 then means neither is still
            // open.
            engine.join("/reports/", "+30s", "+1s");
            assertEquals(0, engine.size("/reports/"));
            Date after = new Date(System.currentTimeMillis() + 1000);

            assertEquals(2, engine.getRunCount("/reports/"));
            assertEquals(1, engine.getRunCount("/reports/a", before, after));
            assertEquals(0, engine.getOpenRunCount("/reports/"));
            assertEquals(0, engine.getUnsuccessfulRunCount("/reports/"));
            // Two 50 ms pauses in sequence give a runtime of at least 100 ms.
            assertTrue(engine.getAverageRuntime("/reports/a", before, after) >= 100);
            assertTrue(engine.getAverageRuntimeForAction("/reports/a", "second") >= 50);
            // The start action has no predecessor to wait on, so only a non-negative value is
            // required.
            assertTrue(engine.getAverageWaitTimeForTrigger("/reports/a", "first") >= 0);
            assertTrue(engine.getLongestRuntime("/reports/b") >= 100);

            MetricReport metrics = impl.getMetricReport("/reports/", before, after, 10);
            // Expects two results, matching the two flow charts that ran.
            assertEquals(2, metrics.getResults().size());

            long runPk;
            Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:reports", "SA", "");
            try {
                // The row with no action name is the run's own row; its key identifies the run for
                // the action history details.
                ResultSet rs = con.createStatement().executeQuery(
                    "SELECT PK FROM ENGINE_RUN_HISTORY WHERE NAMESPACE = '/reports/a' AND ACTION_NAME IS NULL");
                assertTrue(rs.next());
                runPk = rs.getLong(1);
            } finally {
                con.close();
            }
            assertNotNull(impl.getActionHistoryDetails("/reports/a", runPk));

            SerializableReport report = impl.writeReport("/reports/", before, after);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(report);
            out.close();
            // ISO-8859-1 maps every byte to one char, so the ASCII namespaces written in the
            // serialized report can be searched as text.
            String text = new String(bytes.toByteArray(), "ISO-8859-1");
            assertTrue(text.contains("/reports/a"), text);
            assertTrue(text.contains("/reports/b"), text);
        } finally {
            engine.dispose();
        }
    }
}
