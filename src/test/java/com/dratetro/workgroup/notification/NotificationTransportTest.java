package com.dratetro.workgroup.notification;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A producer publishes on a topic and a consumer made by NotificationConsumerFactory receives
 * text, map, bytes and object payloads, over TCP and UDP, through a real lookup service.
 */
public class NotificationTransportTest
{
    /** The topic of these tests. */
    public static class Note extends AbstractNotification
    {
        private static final long serialVersionUID = 1L;

        public Note()
        {
        }
    }

    /** Payload of the object kind. */
    static class Point implements Serializable
    {
        private static final long serialVersionUID = 1L;
        final int m_x;
        final int m_y;

        Point(int x, int y)
        {
            m_x = x;
            m_y = y;
        }
    }

    @BeforeAll
    static void joinWorkgroup() throws Exception
    {
        TestWorkgroup.join();
    }

    @Test
    void tcpConsumerReceivesEveryKindOfPayloadAndOnlyItsFilter() throws Exception
    {
        INotificationProducer producer = NotificationProducerFactory.createProducer(
            NotificationTransportType.TCP, new Class[] { Note.class });
        INotificationConsumer consumer = NotificationConsumerFactory.createConsumer(NotificationTransportType.TCP);
        try
        {
            Received filtered = new Received();
            Subscription.Parms parms = new Subscription.Parms(Note.class, filtered);
            parms.setFilter(new NotificationFilter("red"));
            consumer.subscribe(parms);

            Received all = subscribeAndWarmUp(consumer, producer);
            assertEquals(SubscriptionUpdateType.PRODUCER_AVAILABLE, all.m_updates.poll());
            assertPayloadsArrive(producer, all);

            Note blue = new Note();
            blue.setFilter(new NotificationFilter("blue"));
            blue.setPayload("blue");
            producer.trigger(blue);
            Note red = new Note();
            red.setFilter(new NotificationFilter("red"));
            red.setPayload("red");
            red.setIntProperty("index", 7);
            producer.trigger(red);
            assertEquals("blue", all.next().getPayload());
            assertEquals("red", all.next().getPayload());
            AbstractNotification redNote = filtered.skipWarmUp();
            assertEquals("red", redNote.getPayload());
            assertEquals(7, redNote.getIntProperty("index"));
            assertNull(filtered.m_notes.poll(1, TimeUnit.SECONDS));
        }
        finally
        {
            consumer.dispose();
            producer.dispose();
        }
    }

    @Test
    void queuedTcpProducerDeliversEveryKindOfPayload() throws Exception
    {
        NotificationProducerFactory.Parms parms =
            new NotificationProducerFactory.Parms(NotificationTransportType.TCP, new Class[] { Note.class });
        parms.setQueue(new TCPDefaultNotificationQueue());
        INotificationProducer producer = NotificationProducerFactory.createProducer(parms);
        INotificationConsumer consumer = NotificationConsumerFactory.createConsumer(NotificationTransportType.TCP);
        try
        {
            assertTrue(producer instanceof TCPNotificationProducer2);
            assertPayloadsArrive(producer, subscribeAndWarmUp(consumer, producer));
        }
        finally
        {
            consumer.dispose();
            producer.dispose();
        }
    }

    @Test
    void disposedTcpProducerClosesItsConsumersAndStopsItsBufferPool() throws Exception
    {
        INotificationProducer producer = NotificationProducerFactory.createProducer(
            NotificationTransportType.TCP, new Class[] { Note.class });
        String poolName = "Notification Buffer Thread Pool for [" + producer + "]";
        assertTrue(poolThreadAlive(poolName));
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            ((TCPNotificationProducer) producer).interested(new TCPProducerRequest(
                (InetSocketAddress) server.getLocalSocketAddress(), null,
                new Class[] { Note.class }, new NotificationFilter[] { NotificationFilter.NO_FILTER }));
            try (Socket consumerSide = server.accept())
            {
                producer.dispose();
                consumerSide.setSoTimeout(5000);
                assertEquals(-1, consumerSide.getInputStream().read());
            }
        }
        for (int i = 0; i < 50 && poolThreadAlive(poolName); i++)
        {
            Thread.sleep(100);
        }
        assertFalse(poolThreadAlive(poolName));
    }

    private static boolean poolThreadAlive(String name)
    {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
    }

    @Test
    void udpConsumerReceivesEveryKindOfPayload() throws Exception
    {
        INotificationProducer producer = NotificationProducerFactory.createProducer(
            NotificationTransportType.UDP, new Class[] { Note.class });
        INotificationConsumer consumer = NotificationConsumerFactory.createConsumer(NotificationTransportType.UDP);
        try
        {
            assertPayloadsArrive(producer, subscribeAndWarmUp(consumer, producer));
        }
        finally
        {
            consumer.dispose();
            producer.dispose();
        }
    }

    /**
     * Subscribes to the topic and triggers a warm-up note until the consumer has found the
     * producer and the first one arrives.
     */
    static Received subscribeAndWarmUp(INotificationConsumer consumer, INotificationProducer producer)
        throws Exception
    {
        Received received = new Received();
        Subscription.Parms parms = new Subscription.Parms(Note.class, received);
        parms.setUpdateListener(received);
        Subscription subscription = consumer.subscribe(parms);
        for (int i = 0; i < 300 && !subscription.isHot(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(subscription.isHot());
        for (int i = 0; i < 40; i++)
        {
            Note warmUp = new Note();
            warmUp.setPayload("warm-up");
            producer.trigger(warmUp);
            AbstractNotification note = received.m_notes.poll(500, TimeUnit.MILLISECONDS);
            if (note != null)
            {
                assertEquals(producer.getServiceID(), note.getServiceID());
                received.skipWarmUp();
                return received;
            }
        }
        throw new AssertionError("no notification arrived");
    }

    static void assertPayloadsArrive(INotificationProducer producer, Received received) throws Exception
    {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("count", 3);
        Serializable[] payloads = { "text", map, new byte[] { 1, 2, 3 }, new Point(4, 5) };
        for (Serializable payload : payloads)
        {
            Note note = new Note();
            note.setPayload(payload);
            producer.trigger(note);
        }

        AbstractNotification text = received.next();
        long seqNo = text.getSeqNo();
        assertEquals("text", text.getPayload());
        assertEquals(Note.class, text.getMatchTopic());
        AbstractNotification mapNote = received.next();
        assertEquals(map, mapNote.getPayload());
        assertEquals(seqNo + 1, mapNote.getSeqNo());
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) received.next().getPayload());
        Point point = (Point) received.next().getPayload();
        assertEquals(4, point.m_x);
        assertEquals(5, point.m_y);
    }

    /** Collects what a subscription delivers. */
    static class Received implements INotificationListener, ISubscriptionUpdateListener
    {
        final BlockingQueue<AbstractNotification> m_notes = new LinkedBlockingQueue<AbstractNotification>();
        final BlockingQueue<SubscriptionUpdateType> m_updates = new LinkedBlockingQueue<SubscriptionUpdateType>();
        final BlockingQueue<Object> m_updateData = new LinkedBlockingQueue<Object>();

        public void triggered(Subscription subscription, AbstractNotification notification)
        {
            m_notes.add(notification);
        }

        public void subscriptionEventOccurred(SubscriptionUpdateType updateType, Subscription subscription, Object data)
        {
            if (data != null)
            {
                m_updateData.add(data);
            }
            m_updates.add(updateType);
        }

        /** @return the next notification that is not a warm-up one. */
        AbstractNotification skipWarmUp() throws InterruptedException
        {
            AbstractNotification note;
            while ((note = m_notes.poll(200, TimeUnit.MILLISECONDS)) != null && "warm-up".equals(note.getPayload()))
            {
            }
            return note;
        }

        AbstractNotification next() throws InterruptedException
        {
            AbstractNotification note = m_notes.poll(10, TimeUnit.SECONDS);
            assertNotNull(note, "notification expected");
            return note;
        }
    }
}
