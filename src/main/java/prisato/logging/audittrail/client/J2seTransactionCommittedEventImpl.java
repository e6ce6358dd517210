/*
 * Event for a committed J2SE transaction, built from CallData. Its text fills
 * J2SE_TRANSACTION_COMMITTTED_EVENT with the method name and then the transaction id, in that
 * order.
 */
package prisato.logging.audittrail.client;

import flux.audittrail.client.J2seTransactionCommittedEvent;

import prisato.audittrail.AuditTrailConstants;

public class J2seTransactionCommittedEventImpl extends AbstractCallEventImpl implements J2seTransactionCommittedEvent{

  private static Class j2seTransactionCommittedEventClass;

  @Override
  public String toString(){
    return AuditTrailConstants.format(AuditTrailConstants.J2SE_TRANSACTION_COMMITTTED_EVENT, new String[] {getMethodName(), getTransactionId()});
  }

  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The first call loads and caches the J2seTransactionCommittedEvent interface, and its fully
   * qualified name is the event name. A failed load throws NoClassDefFoundError.
   */
  public J2seTransactionCommittedEventImpl(CallData data){
    super(
      (j2seTransactionCommittedEventClass != null
       ? j2seTransactionCommittedEventClass
       : (j2seTransactionCommittedEventClass = classForName("flux.audittrail.client.J2seTransactionCommittedEvent"))).getName(),
      data);

  }

}
