package prisato.store.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Configuration;
import flux.Engine;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The engine stores a flow chart in its embedded HSQLDB, reads it back and runs it: a split into
 * two branches that meet at a join point (ready and joining tables), with a persistent variable
 * of public fields that the branches hand on through the flow context.
 */
class StoreJobTest {

    /** A persistent variable: stored field by field. */
    public static class Tally {
        public int count;
        public String path;
    }

    static final Map RUNS = Collections.synchronizedMap(new HashMap());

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

    static JavaAction step(FlowChart fc, String name) {
        JavaAction action = fc.makeJavaAction(name);
        action.setListener(Step.class);
        action.setKey(fc.getName() + ":" + name);
        return action;
    }

    static FlowChart splitAndJoin(String name) {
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
        Engine engine = Engines.start(Engines.hsql("f3store"));
        try {
            engine.put(splitAndJoin("/f3/split"));
            FlowChart stored = engine.get("/f3/split");
            assertNotNull(stored);
            assertEquals(4, stored.getActions().size());
            engine.join("/f3/split", "+30s", "+1s");
            assertNotNull(RUNS.get("/f3/split:last"));
            assertEquals(0, engine.size("/f3/"));
        } finally {
            engine.dispose();
        }
    }
}
