/*
 * Records an audit-trail event for an action that exits because of a timeout, together with the
 * signals it raised. The constructor resolves the event interface's class name once and caches the
 * Class in a static field. It passes that name, with the action and flow details, up to
 * AbstractJobActionOrTriggerEvent. The signals are kept as a sorted copy, which getRaisedSignals
 * returns.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.ExitingActionOnTimeoutEvent;

import prisato.audittrail.AuditTrailConstants;

import java.util.Set;
import java.util.TreeSet;

/**
 * @see flux.audittrail.server.ExitingActionOnTimeoutEvent
 */
public class ExitingJobActionOnTimeoutEventImpl extends AbstractJobActionOrTriggerEvent
  implements ExitingActionOnTimeoutEvent
{
  // ExitingActionOnTimeoutEvent//

  public Set getRaisedSignals() { return signals; }

  // ExitingJobActionOnTimeoutEventImpl//

  public ExitingJobActionOnTimeoutEventImpl(String actionName, String actionDisplayName, FlowContext flowContext,
                                            String transactionId, String engineName, Set signals)
  {
    // The Class is loaded only on the first construction, while the static field is still null;
    // later constructions reuse the cached field and skip the lookup.
    super(exitingActionOnTimeoutEventClass != null ?
          exitingActionOnTimeoutEventClass.getName() :
          (exitingActionOnTimeoutEventClass = loadClass("flux.audittrail.server.ExitingActionOnTimeoutEvent")).getName(),
          actionName, actionDisplayName, flowContext, transactionId, engineName);
    // Copying into a TreeSet sorts the signals in natural order, so a set holding "b" and "a" is
    // returned as a, b; the elements must be mutually comparable, and a null set fails here with
    // NullPointerException.
    this.signals = new TreeSet(signals);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  String getEventSpecificMessage() { return AuditTrailConstants.EXITING_ACTION_ON_TIMEOUT_EVENT; }

  private Set signals;

  private static Class
    exitingActionOnTimeoutEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      // Turning the checked exception into an Error lets the constructor call this without a
      // throws clause; only the message is kept, not the cause.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
