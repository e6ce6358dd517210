package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.remoting.DiscoveryConfiguration;
import com.dratetro.workgroup.remoting.ExporterFactory;
import com.sun.jini.lookup.entry.LookupAttributes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.Remote;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.export.Exporter;
import net.jini.lookup.ServiceDiscoveryManager;

/**
 * Helpers shared by the notification producers and consumers: topic and attribute matching,
 * sequence numbers, the framing of serialized notifications and the logging of the package's
 * worker threads.
 */
final class NotificationUtil
{
    /**
     * Line separator used when building multi-line descriptions.
     */
    static final String NL = System.getProperty("line.separator");

    private static final Logger s_logger = Logger.getLogger(NotificationUtil.class.getPackage().getName());

    /**
     * One zero-length array is returned to every caller; having no elements, it cannot be changed.
     */
    private static final Entry[] s_emptyEntryArray = new Entry[0];

    private NotificationUtil()
    {
    }

    //
    // topics, producers and attributes
    //

    /**
     * @return true if the class can be used as a topic, i.e. it derives from AbstractNotification.
     */
    static boolean isTopic(Class<?> topic)
    {
        return topic != null && AbstractNotification.class.isAssignableFrom(topic);
    }

    /**
     * Consumers of this version may subscribe to one particular producer by its service ID.
     */
    static boolean isParticularProducerAllowed()
    {
        return true;
    }

    static Entry[] getEmptyEntryArray()
    {
        return s_emptyEntryArray;
    }

    static ServiceID getServiceID(ServiceItem item)
    {
        return item.serviceID;
    }

    /**
     * @return true if the producer's service item carries a TopicEntry for the topic.
     */
    static boolean isSupportedByServiceItem(ServiceItem item, Class<?> topic)
    {
        Entry[] attrs = item.attributeSets;
        if (attrs == null || topic == null)
        {
            return false;
        }
        for (int i = 0; i < attrs.length; i++)
        {
            // Matched by class name, so a same-named class from another class loader also counts.
            if (attrs[i] instanceof TopicEntry && topic.getName().equals(((TopicEntry) attrs[i]).m_className))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Every desired entry must match (as a lookup template) at least one of the available entries.
     */
    static boolean allAttrsMatch(Entry[] desiredEntries, Entry[] availableEntries)
    {
        // Null or empty desired entries match anything, even a null available array.
        if (desiredEntries == null || desiredEntries.length == 0)
        {
            return true;
        }
        if (availableEntries == null)
        {
            return false;
        }
        for (int i = 0; i < desiredEntries.length; i++)
        {
            boolean found = false;
            for (int j = 0; j < availableEntries.length && !found; j++)
            {
                // Null available entries never match.
                found = availableEntries[j] != null && LookupAttributes.matches(desiredEntries[i], availableEntries[j]);
            }
            if (!found)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the class name without its package, for log messages.
     */
    static String simpleClassName(Class<?> c)
    {
        if (c == null)
        {
            return "null";
        }
        String name = c.getName();
        // Without a dot lastIndexOf gives -1 and the whole name is kept; nested classes keep their
        // Outer$Inner form.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * @return a new discovery manager over the process's configured lookup discovery; the
     *         caller terminates it.
     */
    static ServiceDiscoveryManager getServiceDiscoveryManager() throws NotificationException
    {
        try
        {
            return new ServiceDiscoveryManager(DiscoveryConfiguration.getDiscoveryManager(), null);
        }
        catch (ConfigurationException e)
        {
            throw new NotificationException("unable to configure discovery", e);
        }
        catch (IOException e)
        {
            throw new NotificationException("unable to create service discovery manager", e);
        }
    }

    /**
     * @return an exporter with the application-wide settings for the given remote object.
     */
    static Exporter getExporter(Remote impl) throws NotificationException
    {
        try
        {
            return new ExporterFactory().makeExporter(0);
        }
        catch (ConfigurationException e)
        {
            // impl is used only in this message; the exporter does not depend on it.
            throw new NotificationException("unable to make exporter for " + impl.getClass().getName(), e);
        }
    }

    //
    // sequence numbers
    //

    /**
     * Stamps a notification (or a JavaSpace template) with its sequence number, its origin and
     * its match topic; a notification without a filter gets NO_FILTER.
     */
    static void setTemplateFields(AbstractNotification notification, long seqNo, ServiceID serviceID)
    {
        notification.setSeqNo(seqNo);
        notification.m_serviceID = serviceID;
        // The match topic is always the runtime class of the notification.
        notification.m_matchTopic = notification.getClass();
        if (notification.m_filter == null)
        {
            notification.m_filter = NotificationFilter.NO_FILTER;
        }
    }

    /**
     * @return the sequence number after seqNo; numbers never become negative (-1 means "none").
     */
    static long incrementSeqNo(long seqNo)
    {
        // Wraps to 0 instead of Long.MIN_VALUE: Long.MAX_VALUE gives 0, so negative values stay
        // free for -1.
        return seqNo == Long.MAX_VALUE ? 0 : seqNo + 1;
    }

    static void incSeqNo(AbstractNotification template)
    {
        template.setSeqNo(incrementSeqNo(template.getSeqNo()));
    }

    /**
     * @return 1, 0 or -1 as first is after, equal to or before second.
     */
    static int compareSeqNo(long first, long second)
    {
        // Plain numeric order: after a wrap, 0 compares before Long.MAX_VALUE.
        return first > second ? 1 : (first == second ? 0 : -1);
    }

    //
    // framing and serialization
    //

    /**
     * Writes value as 4 bytes, most significant first, at offset.
     */
    static void intToByteArray(int value, byte[] bytes, int offset)
    {
        // E.g. 0x01020304 gives bytes 1, 2, 3, 4; bytes needs 4 slots from offset.
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    /**
     * Reads 4 bytes, most significant first, from offset.
     */
    static int byteArrayToInt(byte[] bytes, int offset)
    {
        // The & 0xff stops sign extension: bytes 0, 0, 0, 0x80 read as 128, not -128.
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
            | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * Deserializes a notification from length bytes at offset.
     *
     * @param loader loader to resolve the classes with, or null for the local one
     * @param fExpectFailure true when the caller will retry with another loader, so a failure
     *            is logged quietly
     * @return the notification, or null if it could not be read
     */
    static AbstractNotification readNotificationFromBuffer(ClassLoader loader, byte[] buffer, int offset, int length,
        boolean fExpectFailure)
    {
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer, offset, length);
            // A null loader uses ObjectInputStream's default class resolution.
            ObjectInputStream objStream = loader == null ? new ObjectInputStream(byteStream)
                : new ClassLoaderObjectInputStream(loader, byteStream);
            try
            {
                // An object that is not a notification throws ClassCastException here and ends as
                // a null return.
                return (AbstractNotification) objStream.readObject();
            }
            finally
            {
                objStream.close();
            }
        }
        catch (Exception e)
        {
            // Every failure, including a wrong type, is logged and gives null; the caller must
            // check for it.
            s_logger.log(fExpectFailure ? Level.FINE : Level.SEVERE, "unable to read notification from buffer", e);
            return null;
        }
    }

    //
    // logging
    //

    static void logThreadStarts(String threadName)
    {
        s_logger.info("thread starts: " + threadName);
    }

    static void logThreadStops(String threadName)
    {
        s_logger.info("thread stops: " + threadName);
    }

    static void logThreadStopsUnexpectedly(String threadName, Throwable t)
    {
        s_logger.log(Level.SEVERE, "thread stops unexpectedly: " + threadName, t);
    }

    static void logThreadContinuesAfterCatch(String threadName, Throwable t)
    {
        s_logger.log(Level.WARNING, "thread continues after catching: " + threadName, t);
    }

    /**
     * Logs the message and returns an exception carrying it, for the caller to throw.
     */
    static NotificationException logAndMakeExc(Level level, String message)
    {
        return logAndMakeExc(level, message, null);
    }

    static NotificationException logAndMakeExc(Level level, String message, Throwable cause)
    {
        s_logger.log(level, message, cause);
        // cause may be null; the same message is logged and carried.
        return new NotificationException(message, cause);
    }

    /**
     * Logs a broken internal assumption and returns an exception for the caller to throw.
     */
    static IllegalStateException logAssertAndMakeExc(String message)
    {
        IllegalStateException e = new IllegalStateException(message);
        s_logger.log(Level.SEVERE, message, e);
        return e;
    }

    static void debugPrintln(String message)
    {
        s_logger.fine(message);
    }

    /**
     * Logs the bytes of a (circular) buffer from index first up to, not including, index last.
     */
    static void debugPrintBytesInBuffer(byte[] buffer, String message, int first, int last)
    {
        // Returns early so the hex string is built only when FINE is logged.
        if (!s_logger.isLoggable(Level.FINE))
        {
            return;
        }
        StringBuffer sb = new StringBuffer(message).append(':');
        int len = buffer.length;
        // Indices wrap modulo the length and at most len bytes are logged: len 8, first 6, last 2
        // logs indices 6, 7, 0, 1; first equal to last logs none.
        for (int i = first, n = 0; len > 0 && i % len != last % len && n < len; i++, n++)
        {
            sb.append(' ').append(Integer.toHexString(buffer[i % len] & 0xff));
        }
        s_logger.fine(sb.toString());
    }
}
