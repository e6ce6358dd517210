package com.dratetro.workgroup.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import com.dratetro.workgroup.testsupport.LookupServer;
import com.sun.jini.start.LifeCycle;

import org.junit.jupiter.api.Test;

/**
 * A producer publishes through a JavaSpace (River's outrigger, transient, on this machine); the
 * JavaSpace consumer holds a subscription lease, reads the notifications and reports the
 * sequence numbers it missed.
 */
public class JavaSpaceNotificationTest
{
    @Test
    void javaSpaceConsumerReceivesNotificationsAndReportsMissedOnes() throws Exception
    {
        // The outrigger joins the same lookup service the producers and consumers use.
        LookupServer lus = TestWorkgroup.join();
        Object space = startOutrigger(lus);
        INotificationProducer producer = NotificationProducerFactory.createProducer(
            JavaSpaceNotificationProducer.JAVASPACE, new Class[] { NotificationTransportTest.Note.class });
        INotificationConsumer consumer = NotificationConsumerFactory.createConsumer(JavaSpaceNotificationConsumer.JAVASPACE);
        try
        {
            NotificationTransportTest.Received received = NotificationTransportTest.subscribeAndWarmUp(consumer, producer);
            NotificationTransportTest.assertPayloadsArrive(producer, received);

            // a sequence number is used up without an entry: the reader reports it missed
            NotificationTransportTest.Note lost = new NotificationTransportTest.Note();
            ((JavaSpaceNotificationProducer) producer).debugIncSeqNo(lost);
            NotificationTransportTest.Note skipped = new NotificationTransportTest.Note();
            skipped.setPayload("skipped");
            producer.trigger(skipped);
            // Waits up to 20 s for the gap report.
            assertEquals(SubscriptionUpdateType.MISSED_NOTIFICATION, received.m_updates.poll(20, TimeUnit.SECONDS));
            // Received queues the data before the update type, so once the type has been polled
            // the data is already there.
            MissedNotificationInformation missed = (MissedNotificationInformation) received.m_updateData.poll();
            // The reported range runs from the used-up number through the next triggered note.
            assertEquals(lost.getSeqNo(), missed.getFirstMissedSeqNo());
            assertEquals(skipped.getSeqNo(), missed.getLastMissedSeqNo());
            assertEquals(producer.getServiceID(), missed.getProducerID());

            NotificationTransportTest.Note after = new NotificationTransportTest.Note();
            after.setPayload("after");
            producer.trigger(after);
            AbstractNotification next = received.next();
            assertEquals("after", next.getPayload());
            // Numbering carries on one past the missed range.
            assertEquals(skipped.getSeqNo() + 1, next.getSeqNo());
        }
        finally
        {
            consumer.dispose();
            producer.dispose();
            // The space is only known as Object here, so destroy is called reflectively.
            Method destroy = space.getClass().getMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(space);
        }
    }

    /**
     * Starts a transient outrigger that joins the test lookup service under the JavaSpace name the
     * producers look for.
     */
    static Object startOutrigger(LookupServer lus) throws Exception
    {
        // The configuration file is removed when the JVM exits.
        File config = File.createTempFile("outrigger", ".config");
        config.deleteOnExit();
        FileWriter writer = new FileWriter(config);
        // No lookup groups are given, so the outrigger joins only the test lookup service through
        // its locator. The Name attribute must equal JAVASPACE_NAME for producers to find it. Port
        // 0 takes any free port.
        writer.write("import net.jini.core.discovery.LookupLocator;\n"
            + "import net.jini.core.entry.Entry;\n"
            + "import net.jini.lookup.entry.Name;\n"
            + "import net.jini.jeri.BasicILFactory;\n"
            + "import net.jini.jeri.BasicJeriExporter;\n"
            + "import net.jini.jeri.tcp.TcpServerEndpoint;\n"
            + "com.sun.jini.outrigger {\n"
            + "  initialLookupGroups = new String[] {};\n"
            + "  initialLookupLocators = new LookupLocator[] { new LookupLocator(\"" + lus.getLocatorUrl() + "\") };\n"
            + "  initialLookupAttributes = new Entry[] { new Name(\"" + TestWorkgroup.JAVASPACE_NAME + "\") };\n"
            + "  serverExporter = new BasicJeriExporter(TcpServerEndpoint.getInstance(\"localhost\", 0), new BasicILFactory());\n"
            + "}\n");
        writer.close();
        Class<?> impl = Class.forName("com.sun.jini.outrigger.TransientOutriggerImpl");
        // The implementation's constructor is not public, hence setAccessible.
        Constructor<?> ctor = impl.getDeclaredConstructor(String[].class, LifeCycle.class);
        ctor.setAccessible(true);
        LifeCycle lifeCycle = new LifeCycle() {
            // Reports every unregistration as done.
            public boolean unregister(Object o) { return true; }
        };
        return ctor.newInstance(new String[] { config.getAbsolutePath() }, lifeCycle);
    }
}
