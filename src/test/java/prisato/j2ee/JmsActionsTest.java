package prisato.j2ee;

import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.j2ee.J2eeAction;
import flux.j2ee.J2eeFactory;
import flux.j2ee.JmsAction;
import flux.j2ee.JmsMessageType;
import flux.j2ee.JmsQueueAction;
import flux.j2ee.JmsTopicAction;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import prisato.store.sql.Engines;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * In a flow chart of a running engine, the JMS queue, topic and generic actions send to an embedded ActiveMQ broker on loopback,
 * looking the connection factory and the destinations up through ActiveMQ's JNDI provider.
 */
class JmsActionsTest {

    /**
     * ActiveMQ's JNDI provider resolves "ConnectionFactory", and the dynamicQueues/ and
     * dynamicTopics/ prefixes create destinations on demand.
     */
    private static void jndi(J2eeAction action, String brokerUrl) {
        action.setInitialContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        action.setProviderUrl(brokerUrl);
    }

    @Test
    void queueTopicAndMapMessagesReachTheBroker() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the broker pick a free port. The real address is read back after start.
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        Engine engine = Engines.start(Engines.hsql("jms" + System.nanoTime()));
        Connection connection = null;
        try {
            String url = broker.getTransportConnectors().get(0).getPublishableConnectString();
            connection = new ActiveMQConnectionFactory(url).createConnection();
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Both consumers exist before the chart runs. A topic message sent while nobody
            // subscribes is not kept for a later consumer.
            MessageConsumer orders = session.createConsumer(session.createQueue("orders"));
            MessageConsumer news = session.createConsumer(session.createTopic("news"));

            FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/j2ee/jms");
            J2eeFactory j2ee = flowChart.makeJ2eeFactory();
            JmsQueueAction queue = j2ee.makeJmsQueueAction("queue");
            jndi(queue, url);
            queue.setQueueConnectionFactory("ConnectionFactory");
            // This resolves to the same "orders" queue the consumer above reads. The map action
            // below sends there too.
            queue.setQueue("dynamicQueues/orders");
            queue.setKey("order 7");
            queue.setStartAction(true);

            JmsTopicAction topic = j2ee.makeJmsTopicAction("topic");
            jndi(topic, url);
            topic.setTopicConnectionFactory("ConnectionFactory");
            topic.setTopic("dynamicTopics/news");
            topic.setKey("extra");

            JmsAction generic = j2ee.makeJmsAction("map");
            jndi(generic, url);
            generic.setConnectionFactory("ConnectionFactory");
            generic.setDestinationName("dynamicQueues/orders");
            generic.setMessageType(JmsMessageType.MAP);
            generic.setBody(new HashMap<>(Map.of("item", "bolt", "count", 3)));
            generic.setProperties(new HashMap<>(Map.of("region", "north")));
            generic.setCorrelationId("c-1");
            queue.addFlow(topic);
            topic.addFlow(generic);
            engine.put(flowChart);
            assertFalse(engine.join("/j2ee/jms", "+30s", "+1s"));

            // The text message comes before the map message because the queue action flows into
            // the map action through the topic action. receive gives null after 5 seconds with
            // nothing.
            assertEquals("order 7", ((TextMessage) orders.receive(5000)).getText());
            assertEquals("extra", ((TextMessage) news.receive(5000)).getText());
            MapMessage map = (MapMessage) orders.receive(5000);
            assertEquals("bolt", map.getString("item"));
            assertEquals(3, map.getInt("count"));
            assertEquals("north", map.getStringProperty("region"));
            assertEquals("c-1", map.getJMSCorrelationID());
        } finally {
            // connection stays null if the URL lookup or connect failed before assignment.
            if (connection != null) {
                connection.close();
            }
            engine.dispose();
            // The broker stops last, after the engine that sends to it is disposed.
            broker.stop();
        }
    }
}
