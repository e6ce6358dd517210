/*
 * Records an audit-trail event for an action or trigger starting a run. Beyond the name, display
 * name, flow context, transaction id and engine name passed to AbstractJobActionOrTriggerEvent, it
 * adds only the starting-run message constant. The StartingRunEvent class name is resolved once
 * and cached.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.StartingRunEvent;

import prisato.audittrail.AuditTrailConstants;

/**
 * @see flux.audittrail.server.StartingRunEvent
 */
public class StartingRunEventImpl extends AbstractJobActionOrTriggerEvent
  implements StartingRunEvent
{
  // StartingRunEventImpl//

  public StartingRunEventImpl(String actionOrTriggerName, String actionOrTriggerDisplayName,
                              FlowContext flowContext, String transactionId, String engineName)
  {
    super(startingRunEventClass != null ?
          startingRunEventClass.getName() :
          (startingRunEventClass = loadClass("flux.audittrail.server.StartingRunEvent")).getName(),
          actionOrTriggerName, actionOrTriggerDisplayName, flowContext, transactionId, engineName);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  String getEventSpecificMessage() { return AuditTrailConstants.STARTING_RUN_EVENT; }

  private static Class
    startingRunEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      // Wrapping the failure in NoClassDefFoundError keeps the checked exception out of the
      // constructor's signature; the cause object itself is dropped.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
