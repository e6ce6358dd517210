package com.dratetro.workgroup.timesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Vector;

import com.dratetro.workgroup.health.common.IItem;
import com.dratetro.workgroup.health.common.IStatusItem;
import com.dratetro.workgroup.health.producer.HealthProducerSetup;
import com.dratetro.workgroup.health.producer.IHealthProducer;
import com.dratetro.workgroup.notification.INotificationProducer;
import com.dratetro.workgroup.notification.NotificationProducerFactory;
import com.dratetro.workgroup.notification.NotificationTransportType;
import com.dratetro.workgroup.notification.TestWorkgroup;
import com.dratetro.workgroup.testsupport.LookupServer;
import com.dratetro.workgroup.timesync.common.AvidTimeSynchronizationTimeStampNotification;
import com.dratetro.workgroup.timesync.consumer.AvidTimeSynchronizationServiceConsumer;
import com.dratetro.workgroup.timesync.consumer.AvidTimeSynchronizationServiceConsumerSetup;
import com.dratetro.workgroup.timesync.consumer.health.AvidTimeSynchronizationConsumerHealthProvider;

import net.jini.core.lookup.ServiceTemplate;

import org.junit.jupiter.api.Test;

/**
 * The time synchronization consumer's setup starts the consumer; it receives the time stamps a
 * time master publishes (the test plays the time synchronization service, a host program),
 * computes the workgroup time offset and reports it through its health provider.
 */
public class TimeSyncConsumerTest
{
    /**
     * The master's clock is set 1500 ms behind; offsets within 300 ms of that are accepted.
     */
    private static final long MASTER_BEHIND_MS = 1500;

    @Test
    void consumerTracksTheMastersTimeAndReportsItsHealth() throws Exception
    {
        LookupServer lus = TestWorkgroup.join();
        AvidTimeSynchronizationServiceConsumer consumer = AvidTimeSynchronizationServiceConsumerSetup.getConsumer();
        assertNotNull(consumer);
        HealthProducerSetup.getInstance().install();
        INotificationProducer master = NotificationProducerFactory.createProducer(NotificationTransportType.UDP,
            new Class[] { AvidTimeSynchronizationTimeStampNotification.class });
        try
        {
            // Sends up to 200 stamps 100 ms apart, about 20 s, and stops as soon as the offset is
            // within 300 ms of 1500.
            for (int i = 0; i < 200 && Math.abs(consumer.getWorkgroupTimeOffset() - MASTER_BEHIND_MS) > 300; i++)
            {
                AvidTimeSynchronizationTimeStampNotification stamp = new AvidTimeSynchronizationTimeStampNotification();
                // With a clock reading of 10 000 ms, the stamp says 8 500 ms.
                stamp.getNotificationPayload().m_timeStamp = new Date(System.currentTimeMillis() - MASTER_BEHIND_MS);
                master.trigger(stamp);
                Thread.sleep(100);
            }
            // One producer has been publishing, so exactly one master is counted.
            assertEquals(1, consumer.getNumTimeSyncMasters());
            assertTrue(Math.abs(consumer.getWorkgroupTimeOffset() - MASTER_BEHIND_MS) <= 300);
            long expected = System.currentTimeMillis() - MASTER_BEHIND_MS;
            assertTrue(Math.abs(AvidTimeSynchronizationServiceConsumer.getWorkgroupTime().getTime() - expected) <= 300);

            // the health producer of this process carries the consumer's health items
            IHealthProducer healthProducer = (IHealthProducer) lus.getRegistrar()
                .lookup(new ServiceTemplate(null, new Class[] { IHealthProducer.class }, null));
            String masters = null;
            // The health items refresh asynchronously, so this polls for up to 40 × 500 ms = 20 s.
            for (int i = 0; i < 40 && !"1".equals(masters); i++)
            {
                Thread.sleep(500);
                masters = valueOf(healthProducer.getHealthStatusItems(), "Number Of Time Sync Masters");
            }
            assertEquals("1", masters);
            // Throws NumberFormatException if the item is missing or is not a number.
            long reportedOffset = Long.parseLong(valueOf(healthProducer.getHealthStatusItems(), "Average Offset"));
            assertTrue(Math.abs(reportedOffset - MASTER_BEHIND_MS) <= 300);

            // the offset status rises above its warning limit and falls back once the samples are flushed
            AvidTimeSynchronizationConsumerHealthProvider health = new AvidTimeSynchronizationConsumerHealthProvider(consumer);
            // Reads and updates are interleaved here to bring the current values into the status
            // items. Status 1 is the warning state checked below.
            health.getMutableHealthUpdates();
            health.updateCurrentValues();
            health.getMutableHealthUpdates();
            assertEquals(1, statusOf(health.getHealthStatusItems(), "Average Offset"));
            // Flushes the samples, so the next update reports status 0.
            AvidTimeSynchronizationServiceConsumer.reset();
            health.updateCurrentValues();
            health.getMutableHealthUpdates();
            assertEquals(0, statusOf(health.getHealthStatusItems(), "Average Offset"));
        }
        finally
        {
            master.dispose();
            // The consumer and health producer setups are removed so later tests start without
            // them.
            AvidTimeSynchronizationServiceConsumerSetup.getInstance().remove();
            HealthProducerSetup.getInstance().remove();
        }
    }

    /**
     * Returns -1 when no status item has that name.
     */
    private static int statusOf(Vector<?> items, String name)
    {
        for (Object item : items)
        {
            if (item instanceof IStatusItem && name.equals(((IItem) item).getName()))
            {
                return ((IStatusItem) item).getStatus();
            }
        }
        return -1;
    }

    /**
     * Returns null when no item has that name.
     */
    private static String valueOf(Vector<?> items, String name)
    {
        for (Object item : items)
        {
            if (item instanceof IItem && name.equals(((IItem) item).getName()))
            {
                return ((IItem) item).getValueString();
            }
        }
        return null;
    }
}
