package flux.audittrail.server;

import flux.audittrail.AbstractPublishingMessageEvent;

/**
 * This is the superinterface of all server audit trail entries that are
 * generated when a message is published from an action or trigger.
 */
public interface PublishingMessageEvent extends AbstractServerEvent, AbstractPublishingMessageEvent, AbstractActionOrTriggerName {
}
