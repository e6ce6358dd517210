package com.dratetro.workgroup.remoting.command.client;

import com.dratetro.workgroup.notification.Subscription;
import com.dratetro.workgroup.notification.SubscriptionUpdateType;

/**
 * RemoteSubscriptionEvent is thrown when an event happen in
 * the WorkGroupSubscriptionService. It is thrown to inform the reception
 * of notification for a specific subscription, the printing of a proper
 * error message by the WorkGroupSubscriptionService and the automatic
 * removing of Remote subscriptions on instability.
 */
public class RemoteSubscriptionEvent extends ServiceEvent
{
    /**
     * Fixed UID so that serialized forms stay compatible.
     */
    private static final long serialVersionUID = 256L;

    private SubscriptionUpdateType m_updateType;

    private Subscription m_subscription;

    /**
     * What this object holds depends on the update type, so callers must check getUpdateType
     * before casting it.
     */
    private Object m_info;

    /**
     * Constructor of a SubscriptionEvent.
     * 
     * @param source
     *            Object that has fired the event
     * @param updateType
     *            SubscriptionUpdateType of the event
     * @param subscription
     *            Subscription object used for identifying callbacks
     * @param information
     *            Object to customize the event (ex: Notification, ActionResult,
     *            Localizable, etc.)
     */
    public RemoteSubscriptionEvent(Object source, SubscriptionUpdateType updateType,
        Subscription subscription, Object information)
    {
        super(source);

        m_updateType = updateType;
        m_subscription = subscription;
        m_info = information;
    }

    /**
     * Returns the update type of this event.
     * 
     * @return SubscriptionUpdateType
     */
    public SubscriptionUpdateType getUpdateType()
    {
        return m_updateType;
    }

    /**
     * Returns the subscription for this event.
     * 
     * @return Subscription
     */
    public Subscription getSubscription()
    {
        return m_subscription;
    }

    /**
     * Returns the information associated with this event (Object depends on
     * the updateType).
     * 
     * @return Object
     */
    public Object getInformation()
    {
        return m_info;
    }
}
