package prisato.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Configuration;
import flux.ConsoleAction;
import flux.Engine;
import flux.Factory;
import flux.Flow;
import flux.FlowChart;
import flux.xml.XmlEngine;
import flux.xml.XmlEngineHelper;
import flux.xml.XmlFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import prisato.messaging.CheckpointImpl;
import prisato.util.TestEngines;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Flow charts exported to 5.0 XML and imported into an engine through XmlEngine, an old 5.0 file
 * read in, and an engine configuration made from XML.
 */
public class XmlEngineTest {

	private final Factory factory = Factory.makeInstance();

	private final XmlFactory xmlFactory = XmlFactory.makeInstance();

	private Engine engine;

	@BeforeEach
	public void startEngine() throws Exception {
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
		chart.getVariableManager().put("count", new Integer(3));

		XmlEngineHelper helper = xmlFactory.makeXmlEngineHelper();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		helper.makeXmlFromFlowCharts(Collections.singletonList(chart), xml, false);

		XmlEngine xmlEngine = xmlFactory.wrapEngine(engine);
		List names = xmlEngine.put(new ByteArrayInputStream(xml.toByteArray()));
		assertEquals(1, names.size());

		ByteArrayOutputStream exported = new ByteArrayOutputStream();
		xmlEngine.getFlowCharts("/xml/export", exported);
		FlowChart read = (FlowChart) helper.makeFlowChartsFromXml(new ByteArrayInputStream(exported.toByteArray())).get(0);
		assertEquals("/xml/export", read.getName());
		ConsoleAction readHello = (ConsoleAction) read.getAction("hello");
		assertEquals("hello from xml", readHello.getMessage());
		assertTrue(readHello.isStartAction());
		assertEquals("done", ((Flow) readHello.getFlows().iterator().next()).getTargetAction().getName());
		assertEquals(new Integer(3), read.getVariableManager().get("count"));
	}

	@Test
	public void oldFiveZeroFileIsReadIn() throws Exception {
		InputStream old = getClass().getResourceAsStream("old-flow-chart-5-0.xml");
		List charts = xmlFactory.makeXmlEngineHelper().makeFlowChartsFromXml(old, true);
		FlowChart chart = (FlowChart) charts.get(0);
		engine.put(chart);
		ConsoleAction greet = (ConsoleAction) engine.get("/old/chart").getAction("greet");
		assertEquals("written by 5.0", greet.getMessage());
	}

	@Test
	public void javaBeanIsWrittenToXmlAndReadBack() throws Exception {
		XmlEngineHelper helper = xmlFactory.makeXmlEngineHelper();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		helper.makeXmlFromJavaBean(new CheckpointImpl("orders", null), xml);
		CheckpointImpl read = (CheckpointImpl) helper.makeJavaBeanFromXml(new ByteArrayInputStream(xml.toByteArray()));
		assertEquals("orders", read.getPublisherName());
	}

	@Test
	public void configurationIsMadeFromXml() throws Exception {
		String xml = "<configuration><SERVER_NAME>xml-engine</SERVER_NAME><MAX_CONNECTIONS>7</MAX_CONNECTIONS></configuration>";
		Configuration configuration = factory.makeConfigurationFromXml(new ByteArrayInputStream(xml.getBytes()));
		assertEquals("xml-engine", configuration.getServerName());
		assertEquals(7, configuration.getMaxConnections());
	}
}
