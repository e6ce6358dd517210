/*
 * Publishes a notification producer as a lookup service whose attributes describe the topics it
 * offers. The constructor first builds a unique service ID prefix and an attribute array from the
 * factory parameters, and only then hands both to the service base class. Once the service is
 * registered, its topic attributes are read back from the join manager, and its service ID comes
 * from the service configuration. The static counter is shared by every instance in the class
 * loader.
 */
package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.remoting.AbstractServiceImpl;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.lookup.JoinManager;
import net.jini.lookup.entry.Name;

abstract class AbstractNotificationProducer extends AbstractServiceImpl implements INotificationProducer
{
    /**
     * Holds a notification that has already been serialized, together with the notification's
     * class and filter, so both can be read without deserializing it.
     */
    static class QueuedNotification
    {
        Object m_serializedNotification;
        Class m_class;
        NotificationFilter m_filter;
        
        QueuedNotification(AbstractNotification notification, Object serializedNotification)
        {
            m_serializedNotification = serializedNotification;
            m_class = notification.getClass();
            m_filter = notification.getFilter();
        }
    }

    public AbstractNotificationProducer(NotificationProducerFactory.Parms parms) throws ConfigurationException
    {
        // Both helpers run before the superclass constructor. An IllegalArgumentException from
        // makeServiceAttributes therefore aborts construction before any registration.
        super(makeServiceIDPrefix(parms), new ServiceConfigurationParameters(null, makeServiceAttributes(parms), 1L));
    }

    static int producerIndex = 0;

    /**
     * Appends a counter to the class name, so the first call yields the class name plus 0. Being
     * static synchronized makes concurrent constructions get distinct suffixes.
     */
    static synchronized String makeServiceIDPrefix(NotificationProducerFactory.Parms parms)
    {
        String svcIDPrefix = AbstractNotificationProducer.class.getName();
        svcIDPrefix += producerIndex++;
        return svcIDPrefix;
    }

    /**
     * Layout is topics at 0..n-1, transport at n, name at n+1, and match entries from n+2. With 2
     * topics and 3 match entries the array has 7 slots: transport 2, name 3, matches 4 to 6.
     */
    static Entry[] makeServiceAttributes(NotificationProducerFactory.Parms parms)
    {
        Class[] topicClasses = parms.getTopicClasses();
        Entry[] matchEntries = parms.getMatchEntries();
        int numTopicEntries = topicClasses.length;
        int numMatchEntries = matchEntries.length;
        int transportEntryIndex = numTopicEntries;
        int nameEntryIndex = transportEntryIndex + 1;
        Entry[] entries = new Entry[numTopicEntries + numMatchEntries + 2];
        for (int i=0; i < numTopicEntries; i++)
        {
            Class thisClass = topicClasses[i];
            if (!NotificationUtil.isTopic(thisClass))
                throw new IllegalArgumentException("class: " + thisClass.getName() + " does not derive from " + AbstractNotification.class.getName());              
            entries[i] = new TopicEntry(topicClasses[i]);
        }
        entries[transportEntryIndex] = new TransportEntry(parms.getTransportType());
        entries[nameEntryIndex] = new Name("NotificationProducer");
        // Index i is shifted back by n+2 to read matchEntries from 0.
        for (int i = numTopicEntries + 2; i < numTopicEntries + 2 + numMatchEntries; i++)
            entries[i] = matchEntries[i - (numTopicEntries + 2)];
        return entries;
    }

    /**
     * Returns only the TopicEntry attributes currently held by the join manager, as a read-only
     * view. It throws if registration has not produced a join manager.
     */
    public Collection getTopicAttributes() throws NotificationException
    {
        JoinManager joinMgr = getJoinManager();
        if (null == joinMgr)
            throw new NotificationException("Not registered.");
        Entry[] entries = joinMgr.getAttributes();
        ArrayList rv = new ArrayList();
        for (int i=0; i < entries.length; i++)
            if (entries[i] instanceof TopicEntry)
                rv.add(entries[i]);
        return Collections.unmodifiableCollection(rv);
    }

    public ServiceID getServiceID()
    {
        return super.getServiceConfiguration().getServiceID();
    }
}
