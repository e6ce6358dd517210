/*
 * Records an audit-trail event for a trigger that exits without firing. It carries no data beyond
 * the trigger name, display name, flow context, transaction id and engine name. These go straight
 * to AbstractJobActionOrTriggerEvent together with the ExitingTriggerWithoutFiringEvent class
 * name, which is loaded on the first construction and cached in a static field.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.ExitingTriggerWithoutFiringEvent;

import prisato.audittrail.AuditTrailConstants;

/**
 * @see flux.audittrail.server.ExitingTriggerWithoutFiringEvent
 */
public class ExitingJobTriggerWithoutFiringEventImpl extends AbstractJobActionOrTriggerEvent
  implements ExitingTriggerWithoutFiringEvent
{
  // ExitingJobTriggerWithoutFiringEventImpl //

  public ExitingJobTriggerWithoutFiringEventImpl(String triggerName, String triggerDisplayName, FlowContext flowContext,
                                                 String transactionId, String engineName)
  {
    // After the first construction the cached Class supplies its name directly, and loadClass is
    // not called again.
    super(exitingTriggerWithoutFiringEventClass != null ?
          exitingTriggerWithoutFiringEventClass.getName() :
          (exitingTriggerWithoutFiringEventClass = loadClass("flux.audittrail.server.ExitingTriggerWithoutFiringEvent")).getName(),
          triggerName, triggerDisplayName, flowContext, transactionId, engineName);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  String getEventSpecificMessage() { return AuditTrailConstants.EXITING_TRIGGER_WITHOUT_FIRING_EVENT; }

  private static Class
    exitingTriggerWithoutFiringEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
