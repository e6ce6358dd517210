/*
 * Creates each kind of EJB and JMS action from an action id, plus an empty DynamicMethod to fill
 * in before use.
 */
package flux.j2ee;

import flux.DynamicMethod;

public interface J2eeFactory {
    DynamicEjbEntityAction makeDynamicEjbEntityAction(String actionId);
    DynamicEjbSessionAction makeDynamicEjbSessionAction(String actionId);
    DynamicMethod makeDynamicMethod();
    EjbEntityAction makeEjbEntityAction(String actionId);
    EjbSessionAction makeEjbSessionAction(String actionId);
    JmsAction makeJmsAction(String actionId);
    JmsQueueAction makeJmsQueueAction(String actionId);
    JmsTopicAction makeJmsTopicAction(String actionId);
}
