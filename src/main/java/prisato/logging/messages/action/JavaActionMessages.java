/*
 * Builds or writes log lines for calling a Java listener: getting the key, creating the listener
 * object, calling it, and the error when its class is not found.
 */
package prisato.logging.messages.action;

import flux.logging.Logger;

public class JavaActionMessages {

  public static void getKey(Logger log, Class clazz) {
    log.fine("Get key from variable manager.");
  } // end getKey()

  public static String createListener(String listener) {
    return new StringBuffer("Create listener object of class ").append(listener).toString();
  } // end createListener()

  public static void callListener(Logger log, Class clazz) {
    log.fine("Calling listener.");
  } // end callListener()

  /**
   * The class name is put in quotes, and the text names the classpath as the place that was
   * searched.
   */
  public static String classNotFound(String className) {
    return new StringBuffer()
      .append("Unable to find listener class \"")
      .append(className)
      .append("\" in the classpath.")
    .toString();
  } // end classNotFound()

  private JavaActionMessages() {
  } // end Constructor

} // end JavaActionMessages
