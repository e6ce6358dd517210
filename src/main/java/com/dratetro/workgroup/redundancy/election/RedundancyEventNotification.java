package com.dratetro.workgroup.redundancy.election;

import com.dratetro.workgroup.notification.AbstractNotification;

/**
 *  AbstractNotification for publishing RedundancyEvents to clients.
 * 
 */
public class RedundancyEventNotification extends AbstractNotification
{
    /**
     * Constructor
     * 
     * @param payload The RedundancyEvent containing the election details.
     */
    public RedundancyEventNotification(RedundancyEvent payload)
    {
            super();
            m_payload = payload;
    }

    /**
     * Return the payload for this event.
     */
    public RedundancyEvent getNotificationPayload()
    {
            // The cast assumes m_payload has not been replaced since the constructor set it to a
            // RedundancyEvent.
            return (RedundancyEvent)m_payload;
    }
}
