package prisato.store.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Configuration;
import flux.Engine;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;
import flux.OracleLargeObjectAdapter;
import flux.SubFlowChartAction;
import flux.TimerTrigger;
import flux.messaging.MessageIterator;
import flux.messaging.Publisher;
import flux.messaging.PublisherAdministrator;
import flux.messaging.PublishingStyle;
import flux.messaging.RuntimeMessageDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The engine stores a flow chart in its embedded HSQLDB, reads it back and runs it: a split into
 * two branches that meet at a join point (ready and joining tables), with a persistent variable
 * of public fields that the branches hand on through the flow context. A flow's checkpoint,
 * stored with its flow chart, publishes its message when the flow is taken.
 */
public class StoreJobTest {

    /** A persistent variable: stored field by field. */
    public static class Tally {
        public int count;
        public String path;
    }

    public static final Map RUNS = Collections.synchronizedMap(new HashMap());

    public static class Step implements flux.ActionListener {
        public Object actionFired(KeyFlowContext context) throws Exception {
            Tally tally = (Tally) context.get("tally");
            if (tally == null) {
                tally = new Tally();
                tally.path = "";
            }
            tally.count++;
            tally.path = tally.path + context.getKey() + ";";
            context.put("tally", tally);
            RUNS.put(context.getKey(), tally.path);
            return null;
        }
    }

    public static JavaAction step(FlowChart fc, String name) {
        JavaAction action = fc.makeJavaAction(name);
        action.setListener(Step.class);
        action.setKey(fc.getName() + ":" + name);
        return action;
    }

    public static FlowChart splitAndJoin(String name) {
        EngineHelper helper = Factory.makeInstance().makeEngineHelper();
        FlowChart fc = helper.makeFlowChart(name);
        JavaAction first = step(fc, "first");
        first.setStartAction(true);
        JavaAction left = step(fc, "left");
        JavaAction right = step(fc, "right");
        JavaAction last = step(fc, "last");
        last.setJoinPoint(true);
        first.addFlow(left);
        first.addFlow(right);
        left.addFlow(last);
        right.addFlow(last);
        return fc;
    }

    @Test
    void storesReloadsAndRunsAFlowChart() throws Exception {
        Engine engine = Engines.start(Engines.hsql("store"));
        try {
            engine.put(splitAndJoin("/store/split"));
            FlowChart stored = engine.get("/store/split");
            assertNotNull(stored);
            assertEquals(4, stored.getActions().size());
            engine.join("/store/split", "+30s", "+1s");
            assertNotNull(RUNS.get("/store/split:last"));
            assertEquals(0, engine.size("/store/"));
        } finally {
            engine.dispose();
        }
    }

    /** Each sub flow chart is stored as its own template, and a modified chart keeps them all. */
    @Test
    void aModifiedFlowChartKeepsItsSubFlowCharts() throws Exception {
        Engine engine = Engines.start(Engines.hsql("sub"));
        try {
            EngineHelper helper = Factory.makeInstance().makeEngineHelper();
            FlowChart fc = helper.makeFlowChart("/store/subs");
            TimerTrigger wait = fc.makeTimerTrigger("wait");
            wait.setTimeExpression("+1H");
            wait.setStartAction(true);
            for (String name : new String[] {"one", "two"}) {
                FlowChart sub = helper.makeFlowChart(name);
                sub.makeNullAction(name);
                fc.makeSubFlowChartAction(name).setSubFlowChart(sub);
            }
            engine.put(fc);
            engine.put(engine.get("/store/subs"));
            FlowChart stored = engine.get("/store/subs");
            assertNotNull(stored);
            for (String name : new String[] {"one", "two"}) {
                assertNotNull(((SubFlowChartAction) stored.getAction(name)).getSubFlowChart().getAction(name));
            }
        } finally {
            engine.dispose();
        }
    }

    /**
     * The tables load the large object adapter by the name in the configuration, the one the
     * engine names itself on Oracle. The adapter's writes need Oracle's LOB locators, which no
     * database here serves (see README), so this stops at the start.
     */
    @Test
    void startsWithTheOracleLargeObjectAdapter() throws Exception {
        Engine engine = Engines.start(Engines.hsql("oracle", "ORACLE_LARGE_OBJECT_ADAPTER", OracleLargeObjectAdapter.ORACLE));
        assertFalse(engine.isDisposed());
        engine.dispose();
    }

    @Test
    void aFlowsCheckpointPublishesItsMessage() throws Exception {
        Engine engine = Engines.start(Engines.hsql("checkpoint", "MESSAGING_ENABLED", "true"));
        try {
            PublisherAdministrator publishers = engine.getPublisherAdministrator();
            Publisher progress = publishers.makePublisher();
            progress.setName("progress");
            progress.setPublishingStyle(PublishingStyle.QUEUE_IMMEDIATE_RECEPTION);
            publishers.put(progress);

            FlowChart fc = Factory.makeInstance().makeEngineHelper().makeFlowChart("/store/checkpoint");
            JavaAction first = step(fc, "first");
            first.setStartAction(true);
            RuntimeMessageDefinition message = fc.makeMessagingFactory().makeRuntimeMessageDefinition();
            message.setMessageBody(new HashMap(Map.of("stage", "past first")));
            first.addFlow(step(fc, "last")).setCheckpoint("progress", message);
            engine.put(fc);
            assertFalse(engine.join("/store/checkpoint", "+30s", "+1s"));

            MessageIterator published = engine.getMessageAdministrator().review("progress");
            assertTrue(published.hasNext());
            assertEquals("past first", published.next().getMessageBody().get("stage"));
            assertFalse(published.hasNext());
            published.close();
        } finally {
            engine.dispose();
        }
    }
}
