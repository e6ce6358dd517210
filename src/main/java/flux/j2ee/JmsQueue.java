package flux.j2ee;

/**
 * Queue name and its connection factory.
 */
public interface JmsQueue {
    String getQueue();
    void setQueue(String queue);
    String getQueueConnectionFactory();
    void setQueueConnectionFactory(String queueConnectionFactory);
}
