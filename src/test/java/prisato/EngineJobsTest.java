package prisato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.ActionHistory;
import flux.ActionHistoryIterator;
import flux.ActionListener;
import flux.ConsoleAction;
import flux.Engine;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.FlowChartElement;
import flux.FlowChartElementIterator;
import flux.FlowChartIterator;
import flux.JavaAction;
import flux.Join;
import flux.KeyFlowContext;
import flux.ManualTrigger;
import flux.NullAction;
import flux.ProcessAction;
import flux.Split;
import flux.SubState;
import flux.SuperState;
import flux.TimerTrigger;

import prisato.core.ThreadPool;
import prisato.core.ThreadPoolThread;
import prisato.util.LicenseChecker;
import prisato.util.TestEngines;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine's jobs, each from the start: an engine made from a configuration file, a flow chart
 * built through the engine helper and put into the engine, and the engine's control of its flow
 * charts. The license check stays in force: without a license the first engine of the JVM is
 * disposed a few seconds after it starts. Its exit flag is cleared, as the engine's own code
 * allows, so that the check disposes the engine but does not end the test JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EngineJobsTest {

    /** Keys of the Java actions that ran, in order. */
    static final List calls = Collections.synchronizedList(new ArrayList());

    public static class Record implements ActionListener {
        public Object actionFired(KeyFlowContext flowContext) throws Exception {
            calls.add(flowContext.getKey());
            return flowContext.getKey();
        }
    }

    /** Records the variable its action's prescript put into the flow context. */
    public static class ReadScripted implements ActionListener {
        public Object actionFired(KeyFlowContext flowContext) throws Exception {
            calls.add("scripted " + flowContext.get("SCRIPTED"));
            return null;
        }
    }

    public static class Fail implements ActionListener {
        public Object actionFired(KeyFlowContext flowContext) throws Exception {
            calls.add(flowContext.getKey());
            throw new IllegalStateException("planned failure");
        }
    }

    /** Hands its pool thread to the test and holds it until the test lets the job finish. */
    public static class Hold implements ActionListener {
        static volatile Thread held;
        static volatile CountDownLatch reached;
        static volatile CountDownLatch release;

        public Object actionFired(KeyFlowContext flowContext) throws Exception {
            held = Thread.currentThread();
            reached.countDown();
            release.await();
            return null;
        }
    }

    @TempDir
    File directory;

    private final Factory factory = Factory.makeInstance();

    private final EngineHelper helper = factory.makeEngineHelper();

    private Engine startEngine(String name) throws Exception {
        return startEngine(name, new Properties());
    }

    private Engine startEngine(String name, Properties properties) throws Exception {
        properties.setProperty("URL", "jdbc:hsqldb:mem:engine" + name);
        properties.setProperty("SYSTEM_DELAY", "+1s");
        return TestEngines.startMain(directory, name, properties);
    }

    private JavaAction record(FlowChart flowChart, String name, Class listener) {
        JavaAction action = flowChart.makeJavaAction(name);
        action.setListener(listener);
        action.setKey(name);
        return action;
    }

    @Test
    @Order(1)
    public void anEngineStartsFromItsConfigurationFileStopsAndIsDisposed() throws Exception {
        // The license check watches the first engine of the JVM.
        boolean watched = LicenseChecker.one == null;
        Engine engine = startEngine("start");
        assertTrue(engine.isRunning());
        engine.stop();
        assertFalse(engine.isRunning());
        if (watched) {
            // No license: the check disposes the engine within a few seconds.
            for (int i = 0; i < 100 && !engine.isDisposed(); i++) {
                Thread.sleep(100);
            }
        }
        else {
            engine.dispose();
        }
        assertTrue(engine.isDisposed());
    }

    @Test
    @Order(2)
    public void aFlowChartRunsThroughSplitJoinConditionsAndErrorFlowToItsEnd() throws Exception {
        Engine engine = startEngine("run");
        try {
            File touched = new File(directory, "touched");
            FlowChart flowChart = helper.makeFlowChart("/engine/run");
            NullAction start = flowChart.makeNullAction("start");
            start.setStartAction(true);
            Split split = flowChart.makeSplit("split");
            JavaAction a = record(flowChart, "a", Record.class);
            JavaAction never = record(flowChart, "never", Record.class);
            ProcessAction process = flowChart.makeProcessAction("process");
            process.setCommand("touch " + touched.getAbsolutePath());
            Join join = flowChart.makeJoin("join");
            JavaAction fail = record(flowChart, "fail", Fail.class);
            JavaAction handled = record(flowChart, "handled", ReadScripted.class);
            handled.setPrescript("flowContext.put(\"SCRIPTED\", \"yes\");");
            ConsoleAction done = flowChart.makeConsoleAction("done");
            done.setMessage("done");

            start.addFlow(split);
            split.addFlow(a);
            split.addFlow(process);
            a.addFlow(join, "RESULT = 'a'");
            a.addFlow(never, "RESULT = 'b'");
            process.addFlow(join);
            join.addFlow(fail);
            fail.setErrorFlow(handled);
            handled.addFlow(done);
            // an unchangeable list is copied, not written over, when the engine copies the flow chart
            flowChart.getVariableManager().put("HOSTS", List.of("alpha", "beta"));

            engine.put(flowChart);
            // false: no flow chart remains before the time-out
            assertFalse(engine.join("/engine/run", "+20s", "+1s"));

            assertTrue(calls.contains("a"));
            assertFalse(calls.contains("never"));
            assertTrue(touched.exists());
            assertTrue(calls.indexOf("fail") < calls.indexOf("scripted yes"));
            assertEquals(0, engine.size("/engine/run"));
        }
        finally {
            engine.dispose();
        }
    }

    @Test
    @Order(3)
    public void flowChartsAreListedPausedResumedExpeditedInterruptedAndRemoved() throws Exception {
        Engine engine = startEngine("control");
        try {
            FlowChart flowChart = helper.makeFlowChart("/engine/manual");
            ManualTrigger trigger = flowChart.makeManualTrigger("wait");
            trigger.setStartAction(true);
            JavaAction fired = record(flowChart, "fired", Record.class);
            trigger.addFlow(fired);
            flowChart.getVariableManager().put("COLOR", "blue");
            engine.put(flowChart);

            FlowChart other = helper.makeFlowChart("/engine/other");
            other.makeManualTrigger("idle").setStartAction(true);
            engine.put(other);

            List names = new ArrayList();
            FlowChartIterator listed = engine.getFlowCharts("/engine/");
            while (listed.hasNext()) {
                names.add(listed.next().getName());
            }
            listed.close();
            assertTrue(names.contains("/engine/manual"));
            assertTrue(names.contains("/engine/other"));
            assertEquals("blue", engine.get("/engine/manual").getVariableManager().get("COLOR"));

            // Once the engine has fired the trigger and it waits, the flow chart is paused; paused,
            // it is expedited without racing the engine's own firing; once resumed, the trigger
            // fires at once.
            for (int i = 0; i < 100 && engine.sizeByState("/engine/manual", SuperState.NORMAL, SubState.TRIGGERING) == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, engine.pause("/engine/manual"));
            assertEquals(1, engine.sizeByState("/engine/manual", SuperState.NORMAL, SubState.PAUSED));

            FlowChartElementIterator contexts = engine.getFlowChartElements("/engine/manual");
            assertTrue(contexts.hasNext());
            FlowChartElement context = contexts.next();
            assertEquals("/engine/manual", context.getFlowChartName());
            assertEquals(SubState.PAUSED, context.getSubState());
            contexts.close();

            assertEquals(1, engine.expedite("/engine/manual"));
            assertEquals(1, engine.resume("/engine/manual"));
            assertEquals(0, engine.sizeByState("/engine/manual", SuperState.NORMAL, SubState.PAUSED));
            // false: no flow chart remains before the time-out
            assertFalse(engine.join("/engine/manual", "+20s", "+1s"));
            assertTrue(calls.contains("fired"));

            boolean historyOfFired = false;
            ActionHistoryIterator history = engine.getActionHistory("/engine/manual", "fired");
            while (history.hasNext()) {
                ActionHistory entry = history.next();
                historyOfFired |= "fired".equals(entry.getActionName());
            }
            history.close();
            assertTrue(historyOfFired);

            engine.interrupt("/engine/other");
            assertEquals(1, engine.remove("/engine/other"));
            assertEquals(0, engine.size("/engine/"));
        }
        finally {
            engine.dispose();
        }
    }

    @Test
    @Order(4)
    public void aProcessThatReadsItsStandardInputEndsWhenNoInputFileIsGiven() throws Exception {
        FlowChart flowChart = helper.makeFlowChart("/engine/stdin");
        ProcessAction cat = flowChart.makeProcessAction("cat");
        cat.setCommand("cat");
        Object result = assertTimeoutPreemptively(Duration.ofSeconds(20),
            () -> ((ProcessActionImpl) cat).execute(new FlowContextImplForAgent("/engine/stdin", "cat")));
        assertEquals(0, ((ProcessAction.ProcessActionResult) result).result);
    }

    @Test
    @Order(5)
    public void printingToAConsoleActionOfAStoredFlowChartKeepsItsMessage() throws Exception {
        Engine engine = startEngine("console");
        try {
            FlowChart flowChart = helper.makeFlowChart("/engine/console");
            TimerTrigger timer = flowChart.makeTimerTrigger("timer");
            timer.setTimeExpression("+1H");
            ConsoleAction print = flowChart.makeConsoleAction("print");
            print.setMessage("first");
            timer.addFlow(print);
            engine.put(flowChart);

            print = (ConsoleAction) engine.get("/engine/console").getAction("print");
            print.print(" more");
            assertEquals("first more", print.getMessage());
        }
        finally {
            engine.dispose();
        }
    }

    @Test
    @Order(6)
    public void aJobFinishingWhileThePoolTellsItsThreadToQuitLetsBothGoOn() throws Exception {
        Engine engine = startEngine("finishing");
        Thread disposing = null;
        try {
            Hold.reached = new CountDownLatch(1);
            Hold.release = new CountDownLatch(1);
            FlowChart flowChart = helper.makeFlowChart("/engine/finishing");
            record(flowChart, "hold", Hold.class).setStartAction(true);
            engine.put(flowChart);
            assertTrue(Hold.reached.await(20, TimeUnit.SECONDS));

            // As the pool's dispose does, the thread is told to quit under the pool lock, just as its
            // job finishes: both wait for the runner, the pool's side first.
            ThreadPool pool = ((EngineImpl) engine).getPool();
            ThreadPoolThread worker = (ThreadPoolThread) Hold.held;
            Object runner = worker.getRunner();
            Throwable[] failure = new Throwable[1];
            disposing = new Thread(() -> {
                try {
                    synchronized (pool) {
                        worker.setQuit(true);
                    }
                }
                catch (Throwable t) {
                    failure[0] = t;
                }
            });
            disposing.setDaemon(true);
            synchronized (runner) {
                disposing.start();
                waitUntilBlockedIn(disposing, "setQuit");
                Hold.release.countDown();
                waitUntilBlockedIn(worker, "run");
            }
            disposing.join(20000);
            assertFalse(disposing.isAlive());
            assertEquals(null, failure[0]);
        }
        finally {
            // A deadlocked pool would hold the engine's dispose for ever.
            if (disposing == null || !disposing.isAlive()) {
                engine.dispose();
            }
        }
    }

    private static void waitUntilBlockedIn(Thread thread, String method) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            StackTraceElement[] stack = thread.getStackTrace();
            if (thread.getState() == Thread.State.BLOCKED && stack.length > 0
                && stack[0].getClassName().equals(ThreadPoolThread.class.getName())
                && stack[0].getMethodName().equals(method)) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
