package prisato.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Configuration;
import flux.ConsoleAction;
import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.logging.LoggerType;

import java.io.StringWriter;
import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import prisato.util.TestEngines;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/**
 * A flow chart run on engines whose logger type is LOG4J, JDK or COMMONS_LOGGING: the engine's
 * log lines and audit trail events reach that library under the configured logger names.
 */
public class ExternalLoggersTest {

	private static final String COMMONS_LOG = "org.apache.commons.logging.Log";

	@Test
	public void log4jLoggerWritesToALog4jAppender() throws Exception {
		StringWriter lines = new StringWriter();
		// This layout gives "logger LEVEL message" lines, the same shape runOverJul builds, so
		// assertRunLogged serves every logger type.
		WriterAppender appender = new WriterAppender(new PatternLayout("%c %p %m%n"), lines);
		org.apache.log4j.Logger.getRootLogger().addAppender(appender);
		try {
			run(LoggerType.LOG4J, "log4j");
		} finally {
			org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
		}
		assertRunLogged(lines.toString());
	}

	@Test
	public void jdkLoggerWritesToAJulHandler() throws Exception {
		assertRunLogged(runOverJul(LoggerType.JDK, "jdk"));
	}

	@Test
	public void commonsLoggerWritesThroughJul() throws Exception {
		String previous = System.getProperty(COMMONS_LOG);
		// This property makes commons-logging use its JUL adapter, so the JUL handler sees the
		// output. releaseAll drops cached factories so the setting takes effect, and again after
		// the restore.
		System.setProperty(COMMONS_LOG, "org.apache.commons.logging.impl.Jdk14Logger");
		LogFactory.releaseAll();
		try {
			assertRunLogged(runOverJul(LoggerType.COMMONS_LOGGING, "commons"));
		} finally {
			if (previous == null)
				System.clearProperty(COMMONS_LOG);
			else
				System.setProperty(COMMONS_LOG, previous);
			LogFactory.releaseAll();
		}
	}

	private static void assertRunLogged(String lines) {
		// Only the end of each logger name is matched, since the part before it comes from the
		// configured logger name.
		assertTrue(lines.contains("/FlowChart INFO Execute action hello."), lines);
		assertTrue(lines.contains("/AuditTrail INFO Starting execution flow"), lines);
	}

	private static String runOverJul(LoggerType type, String name) throws Exception {
		// StringBuffer is synchronized; publish may be called from engine threads.
		final StringBuffer lines = new StringBuffer();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				lines.append(record.getLoggerName() + " " + record.getLevel() + " " + record.getMessage() + "\n");
			}
			public void flush() {}
			public void close() {}
		};
		// A handler on the root JUL logger receives records from every logger that propagates to
		// it.
		java.util.logging.Logger.getLogger("").addHandler(handler);
		try {
			run(type, name);
		} finally {
			java.util.logging.Logger.getLogger("").removeHandler(handler);
		}
		return lines.toString();
	}

	private static void run(LoggerType type, String name) throws Exception {
		Configuration configuration = TestEngines.configuration(name);
		configuration.setLoggerTypes(Collections.singleton(type));
		Engine engine = TestEngines.start(configuration);
		try {
			FlowChart chart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/" + name + "/run");
			ConsoleAction hello = chart.makeConsoleAction("hello");
			hello.setMessage("logged run");
			hello.addFlow(chart.makeNullAction("done"));
			engine.put(chart);
			// Polls up to 100 times 100 ms, 10 seconds, until no chart is left under the name. A
			// run still going then is not reported here; the log assertions catch it.
			for (int i = 0; i < 100 && engine.size("/" + name + "/run") > 0; i++)
				Thread.sleep(100);
		} finally {
			engine.dispose();
		}
	}
}
