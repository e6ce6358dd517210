/*
 * Builds the log line for a database resource that could not be closed, with the resource's label
 * in quotes.
 */
package prisato.logging.messages.action;

public class DatabaseExceptionActionMessages {

  public static String couldNotCloseDatabaseResource(String resource) {
    return new StringBuffer()
      .append("Could not close the \"")
      .append(resource)
      .append("\" database resource.")
    .toString();
  } // end couldNotCloseDatabaseResource()

} // end DatabaseExceptionActionMessages
