/*
 * Event for a call that ended in an exception. getThrowable returns the Exception stored in
 * CallData through setException, or null if none was set. toString fills
 * EXITING_METHOD_WITH_ERROR_EVENT with the method name.
 */
package prisato.logging.audittrail.client;

import flux.audittrail.client.ExitingCallWithErrorEvent;

import prisato.audittrail.AuditTrailConstants;

public class ExitingMethodWithErrorEventImpl extends AbstractCallEventImpl implements ExitingCallWithErrorEvent{

  private static Class exitingCallWithErrorEventClass;

  @Override
   public Throwable getThrowable() {
    return data.getException();
  }

  @Override
  public String toString(){
    return AuditTrailConstants.format(AuditTrailConstants.EXITING_METHOD_WITH_ERROR_EVENT, new String[] {getMethodName()});
  }

  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The ExitingCallWithErrorEvent interface is loaded once and cached, and its fully qualified
   * name becomes the event name.
   */
  public ExitingMethodWithErrorEventImpl(CallData data){
    super(
      (exitingCallWithErrorEventClass != null
      ? exitingCallWithErrorEventClass
      : (exitingCallWithErrorEventClass = classForName("flux.audittrail.client.ExitingCallWithErrorEvent"))).getName(),
      data);

  }
}
