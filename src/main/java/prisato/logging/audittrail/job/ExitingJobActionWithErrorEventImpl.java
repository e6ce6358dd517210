/*
 * Records an audit-trail event for an action that exits with an error. It hands the raised
 * Throwable, along with the action name, display name, flow context, transaction id and engine
 * name, to AbstractExitingActionOrTriggerWithErrorEvent. The constructor names the event by the
 * ExitingActionOnErrorEvent interface, resolving that Class once and caching it in a static field.
 * getEventSpecificMessage supplies the fixed message constant for exiting with an error.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.ExitingActionOnErrorEvent;

import prisato.audittrail.AuditTrailConstants;

/**
 * @see flux.audittrail.server.ExitingActionOnErrorEvent
 */
public class ExitingJobActionWithErrorEventImpl extends AbstractExitingActionOrTriggerWithErrorEvent
  implements ExitingActionOnErrorEvent
{
  // ExitingJobActionWithErrorEventImpl//

  public ExitingJobActionWithErrorEventImpl(String actionName, String actionDisplayName, FlowContext flowContext,
                                            String transactionId, String engineName, Throwable raisedException)
  {
    // This conditional is evaluated before the superclass constructor runs, which Java allows here
    // because it touches only static state.
    super(exitingActionOnErrorEventClass != null ?
          exitingActionOnErrorEventClass.getName() :
          (exitingActionOnErrorEventClass = loadClass("flux.audittrail.server.ExitingActionOnErrorEvent")).getName(),
          actionName, actionDisplayName, flowContext, transactionId, engineName, raisedException);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Instance Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  String getEventSpecificMessage() { return AuditTrailConstants.EXITING_WITH_ERROR_EVENT; }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Class Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static Class
    exitingActionOnErrorEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
