package prisato.notification;

import flux.EngineException;
import flux.Factory;
import flux.FlowChart;
import flux.notification.InstantMessageAction;
import imserver.InstantMessagingServer;
import org.junit.jupiter.api.Test;
import prisato.ActionImpl;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The instant message action signs in to the instant messaging server stand-in and delivers its
 * message; a wrong password is refused.
 */
class InstantMessageActionTest {

    @Test
    void deliversTheMessageAndFailsOnAWrongPassword() throws Exception {
        try (InstantMessagingServer server = new InstantMessagingServer()) {
            server.addUser("flux", "secret");
            FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/f5/im");
            InstantMessageAction im = flowChart.makeNotificationFactory().makeInstantMessageAction("notify");
            im.setServer("127.0.0.1");
            im.setPort(server.getPort());
            im.setUsername("flux");
            im.setPassword("secret");
            im.setRecipient("bob");
            im.setMessage("build 12 is\nready");
            im.verify();
            ((ActionImpl) im).execute(MailTest.flowContext(flowChart));
            assertEquals(List.of("flux: build 12 is ready"), server.getInbox("bob"));

            im.setPassword("wrong");
            assertThrows(EngineException.class, () -> ((ActionImpl) im).execute(MailTest.flowContext(flowChart)));
        }
    }
}
