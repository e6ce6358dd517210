package com.dratetro.workgroup.notification;

import com.dratetro.workgroup.framework.event.IEventProducer;

/**
 * An IAnnouncingNotificationProducer indicates that this producer will callback to
 * the INotificationProducerListener that is attached, when registration for topics
 * and filters is registered that the producer has not yet advertized.
 */
public interface IAnnouncingNotificationProducer extends
	INotificationProducer,
	IEventProducer<INotificationProducerListener, InterestEvent>// PublicAPI
{
}
