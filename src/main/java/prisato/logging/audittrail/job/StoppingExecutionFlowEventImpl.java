/*
 * Records an audit-trail event for an execution flow being stopped, keeping the stop state and the
 * stop action as given. The constructor labels the event with the DeferringExecutionFlowEvent
 * interface name, loaded once and cached statically. getEventSpecificMessage turns the two stored
 * values into the event's extra text.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.SubState;
import flux.audittrail.server.DeferringExecutionFlowEvent;

/**
 * @see DeferringExecutionFlowEvent
 */
public class StoppingExecutionFlowEventImpl extends AbstractJobActionOrTriggerEvent
  implements DeferringExecutionFlowEvent
{
  // DeferringExecutionFlowEvent //

  public SubState getState() {
    return stopState;
  }

  public String getAction() {
    return stopAction;
  }

  // StoppingExecutionFlowEventImpl//

  public StoppingExecutionFlowEventImpl(SubState stopState, String stopAction,
                                        String actionOrTriggerName, String actionOrTriggerDisplayName,
                                        FlowContext flowContext, String transactionId, String engineName)
  {
    super(deferringExecutionFlowEventClass != null ?
          deferringExecutionFlowEventClass.getName() :
          (deferringExecutionFlowEventClass = loadClass("flux.audittrail.server.DeferringExecutionFlowEvent")).getName(),
          actionOrTriggerName, actionOrTriggerDisplayName, flowContext, transactionId, engineName);

    this.stopState = stopState;
    this.stopAction = stopAction;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  String getEventSpecificMessage() {
    // The state part is omitted when stopState is null, so action "pause" with no state gives
    // "stop action: pause"; a null stopAction still prints as "stop action: null" through string
    // concatenation.
    return "stop action: " + stopAction + (stopState == null ? "" : " stop state: " + stopState);
  }

  /**
   * May be null; getState then returns null and the message leaves out the state.
   */
  private SubState stopState;
  private String stopAction;

  private static Class
    deferringExecutionFlowEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
