/*
 * Records an audit-trail event for an action whose timeout elapsed. It keeps the timeout duration
 * as a long, alongside the action details handed to AbstractJobActionOrTriggerEvent. The
 * ActionTimeoutEvent class name is resolved on the first construction and cached statically.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.ActionTimeoutEvent;

import prisato.audittrail.AuditTrailConstants;

public class JobActionTimeoutEventImpl extends AbstractJobActionOrTriggerEvent
  implements ActionTimeoutEvent
{
  // ActionTimeoutEvent//

  public long getTimeoutDuration() {
    return timeoutDuration;
  }

  // JobActionTimeoutEventImpl//

  public JobActionTimeoutEventImpl(String actionName, String actionDisplayName, FlowContext flowContext,
                                   String transactionId, String engineName, long timeoutDuration)
  {
    super(actionTimeoutEventClass != null ?
          actionTimeoutEventClass.getName() :
          (actionTimeoutEventClass = loadClass("flux.audittrail.server.ActionTimeoutEvent")).getName(),
          actionName, actionDisplayName, flowContext, transactionId, engineName);
    // The duration is stored exactly as passed, with no range check, so zero or negative values
    // are kept.
    this.timeoutDuration = timeoutDuration;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  String getEventSpecificMessage() { return AuditTrailConstants.ACTION_TIMEOUT_EVENT; }

  /**
   * Read back unchanged by getTimeoutDuration; the action-timeout message constant does not
   * include it.
   */
  private long timeoutDuration;

  private static Class
    actionTimeoutEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
