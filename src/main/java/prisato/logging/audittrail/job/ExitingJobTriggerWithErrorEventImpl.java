/*
 * Records an audit-trail event for a trigger that exits with an error, passing the trigger details
 * and the raised Throwable to AbstractExitingActionOrTriggerWithErrorEvent. It uses the same
 * exiting-with-error message constant as the action variant. Only the event interface name,
 * resolved once and cached statically, tells the two apart.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.ExitingTriggerOnErrorEvent;

import prisato.audittrail.AuditTrailConstants;

/**
 * @see flux.audittrail.server.ExitingTriggerOnErrorEvent
 */
public class ExitingJobTriggerWithErrorEventImpl extends AbstractExitingActionOrTriggerWithErrorEvent
  implements ExitingTriggerOnErrorEvent
{
  // ExitingJobTriggerWithErrorEventImpl //

  public ExitingJobTriggerWithErrorEventImpl(String triggerName, String triggerDisplayName,
                                             FlowContext flowContext,
                                             String transactionId, String engineName, Throwable raisedException)
  {
    super(exitingTriggerOnErrorEventClass != null ?
          exitingTriggerOnErrorEventClass.getName() :
          (exitingTriggerOnErrorEventClass = loadClass("flux.audittrail.server.ExitingTriggerOnErrorEvent")).getName(),
          triggerName, triggerDisplayName, flowContext, transactionId, engineName, raisedException);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  String getEventSpecificMessage() { return AuditTrailConstants.EXITING_WITH_ERROR_EVENT; }

  private static Class
    exitingTriggerOnErrorEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      // Class.forName uses this class's loader; a missing interface surfaces as
      // NoClassDefFoundError, an unchecked Error that carries only the original message.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
