package com.dratetro.workgroup.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.dratetro.workgroup.health.alerter.HealthAlerter;
import com.dratetro.workgroup.health.alerter.HealthSourceInfo;
import com.dratetro.workgroup.health.alerter.IHealthAlertReceiver;
import com.dratetro.workgroup.health.cleanshutdown.CleanShutdownNotification;
import com.dratetro.workgroup.health.common.HealthLevel;
import com.dratetro.workgroup.health.common.HealthLevelItem;
import com.dratetro.workgroup.health.common.IItem;
import com.dratetro.workgroup.health.common.ILimitStatusItem;
import com.dratetro.workgroup.health.common.IStatusItem;
import com.dratetro.workgroup.health.common.IntHealthStatusItem;
import com.dratetro.workgroup.health.consumer.HealthConsumer;
import com.dratetro.workgroup.health.consumer.HealthNotificationListener;
import com.dratetro.workgroup.health.producer.HealthProducerSetup;
import com.dratetro.workgroup.health.producer.util.HealthStatusUpdater;
import com.dratetro.workgroup.notification.AbstractNotification;
import com.dratetro.workgroup.notification.INotificationConsumer;
import com.dratetro.workgroup.notification.NotificationConsumerFactory;
import com.dratetro.workgroup.notification.NotificationTransportType;
import com.dratetro.workgroup.notification.SubscriptionUpdateType;
import com.dratetro.workgroup.notification.TestWorkgroup;

import net.jini.core.lookup.ServiceItem;

import org.junit.jupiter.api.Test;

/**
 * HealthProducerSetup starts a health producer with its default status providers and an item
 * with limits; the health consumer receives the items and the level, the alerter raises an alert
 * when the item crosses its critical limit, and the producer announces its clean shutdown.
 */
public class HealthJobTest
{
    @Test
    void producerReportsToConsumerAlerterRaisesAlertAndShutdownIsAnnounced() throws Exception
    {
        TestWorkgroup.join();
        HealthStatusUpdater updater = new HealthStatusUpdater();
        IntHealthStatusItem queue = new IntHealthStatusItem("queue", "queued jobs", "jobs", 0);
        queue.setLimitDirection(ILimitStatusItem.UPPER_BOUND);
        queue.setWarningLimit(10).setCriticalLimit(20);
        updater.add(queue);
        HealthProducerSetup.getInstance().addStatusProvider(updater).install();

        Sources sources = new Sources();
        HealthConsumer consumer = HealthConsumer.getInstance();
        consumer.registerListener(sources, HealthConsumer.SUBSCRIBE_ALL);
        Alerts alerts = new Alerts();
        HealthAlerter.getInstance().registerAlertReceiver(alerts);
        INotificationConsumer shutdowns = NotificationConsumerFactory.createConsumer(NotificationTransportType.UDP);
        BlockingQueue<AbstractNotification> shutdownNotes = new LinkedBlockingQueue<AbstractNotification>();
        BlockingQueue<SubscriptionUpdateType> shutdownUpdates = new LinkedBlockingQueue<SubscriptionUpdateType>();
        shutdowns.subscribe(CleanShutdownNotification.class, (s, n) -> shutdownNotes.add(n),
            (type, s, data) -> shutdownUpdates.add(type));
        try
        {
            ServiceItem source = sources.m_added.poll(30, TimeUnit.SECONDS);
            assertNotNull(source, "health producer discovered");
            String svcID = source.serviceID.toString();

            // the complete set holds the item and those of the process and discovery providers
            Vector<?> items = null;
            for (int i = 0; i < 60 && (items == null || !hasName(items, queue.getName())); i++)
            {
                Thread.sleep(500);
                items = consumer.getStatusItems(svcID);
            }
            assertTrue(hasName(items, queue.getName()), "item with limits received");
            assertTrue(hasName(items, "JVM Version"), "process health item received");
            assertTrue(hasName(items, "Lookup Locator Status"), "discovery status item received");
            assertEquals(0, consumer.getHealthLevel(svcID));

            updater.setValue(queue.getKey(), "25");
            IStatusItem critical = alerts.m_critical.poll(30, TimeUnit.SECONDS);
            assertNotNull(critical, "critical alert");
            assertEquals(queue.getKey(), critical.getKey());
            assertEquals(2, critical.getStatus());
            assertEquals(svcID, alerts.m_sources.poll().getSvcID());
            assertEquals(2, consumer.getHealthLevel(svcID));

            assertEquals(SubscriptionUpdateType.PRODUCER_AVAILABLE, shutdownUpdates.poll(30, TimeUnit.SECONDS));
            HealthProducerSetup.getInstance().remove();
            CleanShutdownNotification shutdown =
                (CleanShutdownNotification) shutdownNotes.poll(30, TimeUnit.SECONDS);
            assertNotNull(shutdown, "clean shutdown announced");
            assertEquals(source.serviceID, shutdown.getNotificationPayload().getId());
        }
        finally
        {
            shutdowns.dispose();
            HealthAlerter.terminate();
        }
    }

    @Test
    void providerQueuedByIndexBeforeInstallIsReported() throws Exception
    {
        TestWorkgroup.join();
        HealthStatusUpdater updater = new HealthStatusUpdater();
        IntHealthStatusItem slot = new IntHealthStatusItem("slot", "queued by index", "jobs", 0);
        updater.add(slot);
        HealthProducerSetup.getInstance().addStatusProvider(updater, 0).install();

        Sources sources = new Sources();
        HealthConsumer consumer = HealthConsumer.getInstance();
        consumer.registerListener(sources, HealthConsumer.SUBSCRIBE_ALL);
        HealthAlerter.getInstance();
        try
        {
            ServiceItem source = sources.m_added.poll(30, TimeUnit.SECONDS);
            assertNotNull(source, "health producer discovered");
            Vector<?> items = null;
            for (int i = 0; i < 60 && (items == null || !hasName(items, slot.getName())); i++)
            {
                Thread.sleep(500);
                items = consumer.getStatusItems(source.serviceID.toString());
            }
            assertTrue(hasName(items, slot.getName()), "item of the provider queued by index received");
        }
        finally
        {
            HealthProducerSetup.getInstance().remove();
            HealthAlerter.terminate();
        }
    }

    @Test
    void suppressedLevelIsAcceptedForTheSummary()
    {
        HealthLevelItem level = new HealthLevelItem().setHealthLevel(HealthLevel.SUPPRESSED, 1);
        assertEquals(HealthLevel.SUPPRESSED, level.getHealthLevel());
        assertEquals(1, level.getMinorHealthLevel());
    }

    private static boolean hasName(Vector<?> items, String name)
    {
        for (Object item : items)
        {
            if (item instanceof IItem && name.equals(((IItem) item).getName()))
            {
                return true;
            }
        }
        return false;
    }

    /** Collects the health producers the consumer discovers. */
    static class Sources extends HealthNotificationListener
    {
        final BlockingQueue<ServiceItem> m_added = new LinkedBlockingQueue<ServiceItem>();

        @Override
        public void healthSourceAdded(ServiceItem svcItem)
        {
            m_added.add(svcItem);
        }
    }

    /** Collects the alerts raised. */
    static class Alerts implements IHealthAlertReceiver
    {
        final BlockingQueue<IStatusItem> m_critical = new LinkedBlockingQueue<IStatusItem>();
        final BlockingQueue<HealthSourceInfo> m_sources = new LinkedBlockingQueue<HealthSourceInfo>();

        public void warningAlert(HealthSourceInfo sourceInfo, IStatusItem statusItem)
        {
        }

        public void criticalAlert(HealthSourceInfo sourceInfo, IStatusItem statusItem)
        {
            m_sources.add(sourceInfo);
            m_critical.add(statusItem);
        }

        public void requiredHostMissing(String hostName)
        {
        }

        public void assureHealth()
        {
        }
    }
}
