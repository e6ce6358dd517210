package prisato.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Configuration;
import flux.ConsoleAction;
import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.TimerTrigger;
import flux.audittrail.AuditTrailEntry;
import flux.audittrail.AuditTrailIterator;
import flux.audittrail.AuditTrailTransaction;
import flux.logging.LoggerType;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import prisato.InternalEngine;
import prisato.audittrail.FlowChartInfo;
import prisato.util.TestEngines;

import org.junit.jupiter.api.Test;

/**
 * A flow chart run on an engine whose loggers write to the database asynchronously, to standard
 * error and nowhere; the audit trail then lists the run's events. With cluster networking, the
 * run's audit trail is broadcast to another engine that listens for the flow chart.
 */
public class LoggingAuditTrailTest {

	private final Factory factory = Factory.makeInstance();

	@Test
	public void auditTrailListsTheEventsOfARun() throws Exception {
		Configuration configuration = TestEngines.configuration("logging");
		// Only INTERNAL_ASYNCHRONOUS writes where scanAuditTrail reads, and it writes later than
		// the run itself.
		configuration.setLoggerTypes(new HashSet(Arrays.asList(new LoggerType[] {
				LoggerType.INTERNAL_ASYNCHRONOUS, LoggerType.STANDARD_ERROR, LoggerType.NULL})));
		Engine engine = TestEngines.start(configuration);
		try {
			FlowChart chart = factory.makeEngineHelper().makeFlowChart("/logging/Run");
			ConsoleAction hello = chart.makeConsoleAction("hello");
			hello.setMessage("logged run");
			hello.addFlow(chart.makeNullAction("done"));
			engine.put(chart);

			Set names = new HashSet(Arrays.asList(new String[] {"flux.audittrail.server.EnteringActionEvent",
					"flux.audittrail.server.ExitingActionEvent", "flux.audittrail.server.TransactionCommittedEvent"}));
			Set events = new HashSet();
			// The scan is repeated, for up to 10 seconds, until the exiting event has been
			// written. events is cleared each time, so it holds only the latest scan.
			for (int i = 0; i < 100 && !events.contains("flux.audittrail.server.ExitingActionEvent"); i++) {
				Thread.sleep(100);
				events.clear();
				// The window runs from the epoch to one minute ahead, wide enough to cover the
				// whole run.
				AuditTrailIterator it = engine.scanAuditTrail("/logging/Run", new Date(0), new Date(System.currentTimeMillis() + 60000), names, null);
				while (it.hasNext()) {
					AuditTrailTransaction transaction = it.next();
					for (Iterator entries = transaction.getAuditTrailEntries().iterator(); entries.hasNext();) {
						events.add(((AuditTrailEntry) entries.next()).getAuditTrailEventName());
					}
				}
			}
			assertTrue(events.contains("flux.audittrail.server.EnteringActionEvent"), events.toString());
			assertTrue(events.contains("flux.audittrail.server.ExitingActionEvent"), events.toString());
			assertTrue(events.contains("flux.audittrail.server.TransactionCommittedEvent"), events.toString());
		} finally {
			engine.dispose();
		}
	}

	@Test
	public void auditTrailIsBroadcastToAListeningEngine() throws Exception {
		// Both engines use the same networking properties and differ only in NAME.
		Properties properties = TestEngines.networking("broadcast");
		properties.setProperty("NAME", "broadcaster");
		Engine broadcaster = TestEngines.start(factory.makeConfiguration(properties));
		properties.setProperty("NAME", "listener");
		Engine listener = factory.makeEngine(factory.makeConfiguration(properties));
		try {
			FlowChart chart = factory.makeEngineHelper().makeFlowChart("/logging/broadcast");
			TimerTrigger wait = chart.makeTimerTrigger("wait");
			// A one-hour timer keeps the chart waiting until expedite, so the listener is ready
			// before the run ends. expedite is expected to return 1.
			wait.setTimeExpression("+1H");
			wait.addFlow(chart.makeNullAction("done"));
			broadcaster.put(chart);
			// the listening engine's receiver joins the network in a thread of its own
			String update = "";
			// update starts empty so the loop runs at least once. It waits up to 20 seconds for
			// the listener to report the chart.
			for (int i = 0; i < 200 && !update.contains("<lastUpdateFromDB />"); i++) {
				Thread.sleep(100);
				update = ((InternalEngine) listener).getRealTimeMonitorActionUpdateXml("/logging/broadcast", null, true, null);
			}
			assertTrue(update.contains("<lastUpdateFromDB />"), update);
			assertEquals(1, broadcaster.expedite("/logging/broadcast"));

			FlowChartInfo received = ((InternalEngine) listener).getFlowChartInfo("/logging/broadcast");
			for (int i = 0; i < 200 && !received.isFinished(); i++) {
				Thread.sleep(100);
				received = ((InternalEngine) listener).getFlowChartInfo("/logging/broadcast");
			}
			assertTrue(received.isFinished());
		} finally {
			// The listener goes first, while the broadcaster it listens to still runs.
			listener.dispose();
			broadcaster.dispose();
		}
	}
}
