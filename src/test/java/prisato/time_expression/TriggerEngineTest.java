package prisato.time_expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.ActionListener;
import flux.Configuration;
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

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Timer and delay triggers in flow charts run by an engine on an in-memory database, and the
 * engine's forecast of a timer's coming firings.
 */
public class TriggerEngineTest {

	/** Firings counted per key of the counting action. */
	static final Map fired = new ConcurrentHashMap();

	/** Counts the firings under the key of its action. */
	public static class Count implements ActionListener {
		public Object actionFired(KeyFlowContext flowContext) throws Exception {
			Object key = flowContext.getKey();
			((AtomicInteger) fired.computeIfAbsent(key, k -> new AtomicInteger())).incrementAndGet();
			return null;
		}
	}

	private final Factory factory = Factory.makeInstance();

	private final EngineHelper helper = factory.makeEngineHelper();

	private Engine engine;

	@BeforeEach
	public void startEngine() throws Exception {
		Configuration configuration = factory.makeConfiguration();
		configuration.setUrl("jdbc:hsqldb:mem:f1trigger" + System.nanoTime());
		engine = factory.makeEngine(configuration);
		engine.start();
	}

	@AfterEach
	public void disposeEngine() throws Exception {
		engine.dispose();
	}

	private static int firings(String key) {
		AtomicInteger count = (AtomicInteger) fired.get(key);
		return count == null ? 0 : count.get();
	}

	private static void awaitFirings(String key, int expected) throws InterruptedException {
		for (int i = 0; i < 200 && firings(key) < expected; i++) {
			Thread.sleep(100);
		}
	}

	private JavaAction counter(FlowChart flowChart, String key) {
		JavaAction count = flowChart.makeJavaAction("count");
		count.setListener(Count.class);
		count.setKey(key);
		return count;
	}

	@Test
	public void timerAndDelayTriggersFire() throws Exception {
		FlowChart timerChart = helper.makeFlowChart("/f1/timer");
		TimerTrigger timer = timerChart.makeTimerTrigger("every second");
		timer.setTimeExpression("+1s");
		timer.setCount(2);
		JavaAction timerCount = counter(timerChart, "timer");
		timer.addFlow(timerCount);
		timerCount.addFlow(timer);

		FlowChart delayChart = helper.makeFlowChart("/f1/delay");
		DelayTrigger delay = delayChart.makeDelayTrigger("waits a second");
		delay.setDelayTimeExpression("+1s");
		JavaAction delayCount = counter(delayChart, "delay");
		delay.addFlow(delayCount);

		long start = System.currentTimeMillis();
		engine.put(timerChart);
		engine.put(delayChart);
		awaitFirings("timer", 2);
		awaitFirings("delay", 1);

		assertEquals(2, firings("timer"));
		assertEquals(1, firings("delay"));
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}

	@Test
	public void forecastOfATimer() throws Exception {
		FlowChart chart = helper.makeFlowChart("/f1/forecast");
		TimerTrigger timer = chart.makeTimerTrigger("weekdays at nine");
		timer.setTimeExpression("0 0 0 9 * * MON-FRI");
		JavaAction count = counter(chart, "forecast");
		timer.addFlow(count);
		count.addFlow(timer);
		engine.put(chart);

		Date now = new Date();
		Date lowerBound = helper.applyTimeExpression(now, "+3d", null, null);
		Date upperBound = helper.applyTimeExpression(now, "+10d", null, null);
		Date expected = helper.applyTimeExpression(lowerBound, "0 0 0 9 * * MON-FRI", null, null);

		ForecastIterator forecast = engine.forecast("/f1/", lowerBound, upperBound);
		assertTrue(forecast.hasNext());
		ForecastElement element = forecast.next();
		assertEquals("/f1/forecast", element.getFlowChartName());
		assertEquals("weekdays at nine", element.getTimerTriggerName());
		assertEquals(expected, element.getPredictedFiringDate());
		assertFalse(forecast.hasNext());
		forecast.close();
	}
}
