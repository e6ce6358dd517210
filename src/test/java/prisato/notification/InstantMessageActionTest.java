package prisato.notification;

import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.notification.InstantMessageAction;
import imserver.InstantMessagingServer;
import org.junit.jupiter.api.Test;
import prisato.store.sql.Engines;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * In a flow chart of a running engine, the instant message action signs in to the instant
 * messaging server stand-in and delivers its message.
 */
class InstantMessageActionTest {

    @Test
    void deliversTheMessage() throws Exception {
        Engine engine = Engines.start(Engines.hsql("im" + System.nanoTime()));
        // The server closes at the end of the try, before the finally block disposes the engine.
        try (InstantMessagingServer server = new InstantMessagingServer()) {
            // The action's username and password below must match this account.
            server.addUser("scheduler", "secret");
            FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/notification/im");
            InstantMessageAction im = flowChart.makeNotificationFactory().makeInstantMessageAction("notify");
            im.setStartAction(true);
            im.setServer("127.0.0.1");
            // The port comes from the server, which picks it.
            im.setPort(server.getPort());
            im.setUsername("scheduler");
            im.setPassword("secret");
            im.setRecipient("bob");
            // The newline arrives as a space, and the sender's name is put in front: "scheduler:
            // build 12 is ready".
            im.setMessage("build 12 is\nready");
            engine.put(flowChart);
            assertFalse(engine.join("/notification/im", "+30s", "+1s"));
            assertEquals(List.of("scheduler: build 12 is ready"), server.getInbox("bob"));
        } finally {
            engine.dispose();
        }
    }
}
