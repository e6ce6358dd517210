package prisato.messaging;

import flux.ActionListener;
import flux.Engine;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;
import flux.NullAction;
import flux.messaging.MessageAdministrator;
import flux.messaging.MessageIterator;
import flux.messaging.MessageTrigger;
import flux.messaging.MessagingFactory;
import flux.messaging.Publisher;
import flux.messaging.PublisherAdministrator;
import flux.messaging.PublishingStyle;
import flux.messaging.RuntimeMessageDefinition;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prisato.util.TestEngines;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Internal messaging in a running engine: a publisher made through the publisher administrator,
 * a flow chart that publishes at its end and another whose message trigger takes the messages its
 * selector picks; messages arriving on a JMS queue of the inbound configuration (an embedded
 * ActiveMQ broker) are published to the same publisher. The license check stays in force: it
 * disposes the first engine of the JVM, so a first engine is started and left to it.
 */
public class MessagingEngineTest {

    /** The message bodies the receiving flow chart got. */
    static final List received = Collections.synchronizedList(new ArrayList());

    public static class Receive implements ActionListener {
        public Object actionFired(KeyFlowContext flowContext) throws Exception {
            // The trigger's result is a Message_Res, and messageData holds the message body map.
            received.add(((MessageTrigger.Message_Res) flowContext.getLastResult()).messageData);
            return null;
        }
    }

    @TempDir
    File directory;

    /**
     * Each name gets its own in-memory database. Messaging must be enabled for the publisher and
     * message administrators used below.
     */
    private Engine startEngine(String name, Properties properties) throws Exception {
        properties.setProperty("URL", "jdbc:hsqldb:mem:messaging" + name);
        properties.setProperty("SYSTEM_DELAY", "+1s");
        properties.setProperty("MESSAGING_ENABLED", "true");
        return TestEngines.startMain(directory, name, properties);
    }

    /**
     * Polls up to 20 seconds and returns without failing. The assertion after each call reports a
     * miss.
     */
    private static void await(int size) throws InterruptedException {
        for (int i = 0; i < 200 && received.size() < size; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void publishedAndInboundJmsMessagesReachTheMessageTrigger() throws Exception {
        // Per the class comment, the license check disposes the first engine of the JVM, so a
        // throwaway engine takes that place.
        if (prisato.util.LicenseChecker.one == null) {
            startEngine("watched", new Properties()).stop();
        }
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        String url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        Properties properties = new Properties();
        properties.setProperty("INITIAL_CONTEXT_FACTORY", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        properties.setProperty("PROVIDER_URL", url);
        // The inbound configuration named "in" reads dynamicQueues/inbound, the queue "inbound"
        // sent to below, and publishes what arrives to "orders".
        properties.setProperty("JMS_INBOUND_MESSAGE_CONFIGURATION.in.queue_connection_factory", "ConnectionFactory");
        properties.setProperty("JMS_INBOUND_MESSAGE_CONFIGURATION.in.queue_or_topic_name", "dynamicQueues/inbound");
        properties.setProperty("JMS_INBOUND_MESSAGE_CONFIGURATION.in.publisher", "orders");
        Engine engine = startEngine("messaging", properties);
        try {
            PublisherAdministrator publishers = engine.getPublisherAdministrator();
            Publisher orders = publishers.makePublisher();
            orders.setName("orders");
            orders.setPublishingStyle(PublishingStyle.QUEUE_IMMEDIATE_RECEPTION);
            publishers.put(orders);
            // The publisher name is stored upper-cased, "orders" becomes "ORDERS", yet lookups by
            // "orders" still find it.
            assertEquals("ORDERS", publishers.get("orders").getName());

            EngineHelper helper = Factory.makeInstance().makeEngineHelper();
            FlowChart receiver = helper.makeFlowChart("/messaging/receiver");
            MessageTrigger trigger = receiver.makeMessagingFactory().makeMessageTrigger("take orders");
            trigger.setPublisher("orders");
            // Only "north" messages match. The "south" one stays in the publisher, which is why
            // size is 1 further down.
            trigger.setMessageSelector("region = 'north'");
            trigger.setStartAction(true);
            JavaAction receive = receiver.makeJavaAction("receive");
            receive.setListener(Receive.class);
            trigger.addFlow(receive);
            // Flowing back to the trigger makes the chart wait for the next message, so it can
            // take both the published and the JMS one.
            receive.addFlow(trigger);
            engine.put(receiver);

            // South is published first, but only north passes the selector, so received.get(0) is
            // the north body.
            for (String region : new String[] {"south", "north"}) {
                FlowChart sender = helper.makeFlowChart("/messaging/sender/" + region);
                MessagingFactory messaging = sender.makeMessagingFactory();
                RuntimeMessageDefinition message = messaging.makeRuntimeMessageDefinition();
                message.setMessageProperties(new HashMap(Map.of("region", region)));
                message.setMessageBody(new HashMap(Map.of("item", "bolt from the " + region)));
                NullAction start = sender.makeNullAction("start");
                start.setStartAction(true);
                // When the sender chart ends, its final checkpoint publishes the message to
                // "orders".
                sender.setFinalCheckpoint("orders", message);
                engine.put(sender);
            }
            await(1);
            assertEquals("bolt from the north", ((Map) received.get(0)).get("item"));

            // a JMS message on the inbound queue is published to "orders" too
            Connection connection = new ActiveMQConnectionFactory(url).createConnection();
            try {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MapMessage inbound = session.createMapMessage();
                inbound.setString("item", "nut over JMS");
                inbound.setStringProperty("region", "north");
                session.createProducer(session.createQueue("inbound")).send(inbound);
            } finally {
                connection.close();
            }
            await(2);
            assertEquals("nut over JMS", ((Map) received.get(1)).get("item"));

            // the south message waits, unpicked; the administrators count, list and remove
            MessageAdministrator messages = engine.getMessageAdministrator();
            assertEquals(1, messages.size("orders"));
            // after next and a look-ahead hasNext, remove deletes the message next returned
            RuntimeMessageDefinition washer = helper.makeFlowChart("/messaging/washer").makeMessagingFactory().makeRuntimeMessageDefinition();
            washer.setMessageProperties(new HashMap(Map.of("region", "south")));
            washer.setMessageBody(new HashMap(Map.of("item", "washer")));
            // Now two south messages wait: the one from the sender chart and this washer.
            messages.publish(washer, "orders");
            MessageIterator review = messages.review("orders");
            Object removed = review.next().getMessageBody().get("item");
            assertTrue(review.hasNext());
            review.remove();
            review.close();
            review = messages.review("orders");
            Object kept = review.next().getMessageBody().get("item");
            review.close();
            // Which of the two comes first is not fixed, so the test only checks that the removed
            // one is gone.
            assertNotEquals(removed, kept);
            // The selector removes the one south message left, so the count is 1 and the publisher
            // is empty after.
            assertEquals(1, messages.remove("orders", "region = 'south'"));
            assertEquals(0, messages.size("orders"));
            assertEquals("[ORDERS]", publishers.getAsSortedSet().toString());
            // the inbound JMS configuration publishes to it, so it is in use and stays
            assertThrows(flux.EngineException.class, () -> publishers.remove("orders"));
            assertEquals(1, publishers.size());
        } finally {
            engine.dispose();
            broker.stop();
        }
    }
}
