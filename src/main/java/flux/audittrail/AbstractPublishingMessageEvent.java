package flux.audittrail;

import flux.messaging.Message;
import flux.messaging.Publisher;

/**
 * This interface is the superinterface for all events that are generated when
 * a message is published.
 */
public interface AbstractPublishingMessageEvent {
    /**
     * The publisher and the message are reported together, so an entry shows both where a message
     * went and what it was.
     */
    Publisher getPublisher();
    Message getMessage();
}
