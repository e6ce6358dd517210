/*
 * Event for a rolled-back J2SE transaction, built from CallData. Its text fills
 * J2SE_TRANSACTION_ROLLED_BACK_EVENT with the method name and then the transaction id, in that
 * order.
 */
package prisato.logging.audittrail.client;

import flux.audittrail.client.J2seTransactionRolledBackEvent;

import prisato.audittrail.AuditTrailConstants;

public class J2seTransactionRolledBackEventImpl extends AbstractCallEventImpl implements J2seTransactionRolledBackEvent{

  private static Class j2seTransactionRolledBackEventClass;

  @Override
  public String toString(){
    return AuditTrailConstants.format(AuditTrailConstants.J2SE_TRANSACTION_ROLLED_BACK_EVENT, new String[] {getMethodName(), getTransactionId()});
  }

  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The first call loads and caches the J2seTransactionRolledBackEvent interface, and its fully
   * qualified name is the event name. A failed load throws NoClassDefFoundError.
   */
  public J2seTransactionRolledBackEventImpl(CallData data){
    super(
      (j2seTransactionRolledBackEventClass != null
       ? j2seTransactionRolledBackEventClass
       : (j2seTransactionRolledBackEventClass = classForName("flux.audittrail.client.J2seTransactionRolledBackEvent"))).getName(),
      data);

  }

}
