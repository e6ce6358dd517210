package flux.j2ee;

/**
 * Topic name and its connection factory.
 */
public interface JmsTopic {
    String getTopic();
    void setTopic(String topic);
    String getTopicConnectionFactory();
    void setTopicConnectionFactory(String topicConnectionFactory);
}
