/*
 * Records an audit-trail event for a flow chart finishing. Only the flow context, transaction id
 * and engine name are passed to AbstractJobEventImpl, under the cached FinishingFlowChartEvent
 * class name.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.FinishingFlowChartEvent;

import prisato.audittrail.AuditTrailConstants;

/**
 * @see FinishingFlowChartEvent
 */
public class FinishingJobEventImpl extends AbstractJobEventImpl
  implements FinishingFlowChartEvent
{
  // Object

  public String toString() { return AuditTrailConstants.format(AuditTrailConstants.FINISHING_EVENT, new String[0]); }

  // FinishingJobEventImpl //

  public FinishingJobEventImpl(FlowContext flowContext, String transactionId, String engineName) {
    // The first construction loads and stores the Class; later ones only read its name.
    super(finishingFlowChartEventClass != null ?
          finishingFlowChartEventClass.getName() :
          (finishingFlowChartEventClass = loadClass("flux.audittrail.server.FinishingFlowChartEvent")).getName(),
          flowContext, transactionId, engineName);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static Class
    finishingFlowChartEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
