package flux.j2ee;

/**
 * Keyed J2EE action addressed to a JMS queue.
 */
public interface JmsQueueAction extends J2eeKeyAction, JmsQueue {
}
