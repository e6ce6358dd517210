package prisato.runtimeconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import flux.ActionListener;
import flux.Engine;
import flux.EngineException;
import flux.Factory;
import flux.Flow;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;
import flux.NullAction;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import prisato.util.TestEngines;
import prisato.util.substitution.RuntimeSubstitutor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A concurrency throttle read from the engine's runtime configuration file limits how many flow
 * charts of a branch run at once, and a runtime data map copies a value of that configuration into
 * a flow context.
 */
public class RuntimeConfigurationTest {

	/**
	 * These counters are static because the listeners are given by class. They are never reset, so
	 * the throttle test assumes no other test runs Busy in this JVM.
	 */
	static final AtomicInteger running = new AtomicInteger();

	static final AtomicInteger most = new AtomicInteger();

	static final AtomicInteger finished = new AtomicInteger();

	/** Counts the flow charts running at the same time. */
	public static class Busy implements ActionListener {
		public Object actionFired(KeyFlowContext flowContext) throws Exception {
			int now = running.incrementAndGet();
			// Keeps the highest number of runs seen at once.
			most.accumulateAndGet(now, Math::max);
			// Holds each run long enough that unthrottled runs would overlap. Three runs one at a
			// time take at least 900 ms.
			Thread.sleep(300);
			running.decrementAndGet();
			finished.incrementAndGet();
			return null;
		}
	}

	static final Map greetings = new ConcurrentHashMap();

	/**
	 * Records the greeting the runtime data map put into its flow context, and a runtime
	 * configuration value substituted into text.
	 */
	public static class Greet implements ActionListener {
		public Object actionFired(KeyFlowContext flowContext) throws Exception {
			// Reads FOLDER from the runtime configuration under this chart's branch, "/datamap/".
			greetings.put("folder", flowContext.substitute("copy to ${runtime FOLDER}"));
			// Keyed by flow chart name; the test waits on that key.
			greetings.put(flowContext.getFlowChart().getName(), flowContext.get("greeting"));
			return null;
		}
	}

	@TempDir
	File directory;

	@Test
	public void runtimeDataMapCopiesARuntimeConfigurationValueIntoTheFlowContext() throws Exception {
		File file = new File(directory, "runtime.properties");
		FileWriter writer = new FileWriter(file);
		writer.write("/datamap/GREETING=from the runtime configuration\n");
		// Java and Properties escaping each halve the backslashes. The value read is
		// \\server\c$\reports, and the expected text below shows it substituted unchanged, "$"
		// included.
		writer.write("/datamap/FOLDER=\\\\\\\\server\\\\c$\\\\reports\n");
		writer.close();
		Properties properties = new Properties();
		properties.setProperty("URL", "jdbc:hsqldb:mem:datamap" + System.nanoTime());
		properties.setProperty("RUNTIME_CONFIGURATION_FILE", file.getAbsolutePath());
		Engine engine = TestEngines.start(Factory.makeInstance().makeConfiguration(properties));
		try {
			FlowChart chart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/datamap/chart");
			NullAction start = chart.makeNullAction("start");
			JavaAction greet = chart.makeJavaAction("greet");
			greet.setListener(Greet.class);
			Flow flow = start.addFlow(greet);
			Map dataMap = new HashMap();
			// The source has no leading slash, yet the test expects the value written under
			// "/datamap/GREETING".
			dataMap.put(chart.makeRuntimeConfigurationSource("datamap/GREETING"), chart.makeFlowContextTarget("greeting"));
			flow.setRuntimeDataMap(dataMap);
			engine.put(chart);
			// Waits up to 10 s for the run.
			for (int i = 0; i < 100 && !greetings.containsKey("/datamap/chart"); i++) {
				Thread.sleep(100);
			}
			assertEquals("from the runtime configuration", greetings.get("/datamap/chart"));
			assertEquals("copy to \\\\server\\c$\\reports", greetings.get("folder"));
			// an unclosed reference after a closing brace is refused, not looped over
			RuntimeSubstitutor substitutor = new RuntimeSubstitutor(engine, chart, null);
			// Preemptive, so a substitution that never returns fails after 10 s instead of hanging
			// the build.
			assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(EngineException.class, () -> substitutor.substitute("find {} ${runtime FOLDER")));
		} finally {
			engine.dispose();
		}
	}

	@Test
	public void throttleFromTheRuntimeConfigurationFileLetsOneFlowChartRunAtATime() throws Exception {
		File file = new File(directory, "runtime.properties");
		FileWriter writer = new FileWriter(file);
		// At most one flow chart under "/throttled/" runs at a time.
		writer.write("/CONCURRENCY_THROTTLE=/throttled/ <= 1\n");
		writer.close();
		Properties properties = new Properties();
		properties.setProperty("URL", "jdbc:hsqldb:mem:runtime" + System.nanoTime());
		properties.setProperty("RUNTIME_CONFIGURATION_FILE", file.getAbsolutePath());
		Engine engine = TestEngines.start(Factory.makeInstance().makeConfiguration(properties));
		try {
			for (int i = 0; i < 3; i++) {
				FlowChart chart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/throttled/chart" + i);
				JavaAction busy = chart.makeJavaAction("busy");
				busy.setListener(Busy.class);
				engine.put(chart);
			}
			// Waits up to 15 s for all three runs.
			for (int i = 0; i < 150 && finished.get() < 3; i++) {
				Thread.sleep(100);
			}
			assertEquals(3, finished.get());
			assertEquals(1, most.get());
		} finally {
			engine.dispose();
		}
	}
}
