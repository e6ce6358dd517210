package flux.j2ee;

import flux.EngineException;

import java.io.Serializable;

/**
 * Settings for receiving JMS messages from a queue or topic, with verify reporting a bad setup as
 * EngineException.
 */
public interface JmsInboundMessageConfiguration extends Cloneable, Serializable {

    /**
     * Key strings for the four settings that the accessors below read and write.
     */
    final public static String QUEUE_CONNECTION_FACTORY = "queue_connection_factory";
    final public static String QUEUE_OR_TOPIC_NAME = "queue_or_topic_name";
    final public static String PUBLISHER = "publisher";
    final public static String TOPIC_CONNECTION_FACTORY = "topic_connection_factory";

    String getQueueConnectionFactory();

    void setQueueConnectionFactory(String qcf);

    String getQueueOrTopicName();

    void setQueueOrTopicName(String queueOrTopicName);

    String getPublisher();

    void setPublisher(String publisher);

    String getTopicConnectionFactory();

    void setTopicConnectionFactory(String tcf);

    void verify() throws EngineException;

}
