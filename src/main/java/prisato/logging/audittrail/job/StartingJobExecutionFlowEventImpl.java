/*
 * Records an audit-trail event for an execution flow starting. It stores nothing of its own. The
 * constructor passes the flow context, transaction id and engine name to AbstractJobEventImpl
 * together with the StartingExecutionFlowEvent class name, loaded through Class.forName the first
 * time and cached in a static field for later events.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.StartingExecutionFlowEvent;

import prisato.audittrail.AuditTrailConstants;

/**
 * Implementation of the audit trail StartingExecutionFlowEvent event.  This event captures data related to an
 * Execution Flow starting execution.
 *
 * @see StartingExecutionFlowEvent
 */
public class StartingJobExecutionFlowEventImpl extends AbstractJobEventImpl
  implements StartingExecutionFlowEvent
{

  // Object

  public String toString() { return AuditTrailConstants.format(AuditTrailConstants.STARTING_EXECUTION_FLOW_EVENT, new String[0]); }

  // StartingJobExecutionFlowEventImpl //

  public StartingJobExecutionFlowEventImpl(FlowContext flowContext, String transactionId, String engineName) {
    super(startingExecutionFlowEventClass != null ?
          startingExecutionFlowEventClass.getName() :
          (startingExecutionFlowEventClass = loadClass("flux.audittrail.server.StartingExecutionFlowEvent")).getName(),
          flowContext, transactionId, engineName);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static Class
    startingExecutionFlowEventClass;

  static Class loadClass(String className) {
    try {
      // Reached only while the cached field is null; after the first success the constructor
      // bypasses this method.
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
