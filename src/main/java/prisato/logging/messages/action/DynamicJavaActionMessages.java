/*
 * Builds log text for reflective calls: the method signature being called, the listener being
 * created, a step marker, and each parameter by index. Every method returns a string and keeps no
 * state.
 */
package prisato.logging.messages.action;

public class DynamicJavaActionMessages {

  public static String methodSig(String signature) {
    return new StringBuffer("Calling ").append(signature).toString();
  } // end methodSig()

  public static String createListener(String listener) {
    return new StringBuffer("Creating listener ").append(listener).toString();
  } // end createListener()

  public static String invokeMethod() {
    return "Invoke method.";
  } // end invokeMethod()

  public static String createParameters() {
    return "Creating parameter class array.";
  } // end createParameters()

  /**
   * arg goes through append(Object), so it prints by its toString, or as null; index 0 with arg 7
   * gives "Parameter 0 is 7".
   */
  public static String parameter(int index, Object arg) {
    return new StringBuffer()
      .append("Parameter ")
      .append(index)
      .append(" is ")
      .append(arg)
    .toString();
  } // end parameter()

  private DynamicJavaActionMessages() {
  } // end Constructor

} // end DynamicJavaActionMessages
