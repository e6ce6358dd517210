/*
 * Event for a call that returned normally: the result and result type come from CallData, and the
 * text fills EXITING_CALL_EVENT with the method name. The constructor caches the loaded
 * ExitingCallEvent interface in a static field and uses its fully qualified name as the event
 * name.
 */
package prisato.logging.audittrail.client;

import flux.audittrail.client.ExitingCallEvent;

import prisato.audittrail.AuditTrailConstants;

public class ExitingCallEventImpl extends AbstractCallEventImpl implements ExitingCallEvent{

  private static Class exitingCallEventClass;

  @Override
   public Object getResult() {
    return data.getResult();
  }

  /**
   * Reads the same CallData field as the inherited getter.
   */
  @Override
  public Class getResultType() {
     return data.getResultType();
  }


  @Override
  public String toString(){
    return AuditTrailConstants.format(AuditTrailConstants.EXITING_CALL_EVENT, new String[] {getMethodName()});
  }

  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public ExitingCallEventImpl(CallData data){
    super(
      (exitingCallEventClass != null ? exitingCallEventClass :(exitingCallEventClass = classForName("flux.audittrail.client.ExitingCallEvent"))).getName(),
      data);

  }

}
