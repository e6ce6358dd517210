/*
 * Builds log text for console print actions: each method puts the given text in quotes and names
 * the stream it goes to, standard out or standard err.
 */
package prisato.logging.messages.action;

public class ConsoleActionMessages {

  public static String standardOut(String text) {
    return new StringBuffer()
      .append("Print \"")
      .append(text)
      .append("\" to standard out.")
    .toString();
  } // end standardOut()

  public static String standardErr(String text) {
    return new StringBuffer()
      .append("Print \"")
      .append(text)
      .append("\" to standard err.")
    .toString();
  } // end standardErr()

  private ConsoleActionMessages() {
  } // end Constructor

} // end ConsoleActionMessages
