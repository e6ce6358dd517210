/*
 * Writes fine-level log lines for RMI lookups: first the registry host and port, then the name
 * being looked up.
 */
package prisato.logging.messages.action;

import flux.logging.Logger;

public class RmiMessages {

  /**
   * Example: host h and port 2000 log "Looking up registry on host h:2000."
   */
  public static void lookupRegistry(Logger log, Class clazz, String host, int port) {
    log.fine(new StringBuffer()
        .append("Looking up registry on host ")
        .append(host)
        .append(":")
        .append(port)
        .append(".")
      .toString()
    );
  } // end lookupRegistry()

  public static void lookupName(Logger log, Class clazz, String bindName) {
    log.fine(new StringBuffer("Looking up object named ").append(bindName).toString());
  } // end lookupName()

  private RmiMessages() {
  } // end Constructor

} // end RmiMessages
