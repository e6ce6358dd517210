package flux.j2ee;

import java.util.Map;

/**
 * Settings for a JMS send: connection factory and destination, message type as a string and as a
 * JmsMessageType constant, body and properties, and the correlation id, time to live, reply-to,
 * priority and delivery mode headers.
 */
public interface JmsAction extends J2eeAction {
    String getConnectionFactory();
    void setConnectionFactory(String jmsConnectionFactory);
    String getDestinationName();
    void setDestinationName(String jmsDestinationName);
    String getType();
    void setType(String jmsMessageType);
    boolean isQueueMessages();
    void setQueueMessages(boolean isQueueMessages);
    /**
     * Typed counterpart of getType, restricted to the JmsMessageType constants.
     */
    JmsMessageType getMessageType();
    void setMessageType(JmsMessageType messageType);
    Object getBody();
    void setBody(Object body);
    Map getProperties();
    void setProperties(Map properties);
    String getCorrelationId();
    void setCorrelationId(String correlationId);
    long getTimeToLive();
    void setTimeToLive(long timeToLive);
    String getReplyToName();
    void setReplyToName(String replyToName);
    int getPriority();
    void setPriority(int priority);
    boolean isDeliveryModePersistent();
    void setDeliveryModePersistent(boolean deliveryModePersistent);
}
