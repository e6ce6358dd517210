package prisato.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.ConsoleAction;
import flux.Engine;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.TimerTrigger;
import flux.repository.RepositoryAdministrator;
import flux.repository.RepositoryElement;
import flux.repository.RepositoryIterator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import prisato.InternalEngine;
import prisato.util.TestEngines;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Flow chart templates put into an engine's repository, listed, read back and removed.
 */
public class RepositoryTest {

	private final Factory factory = Factory.makeInstance();

	private Engine engine;

	@BeforeEach
	public void startEngine() throws Exception {
		engine = TestEngines.start(TestEngines.configuration("repository"));
	}

	@AfterEach
	public void disposeEngine() throws Exception {
		engine.dispose();
	}

	private FlowChart template(String name, String message) {
		EngineHelper helper = factory.makeEngineHelper();
		FlowChart flowChart = helper.makeFlowChart(name);
		ConsoleAction print = flowChart.makeConsoleAction("print");
		print.setMessage(message);
		return flowChart;
	}

	@Test
	public void templatesArePutListedReadAndRemoved() throws Exception {
		RepositoryAdministrator repository = engine.getRepositoryAdministrator();
		// b is put before a, out of name order. Only a gets a description, which is read back
		// below.
		repository.put(template("/templates/b", "second"), false);
		repository.put(template("/templates/a", "first"), "template a", false);

		List names = new ArrayList();
		RepositoryIterator it = repository.get("/templates/");
		// put out of name order; a listing that starts over never ends
		while (it.hasNext() && names.size() < 10) {
			// Each element's get() yields the stored flow chart.
			names.add(((FlowChart) it.next().get()).getName());
		}
		it.close();
		assertEquals(2, names.size());
		assertTrue(names.contains("/templates/a") && names.contains("/templates/b"));
		// size counts the same two templates under the prefix as the listing.
		assertEquals(2, repository.size("/templates/"));

		RepositoryElement a = repository.getElement("/templates/a");
		assertTrue(a.isFlowChart());
		assertEquals("template a", a.getDescription());
		assertEquals("first", ((ConsoleAction) a.getFlowChart().getAction("print")).getMessage());

		// remove returns how many elements it removed: 1 here.
		assertEquals(1, repository.remove("/templates/a"));
		assertEquals(1, repository.size("/templates/"));
		// A removed name gives null, not an exception.
		assertNull(repository.getElement("/templates/a"));
	}

	@Test
	public void rescheduledTimerStartsAtTheGivenDate() throws Exception {
		FlowChart flowChart = factory.makeEngineHelper().makeFlowChart("/templates/timer");
		TimerTrigger timer = flowChart.makeTimerTrigger("timer");
		timer.setTimeExpression("+1H");
		timer.addFlow(flowChart.makeNullAction("done"));
		engine.getRepositoryAdministrator().put(flowChart, false);

		((InternalEngine) engine).rescheduleFlowChartFromRepository("/templates/timer", null, "+1H", "1 Jan 2100 00:00:00", null, false);
		// Read back from the engine: after rescheduling, the flow chart is running there.
		timer = (TimerTrigger) engine.get("/templates/timer").getAction("timer");
		// Parsed with the same pattern and default time zone as the string given to the
		// reschedule, so both name the same instant.
		assertEquals(new SimpleDateFormat("d MMM yyyy HH:mm:ss").parse("1 Jan 2100 00:00:00"), timer.getScheduledTriggerDate());
	}
}
