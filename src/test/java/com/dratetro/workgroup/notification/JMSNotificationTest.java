package com.dratetro.workgroup.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

/**
 * A JMS consumer made by NotificationConsumerFactory receives text, map, bytes and object
 * messages published on its topic to an embedded ActiveMQ broker on this machine.
 */
public class JMSNotificationTest
{
    /**
     * Starts a broker with no persistence and no JMX. Port 0 lets the OS choose a free port, so
     * callers read the real address back from the connector.
     */
    private static BrokerService startBroker() throws Exception
    {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        return broker;
    }

    @Test
    void jmsConsumerReceivesEveryKindOfMessageAsPayload() throws Exception
    {
        BrokerService broker = startBroker();
        String url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        JMSNotificationConsumerSetup setup = JMSNotificationConsumerSetup.getInstance();
        // The setup is a process-wide singleton, so it is reset before this test's broker URL is
        // set and installed.
        setup.debugReset();
        setup.setBrokerURL(url);
        setup.install();

        INotificationConsumer consumer = NotificationConsumerFactory.createConsumer(NotificationTransportType.JMS);
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(url);
        Connection connection = factory.createConnection();
        try
        {
            // The JMS consumer rejects this subscribe form, which carries a NotificationFilter,
            // with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> consumer.subscribe(NotificationTransportTest.Note.class,
                new NotificationFilter("red"), null, new NotificationTransportTest.Received(), null));

            NotificationTransportTest.Received received = new NotificationTransportTest.Received();
            Subscription subscription = consumer.subscribe(
                new JMSSubscriptionParms(NotificationTransportTest.Note.class, received));
            // Waits up to 10 s (100 × 100 ms) for the consumer to connect. A topic subscriber that
            // is not yet connected would miss what is published.
            for (int i = 0; i < 100 && !subscription.isHot(); i++)
            {
                Thread.sleep(100);
            }
            assertTrue(subscription.isHot());

            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The JMS topic is named by the notification class's full name.
            MessageProducer publisher =
                session.createProducer(session.createTopic(NotificationTransportTest.Note.class.getName()));
            TextMessage text = session.createTextMessage("text");
            text.setIntProperty("index", 7);
            publisher.send(text);
            MapMessage map = session.createMapMessage();
            map.setString("name", "value");
            publisher.send(map);
            BytesMessage bytes = session.createBytesMessage();
            bytes.writeInt(42);
            publisher.send(bytes);
            publisher.send(session.createObjectMessage(Long.valueOf(99)));

            // Each JMS message kind arrives as its own payload interface, in sending order, from
            // one session and producer.
            AbstractNotification textNote = received.next();
            assertTrue(textNote instanceof NotificationTransportTest.Note);
            assertEquals("text", ((ITextPayload) textNote.getPayload()).getText());
            assertEquals(7, textNote.getIntProperty("index"));
            // Properties of a received notification cannot be written.
            assertThrows(NotificationException.class, () -> textNote.setIntProperty("other", 1));
            assertEquals("value", ((IMapPayload) received.next().getPayload()).getString("name"));
            assertEquals(42, ((IBytesPayload) received.next().getPayload()).readInt());
            assertEquals(Long.valueOf(99), ((IObjectPayload) received.next().getPayload()).getObject());

            subscription.unsubscribe();
            assertTrue(!subscription.isHot());
        }
        finally
        {
            // The publisher connection closes first, then the consumer, then the broker under
            // both.
            connection.close();
            consumer.dispose();
            broker.stop();
        }
    }

    @Test
    void jmsConsumerConnectsOnceItsClientIdIsFreed() throws Exception
    {
        BrokerService broker = startBroker();
        String url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        JMSNotificationConsumerSetup setup = JMSNotificationConsumerSetup.getInstance();
        setup.debugReset();
        setup.setBrokerURL(url);
        // The consumer is configured with a client ID that the holder connection takes first.
        setup.setClientID("busy client");
        setup.install();

        Connection holder = new ActiveMQConnectionFactory(url).createConnection();
        holder.setClientID("busy client");
        holder.start();
        INotificationConsumer consumer = NotificationConsumerFactory.createConsumer(NotificationTransportType.JMS);
        try
        {
            Subscription subscription = consumer.subscribe(
                new JMSSubscriptionParms(NotificationTransportTest.Note.class, new NotificationTransportTest.Received()));
            // While the holder keeps the ID, the consumer stays unconnected for at least 2 s.
            Thread.sleep(2000);
            assertTrue(!subscription.isHot());

            holder.close();
            // After the ID is freed, the consumer must connect within 15 s by retrying by itself.
            for (int i = 0; i < 150 && !subscription.isHot(); i++)
            {
                Thread.sleep(100);
            }
            assertTrue(subscription.isHot(), "connected on retry");
        }
        finally
        {
            // The holder may already be closed; closing a closed JMS connection again does not
            // throw.
            holder.close();
            consumer.dispose();
            broker.stop();
            // Leaves the singleton setup without the busy client ID, so later tests do not inherit
            // it.
            setup.debugReset();
            setup.setClientID(null);
        }
    }
}
