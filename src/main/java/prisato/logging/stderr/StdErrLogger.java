/*
 * Writes the messages that pass its level filter to standard error, each prefixed with two spaces,
 * and writes nothing while running on a license thread. Auditing, push, pop and remove do nothing.
 */
package prisato.logging.stderr;

import flux.audittrail.AbstractAuditTrailEvent;
import flux.logging.Level;
import flux.logging.LoggerType;

import prisato.Util;
import prisato.logging.ExternalLogger;

class StdErrLogger extends ExternalLogger {

  public void audit(AbstractAuditTrailEvent event) {
  }

  public boolean isLoggable(Level level) {
    // A level counts as loggable when Level.WARNING compares greater than or equal to it.
    return Level.WARNING.compareTo(level) >= 0;
  }

  public LoggerType getLoggerType() {
    return LoggerType.STANDARD_ERROR;
  }

  /**
   * Synchronized on this logger, so this call and the throwable variant cannot interleave their
   * output with each other.
   */
  public synchronized void log(Level level, String message) {
    if (!isLicenseThread() && isLoggable(level)) {
      Util.printToStandartError(new StringBuffer("  ").append(message).toString());
    }
  }

  /**
   * Delegates to the two-argument log, so filtering and output are the same; the parameters are
   * not written.
   */
  public void log(Level level, String message, Object[] parameters) {
    log(level, message);

  }

  public synchronized void log(Level level, String message,
                               Throwable throwable) {
    if (!isLicenseThread() && isLoggable(level)) {
      // The prefix, the message line and the stack trace are printed in sequence under one lock,
      // so they stay together.
      Util.printToStandartError("  ");

      if (message == null && !"".equals(message)) {
        Util.printToStandartError();
      } else {
        Util.printToStandartError(message);
      }
      Util.printExceptionToStandartError(throwable, System.err);
    }
  }

  public void remove(){}

  public void push(String string) {
  }

  public void pop() {
  }

}
