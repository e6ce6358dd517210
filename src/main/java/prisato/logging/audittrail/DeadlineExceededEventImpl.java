/*
 * Audit event for an exceeded deadline. It is built the same way as the approaching-deadline event
 * and hands the engine, transaction, flow chart name and deadline to the deadline base class.
 */
package prisato.logging.audittrail;

import flux.audittrail.server.DeadlineExceededEvent;

import prisato.audittrail.AuditTrailConstants;

import java.util.Date;

public class DeadlineExceededEventImpl extends AbstractDeadlineEventImpl implements DeadlineExceededEvent {

  public String toString() {
    return AuditTrailConstants.DEADLINE_EXCEEDED_EVENT;
  }
    private static Class deadlineExceededEventClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

  public DeadlineExceededEventImpl(String engineName, String transactionId, String flowChartName, Date deadline) {
    // The name sent to the base class is the fully qualified DeadlineExceededEvent interface name,
    // cached statically after the first load. If the class is missing, a NoClassDefFoundError is
    // thrown.
    super((deadlineExceededEventClass!=null?deadlineExceededEventClass:(deadlineExceededEventClass=loadClass("flux.audittrail.server.DeadlineExceededEvent"))).getName(), engineName, transactionId, flowChartName, deadline);
  }
}
