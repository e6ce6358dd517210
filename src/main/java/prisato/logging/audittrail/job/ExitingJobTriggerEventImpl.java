/*
 * Records an audit-trail event for a trigger that exits normally, holding whatever result object
 * the trigger produced. The constructor resolves and caches the ExitingTriggerEvent class name for
 * the superclass and stores the result untouched. toString prefers that result when it is usable
 * text.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.ExitingTriggerEvent;

import prisato.StringUtil;
import prisato.audittrail.AuditTrailConstants;

/**
 * @see flux.audittrail.server.ExitingTriggerEvent
 */
public class ExitingJobTriggerEventImpl extends AbstractJobActionOrTriggerEvent
  implements ExitingTriggerEvent
{
  // ExitingTriggerEvent //

  public Object getResult() {
    return result;
  }

  // Override Object //

  public String toString() {
    // A String result that StringUtil.isNullOrEmpty accepts as non-empty is shown as is, so
    // "fired" prints as fired; an empty string, a null result or a non-String result such as an
    // Integer falls back to the inherited text.
    return (result instanceof String && !StringUtil.isNullOrEmpty((String)result)) ? (String)result : super.toString();
  }

  // ExitingJobTriggerEventImpl //

  public ExitingJobTriggerEventImpl(String triggerName, String triggerDisplayName, FlowContext flowContext,
                              String transactionId, String engineName, Object result)
  {
    super(exitingTriggerEventClass != null ?
          exitingTriggerEventClass.getName() :
          (exitingTriggerEventClass = loadClass("flux.audittrail.server.ExitingTriggerEvent")).getName(),
          triggerName, triggerDisplayName, flowContext, transactionId, engineName);
    // The result is kept as the same object reference, so getResult hands back exactly what the
    // caller passed in.
    this.result = result;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  String getEventSpecificMessage() { return AuditTrailConstants.EXITING_EVENT; }

  private Object result;

  private static Class
    exitingTriggerEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
