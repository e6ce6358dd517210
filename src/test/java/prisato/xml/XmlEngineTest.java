package prisato.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.CatalogNode;
import flux.Configuration;
import flux.ConsoleAction;
import flux.Engine;
import flux.Factory;
import flux.Flow;
import flux.FlowChart;
import flux.SubFlowChartAction;
import flux.TimerTrigger;
import flux.file.FileCopyAction;
import flux.file.FileCriteria;
import flux.file.FileFactory;
import flux.xml.XmlEngine;
import flux.xml.XmlEngineHelper;
import flux.xml.XmlFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import prisato.messaging.CheckpointImpl;
import prisato.util.TestEngines;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Flow charts exported to 5.0 XML and imported into an engine through XmlEngine, an old 5.0 file
 * read in, and an engine configuration made from XML.
 */
public class XmlEngineTest {

	private final Factory factory = Factory.makeInstance();

	private final XmlFactory xmlFactory = XmlFactory.makeInstance();

	private Engine engine;

	@TempDir
	Path dir;

	@BeforeEach
	public void startEngine() throws Exception {
		// Each test gets a fresh in-memory database; TestEngines may first start a throwaway
		// engine and wait for its disposal.
		engine = TestEngines.start(TestEngines.configuration("xml"));
	}

	@AfterEach
	public void disposeEngine() throws Exception {
		engine.dispose();
	}

	@Test
	public void flowChartIsExportedAndImportedIntoTheEngine() throws Exception {
		FlowChart chart = factory.makeEngineHelper().makeFlowChart("/xml/export");
		ConsoleAction hello = chart.makeConsoleAction("hello");
		hello.setMessage("hello from xml");
		hello.addFlow(chart.makeNullAction("done"));
		// The variable checks that flow chart variables survive the round trip as well.
		chart.getVariableManager().put("count", new Integer(3));

		XmlEngineHelper helper = xmlFactory.makeXmlEngineHelper();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		helper.makeXmlFromFlowCharts(Collections.singletonList(chart), xml, false);

		XmlEngine xmlEngine = xmlFactory.wrapEngine(engine);
		// put returns the names of the flow charts it stored, and exactly one chart went in.
		List names = xmlEngine.put(new ByteArrayInputStream(xml.toByteArray()));
		assertEquals(1, names.size());

		ByteArrayOutputStream exported = new ByteArrayOutputStream();
		// This exports the chart as the engine now holds it, not the chart built above.
		xmlEngine.getFlowCharts("/xml/export", exported);
		FlowChart read = (FlowChart) helper.makeFlowChartsFromXml(new ByteArrayInputStream(exported.toByteArray())).get(0);
		assertEquals("/xml/export", read.getName());
		ConsoleAction readHello = (ConsoleAction) read.getAction("hello");
		assertEquals("hello from xml", readHello.getMessage());
		// The test never marked hello as a start action, yet the chart read back from the engine
		// has it set.
		assertTrue(readHello.isStartAction());
		assertEquals("done", ((Flow) readHello.getFlows().iterator().next()).getTargetAction().getName());
		assertEquals(new Integer(3), read.getVariableManager().get("count"));
	}

	/**
	 * The action types of the catalog, one each.
	 */
	private static void addEveryActionType(CatalogNode node, FlowChart chart) {
		// A node with children is a folder of the catalog. A leaf makes one action named by the
		// node's name, which is how /SubFlowChartAction is found below.
		if (node.getChildren() != null)
			for (Iterator it = node.getChildren().iterator(); it.hasNext();)
				addEveryActionType((CatalogNode) it.next(), chart);
		else
			node.makeAction(chart, node.getName());
	}

	private String xml(FlowChart chart) throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		xmlFactory.makeXmlEngineHelper().makeXmlFromFlowCharts(Collections.singletonList(chart), xml, false);
		// Decoding with an explicit UTF-8 keeps the comparison independent of the platform's
		// default charset.
		return xml.toString("UTF-8");
	}

	/** Leaves out the read-only dates that triggers compute from the clock as they are written. */
	private static String withoutClock(String xml) {
		// The pattern expects a four-digit year, a three-letter month and a day, then any text up
		// to the next tag.
		return xml.replaceAll("<value readonly=\"true\">\\d{4} \\w{3} \\d+ [^<]*</value>", "");
	}

	@Test
	public void flowChartOfEveryActionTypeReadsBackTheSameAndRuns() throws Exception {
		Files.createDirectories(dir.resolve("in"));
		Files.writeString(dir.resolve("in/a.txt"), "a");
		FlowChart chart = factory.makeEngineHelper().makeFlowChart("/xml/every");
		TimerTrigger timer = chart.makeTimerTrigger("timer");
		// A count of 1 lets the timer fire only once.
		timer.setTimeExpression("+1s");
		timer.setCount(1);
		FileFactory files = chart.makeFileFactory();
		FileCopyAction copy = files.makeFileCopyAction("copy");
		FileCriteria source = files.makeFileCriteria();
		source.setBaseDirectory(dir.resolve("in").toString());
		source.include("*.txt");
		FileCriteria target = files.makeFileCriteria();
		target.setBaseDirectory(dir.resolve("out").toString());
		copy.add(source, target, true);
		timer.addFlow(copy);
		copy.addFlow(chart.makeConsoleAction("done")).setSignalsToRaise(Collections.singleton("copied"));
		// This XML is taken before the catalog's actions are added, so the chart that runs holds
		// only timer, copy and done.
		String runnable = xml(chart);

		// From here on the chart serves only the XML round trip; it is never put into the engine.
		addEveryActionType(factory.makeEngineHelper().getActionCatalog(), chart);
		FlowChart sub = factory.makeEngineHelper().makeFlowChart("sub");
		// sub becomes the sub flow chart of the catalog's sub flow chart action, so it is written
		// and compared too.
		sub.makeNullAction("nothing");
		((SubFlowChartAction) chart.getAction("/SubFlowChartAction")).setSubFlowChart(sub);
		String every = xml(chart);
		XmlEngineHelper helper = xmlFactory.makeXmlEngineHelper();
		FlowChart read = (FlowChart) helper.makeFlowChartsFromXml(new ByteArrayInputStream(every.getBytes("UTF-8"))).get(0);
		// The XML is compared as text, so every property of every action type must be written back
		// identically.
		assertEquals(withoutClock(every), withoutClock(xml(read)));

		xmlFactory.wrapEngine(engine).put(new ByteArrayInputStream(runnable.getBytes("UTF-8")));
		// The join waits up to 30 s, checking each second; the timer fires after 1 s.
		assertFalse(engine.join("/xml/every", "+30s", "+1s"));
		// The test never creates out; the copy made it along with a.txt.
		assertEquals("a", Files.readString(dir.resolve("out/a.txt")));
	}

	@Test
	public void oldFiveZeroFileIsReadIn() throws Exception {
		// The file is a resource next to this class. A missing resource gives null from
		// getResourceAsStream.
		InputStream old = getClass().getResourceAsStream("old-flow-chart-5-0.xml");
		List charts = xmlFactory.makeXmlEngineHelper().makeFlowChartsFromXml(old, true);
		FlowChart chart = (FlowChart) charts.get(0);
		engine.put(chart);
		// The chart is read back from the engine, so the action has been through storing, not just
		// parsing.
		ConsoleAction greet = (ConsoleAction) engine.get("/old/chart").getAction("greet");
		assertEquals("written by 5.0", greet.getMessage());
	}

	@Test
	public void javaBeanIsWrittenToXmlAndReadBack() throws Exception {
		XmlEngineHelper helper = xmlFactory.makeXmlEngineHelper();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The second argument is null, and only the publisher name is checked after the round
		// trip.
		helper.makeXmlFromJavaBean(new CheckpointImpl("orders", null), xml);
		CheckpointImpl read = (CheckpointImpl) helper.makeJavaBeanFromXml(new ByteArrayInputStream(xml.toByteArray()));
		assertEquals("orders", read.getPublisherName());
	}

	@Test
	public void configurationIsMadeFromXml() throws Exception {
		String xml = "<configuration><SERVER_NAME>xml-engine</SERVER_NAME><MAX_CONNECTIONS>7</MAX_CONNECTIONS></configuration>";
		// The element names are the configuration's property names, and the text 7 comes back as
		// an int.
		Configuration configuration = factory.makeConfigurationFromXml(new ByteArrayInputStream(xml.getBytes()));
		assertEquals("xml-engine", configuration.getServerName());
		assertEquals(7, configuration.getMaxConnections());
	}
}
