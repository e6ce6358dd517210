/*
 * Event for a call being entered: it exposes the call's arguments from CallData and fills the
 * ENTERING_CALL_EVENT pattern with the method name.
 */
package prisato.logging.audittrail.client;

import flux.audittrail.client.EnteringCallEvent;

import prisato.audittrail.AuditTrailConstants;

public class EnteringCallEventImpl extends AbstractCallEventImpl implements EnteringCallEvent{

  private static Class enteringCallEventClass;

  @Override
   public Object[] getMethodArguments() {
      return data.getArgs();
   }


  @Override
  public String toString(){
    return AuditTrailConstants.format(AuditTrailConstants.ENTERING_CALL_EVENT, new String[] {getMethodName()});
  }

  /**
   * Turns the checked exception into an Error so it can be called inside the super(...) argument.
   */
  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The first construction loads the EnteringCallEvent interface and caches it statically; its
   * fully qualified name becomes the event name.
   */
  public EnteringCallEventImpl(CallData data){
    super(
      (enteringCallEventClass != null ? enteringCallEventClass :(enteringCallEventClass = classForName("flux.audittrail.client.EnteringCallEvent"))).getName(),
      data);

  }
}
