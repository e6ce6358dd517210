package flux.j2ee;

/**
 * Keyed J2EE action addressed to a JMS topic.
 */
public interface JmsTopicAction extends J2eeKeyAction, JmsTopic {
}
