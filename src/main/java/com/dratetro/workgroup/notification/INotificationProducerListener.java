package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.framework.event.IEventListener;

/**
 * Callback interface for announcement of "interest-level" changes for particular topics or
 * filters.
 */
public interface INotificationProducerListener extends IEventListener<InterestEvent>// PublicAPI
{
}
