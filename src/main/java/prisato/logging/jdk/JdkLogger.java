package prisato.logging.jdk;

import flux.audittrail.AbstractAuditTrailEvent;
import flux.logging.Level;
import flux.logging.LoggerType;

import prisato.logging.ExternalLogger;

import java.util.logging.Logger;

/**
 * Hands messages on to a java.util.logging logger, whose levels carry the same names as the
 * engine's.
 */
class JdkLogger extends ExternalLogger {
  private final Logger logger;

  JdkLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Audit trail events are logged as their text at INFO level.
   */
  public void audit(AbstractAuditTrailEvent event) {
    log(Level.INFO, event.toString());
  }

  public boolean isLoggable(Level level) {
    // Uses the same conversion as the log calls, so a check and a log call at the same level
    // agree.
    return logger.isLoggable(toJdkLevel(level));
  }

  public LoggerType getLoggerType() {
    return LoggerType.JDK;
  }

  public Object getRawLogger() {
    return logger;
  }

  public void log(Level level, String message) {
    // The cast selects the Throwable overload; a null throwable logs the message alone.
    log(level, message, (Throwable) null);
  }

  /**
   * The parameters fill the message's {0}-style placeholders when the record is formatted.
   */
  public void log(Level level, String message, Object[] parameters) {
    if (!isLicenseThread()) {
      logger.log(toJdkLevel(level), message, parameters);
    }
  }

  public void log(Level level, String message, Throwable throwable) {
    if (!isLicenseThread()) {
      logger.log(toJdkLevel(level), message, throwable);
    }
  }

  /**
   * No context stack is kept; remove, push and pop do nothing.
   */
  public void remove() {
  }

  public void push(String string) {
  }

  public void pop() {
  }

  private static java.util.logging.Level toJdkLevel(Level level) {
    // Level.parse throws IllegalArgumentException for a name that java.util.logging does not know.
    return java.util.logging.Level.parse(level.toString());
  }
}
