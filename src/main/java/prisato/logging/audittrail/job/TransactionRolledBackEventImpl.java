/*
 * Records an audit-trail event for a rolled-back transaction, mirroring the committed event. The
 * flow context, transaction id and engine name go to AbstractJobEventImpl with the
 * TransactionRolledBackEvent class name, loaded once and cached statically.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.TransactionRolledBackEvent;

import prisato.audittrail.AuditTrailConstants;

public class TransactionRolledBackEventImpl extends AbstractJobEventImpl
  implements TransactionRolledBackEvent
{
  // Object

  public String toString() {
    // Only the transaction id, read through getTransactionId, fills the rolled-back message
    // pattern.
    return AuditTrailConstants.format(AuditTrailConstants.TRANSACTION_ROLLED_BACK_EVENT,
                                      new String[] { getTransactionId() });
  }

  // TransactionRolledBackEventImpl//

  public TransactionRolledBackEventImpl(FlowContext flowContext, String transactionId, String engineName) {
    // The first construction stores the Class; later ones read its name from the field.
    super(transactionRolledBackEventClass != null ?
          transactionRolledBackEventClass.getName() :
          (transactionRolledBackEventClass = loadClass("flux.audittrail.server.TransactionRolledBackEvent")).getName(),
          flowContext, transactionId, engineName);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static Class
    transactionRolledBackEventClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
