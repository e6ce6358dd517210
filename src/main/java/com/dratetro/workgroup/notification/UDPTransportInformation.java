package com.dratetro.workgroup.notification;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Holds the subscriber information needed by a UDPNotificationConsumer
 * for a single transport.
 */
public class UDPTransportInformation {

    /**
     * Set of all UDPSubscriberInformation instances.
     */
    private HashSet m_subscriberInfos = new HashSet();


    UDPTransportInformation() {
    }

    /**
     * Adds a new UDPSubscriberInformation to the UDPTransportInformation.
     */
    void addSubscriber(UDPSubscriberInformation subscriber) {
        m_subscriberInfos.add(subscriber);
    }

    /**
     * The iterator is over the live set, so its remove affects this object, and it fails if the
     * set changes during iteration.
     */
    Iterator getIteratorOverSubscribers() {
        return m_subscriberInfos.iterator();
    }

    /**
     * Removes all UDPSubscriberInformation objects whose isAlive method
     * returns false.
     */
    void purgeDeadSubscribers() {
        Iterator itSubscribers = m_subscriberInfos.iterator();
        while(itSubscribers.hasNext()) {
            UDPSubscriberInformation subscriber =
                (UDPSubscriberInformation)itSubscribers.next();
            if (!subscriber.isAlive())
                itSubscribers.remove();
        }
    }

    /**
     * Test if transportinformation contains a subscriber with the specified
     * topic and filter.
     *
     * @param topic topic to query for
     * @param filter filter to query for
     * @return true if model has subscriber, false otherwise
     */
    boolean hasLease(Class topic, NotificationFilter filter) {
        Iterator it = m_subscriberInfos.iterator();
        boolean ret = false;
        while(it.hasNext()) {
            UDPSubscriberInformation si = (UDPSubscriberInformation)it.next();
            // Uses equals on the topic and filter, so a null topic or filter stored in any
            // subscriber throws NullPointerException.
            if (si.getTopic().equals(topic) && si.getFilter().equals(filter)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
