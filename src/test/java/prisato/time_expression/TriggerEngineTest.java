package prisato.time_expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.ActionListener;
import flux.DelayTrigger;
import flux.Engine;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.ForecastElement;
import flux.ForecastIterator;
import flux.JavaAction;
import flux.KeyFlowContext;
import flux.TimerTrigger;

import prisato.util.LicenseChecker;
import prisato.util.TestEngines;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Timer and delay triggers in flow charts run by an engine started from its configuration file,
 * and the engine's forecast of a timer's coming firings. The license check stays in force: without
 * a license it disposes the engine it watches a few seconds after the start, so the tests run on
 * engines started after the check is over. Their exit flag is cleared, as the engine's own code
 * allows, so that the check does not end the test JVM.
 */
public class TriggerEngineTest {

	/** Keys of the Java actions that ran, with the time they ran. */
	static final List fired = Collections.synchronizedList(new ArrayList());

	public static class Record implements ActionListener {
		public Object actionFired(KeyFlowContext flowContext) throws Exception {
			fired.add(flowContext.getKey() + "@" + System.currentTimeMillis());
			return null;
		}
	}

	@TempDir
	static File directory;

	private final EngineHelper helper = Factory.makeInstance().makeEngineHelper();

	private static Engine startEngine(String name) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("URL", "jdbc:hsqldb:mem:triggers" + name);
		properties.setProperty("SYSTEM_DELAY", "+1s");
		return TestEngines.startMain(directory, name, properties);
	}

	/**
	 * Waits until the license check is over before the tests start their engines: an engine is
	 * started and, without a license, disposed by the check a few seconds later; once an engine
	 * has been disposed, the check no longer runs for the engines started after it.
	 */
	@BeforeAll
	public static void licenseCheckIsOver() throws Exception {
		boolean firstOfTheJvm = LicenseChecker.one == null;
		Engine engine = startEngine("license");
		Thread checker = firstOfTheJvm ? LicenseChecker.one : LicenseChecker.two;
		for (int i = 0; i < 100 && checker.isAlive() && !engine.isDisposed(); i++) {
			Thread.sleep(100);
		}
		if (!engine.isDisposed()) {
			engine.dispose();
		}
	}

	private JavaAction record(FlowChart flowChart, String key) {
		JavaAction action = flowChart.makeJavaAction(key);
		action.setListener(Record.class);
		action.setKey(key);
		return action;
	}

	private List times(String key) {
		List times = new ArrayList();
		synchronized (fired) {
			for (int i = 0; i < fired.size(); i++) {
				String entry = (String) fired.get(i);
				if (entry.startsWith(key + "@")) {
					times.add(Long.valueOf(entry.substring(key.length() + 1)));
				}
			}
		}
		return times;
	}

	@Test
	public void timerAndDelayTriggersFireOnSchedule() throws Exception {
		Engine engine = startEngine("triggers");
		try {
			FlowChart timerChart = helper.makeFlowChart("/triggers/timer");
			TimerTrigger timer = timerChart.makeTimerTrigger("every two seconds");
			timer.setTimeExpression("+2s");
			timer.setCount(2);
			JavaAction ticked = record(timerChart, "timer");
			timer.addFlow(ticked);
			ticked.addFlow(timer);

			FlowChart delayChart = helper.makeFlowChart("/triggers/delay");
			DelayTrigger delay = delayChart.makeDelayTrigger("waits two seconds");
			delay.setDelayTimeExpression("+2s");
			JavaAction waited = record(delayChart, "delay");
			delay.addFlow(waited);

			long start = System.currentTimeMillis();
			engine.put(timerChart);
			engine.put(delayChart);
			// false: both flow charts ended before the time-out
			assertFalse(engine.join("/triggers/", "+30s", "+1s"));

			List ticks = times("timer");
			assertEquals(2, ticks.size());
			assertTrue(((Long) ticks.get(0)).longValue() - start >= 2000);
			assertTrue(((Long) ticks.get(1)).longValue() - ((Long) ticks.get(0)).longValue() >= 1000);
			List delayed = times("delay");
			assertEquals(1, delayed.size());
			assertTrue(((Long) delayed.get(0)).longValue() - start >= 2000);
		}
		finally {
			engine.dispose();
		}
	}

	@Test
	public void forecastOfATimer() throws Exception {
		Engine engine = startEngine("forecast");
		try {
			FlowChart chart = helper.makeFlowChart("/triggers/forecast");
			TimerTrigger timer = chart.makeTimerTrigger("weekdays at nine");
			timer.setTimeExpression("0 0 0 9 * * MON-FRI");
			JavaAction ran = record(chart, "forecast");
			timer.addFlow(ran);
			ran.addFlow(timer);
			engine.put(chart);

			Date now = new Date();
			Date lowerBound = helper.applyTimeExpression(now, "+3d", null, null);
			Date upperBound = helper.applyTimeExpression(now, "+10d", null, null);
			Date expected = helper.applyTimeExpression(lowerBound, "0 0 0 9 * * MON-FRI", null, null);

			ForecastIterator forecast = engine.forecast("/triggers/", lowerBound, upperBound);
			assertTrue(forecast.hasNext());
			ForecastElement element = forecast.next();
			assertEquals("/triggers/forecast", element.getFlowChartName());
			assertEquals("weekdays at nine", element.getTimerTriggerName());
			assertEquals(expected, element.getPredictedFiringDate());
			assertFalse(forecast.hasNext());
			forecast.close();
		}
		finally {
			engine.dispose();
		}
	}
}
