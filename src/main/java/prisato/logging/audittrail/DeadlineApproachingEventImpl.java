/*
 * Audit event for an approaching deadline. It passes the engine name, transaction id, flow chart
 * name and deadline to the shared deadline base class, and its toString gives a fixed constant.
 */
package prisato.logging.audittrail;

import flux.audittrail.server.DeadlineApproachingEvent;

import prisato.audittrail.AuditTrailConstants;

import java.util.Date;

public class DeadlineApproachingEventImpl extends AbstractDeadlineEventImpl implements DeadlineApproachingEvent {
  public String toString() {
    return AuditTrailConstants.DEADLINE_APPROACHINE_EVENT;
  }

    private static Class deadlineApproachingEventClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

  public DeadlineApproachingEventImpl(String engineName, String transactionId, String flowChartName, Date deadline) {
    // The event name passed to the base class is the fully qualified DeadlineApproachingEvent
    // interface name. It is loaded on first construction and then reused from the static field. If
    // the class cannot be found, a NoClassDefFoundError is thrown.
    super((deadlineApproachingEventClass!=null?deadlineApproachingEventClass:(deadlineApproachingEventClass=loadClass("flux.audittrail.server.DeadlineApproachingEvent"))).getName(), engineName, transactionId, flowChartName, deadline);
  }
}
