/*
 * Records an audit-trail event for a committed transaction. It passes the flow context,
 * transaction id and engine name to AbstractJobEventImpl under the TransactionCommittedEvent class
 * name, which is resolved on the first construction and cached in a static field.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.TransactionCommittedEvent;

import prisato.audittrail.AuditTrailConstants;

/**
 * @see flux.audittrail.server.TransactionCommittedEvent
 */
public class TransactionCommittedEventImpl extends AbstractJobEventImpl
  implements TransactionCommittedEvent
{
  // Object

  public String toString() {
    // The value from getTransactionId is the single argument to the message pattern, so the logged
    // text names which transaction committed.
    return AuditTrailConstants.format(AuditTrailConstants.TRANSACTION_COMMITTED_EVENT,
                                      new String[] { getTransactionId() });
  }

  // TransactionCommittedEventImpl//

  public TransactionCommittedEventImpl(FlowContext flowContext, String transactionId, String engineName) {
    super(transactionCommittedEventClass != null ?
          transactionCommittedEventClass.getName() :
          (transactionCommittedEventClass = loadClass("flux.audittrail.server.TransactionCommittedEvent")).getName(),
          flowContext, transactionId, engineName);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static Class
    transactionCommittedEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
