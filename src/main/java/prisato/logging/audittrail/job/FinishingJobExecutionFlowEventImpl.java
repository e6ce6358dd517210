/*
 * Records an audit-trail event for an execution flow finishing. It holds no fields of its own. The
 * constructor passes the flow context, transaction id and engine name to AbstractJobEventImpl,
 * along with the FinishingExecutionFlowEvent class name, which is loaded once and kept in a static
 * field.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.FinishingExecutionFlowEvent;

import prisato.audittrail.AuditTrailConstants;

/**
 * Implementation of the audit trail FinishingExecutionFlowEvent event.  This event captures data related to an
 * Execution Flow finishing execution.
 *
 * @see FinishingExecutionFlowEvent
 */
public class FinishingJobExecutionFlowEventImpl extends AbstractJobEventImpl
  implements FinishingExecutionFlowEvent
{
  // Object

  public String toString() { return AuditTrailConstants.format(AuditTrailConstants.FINISHING_EXECUTION_FLOW_EVENT, new String[0]); }

  // FinishingJobExecutionFlowEventImpl //

  public FinishingJobExecutionFlowEventImpl(FlowContext flowContext, String transactionId, String engineName) {
    // The class name is looked up through the static field so that Class.forName runs only while
    // the field is null.
    super(finishingExecutionFlowEventClass != null ?
          finishingExecutionFlowEventClass.getName() :
          (finishingExecutionFlowEventClass = loadClass("flux.audittrail.server.FinishingExecutionFlowEvent")).getName(),
          flowContext, transactionId, engineName);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static Class
    finishingExecutionFlowEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
