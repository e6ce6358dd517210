package flux.audittrail.client;

import flux.audittrail.AbstractPublishingMessageEvent;

/**
 * This is the superinterface of all audit trail entries that are generated
 * when a message is published in response to a publish call.
 */
public interface PublishingMessageCallEvent extends AbstractCallEvent, AbstractPublishingMessageEvent {
}
