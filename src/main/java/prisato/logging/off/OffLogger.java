package prisato.logging.off;

import flux.audittrail.AbstractAuditTrailEvent;
import flux.logging.Level;
import flux.logging.LoggerType;

import prisato.logging.ExternalLogger;

/**
 * Discards every message and audit trail event; no level is loggable.
 */
public class OffLogger extends ExternalLogger {

  /**
   * Audit events are dropped by this logger.
   */
  public void audit(AbstractAuditTrailEvent event) {
  }

  public boolean isLoggable(Level level) {
    // Callers that check this first never build a message.
    return false;
  }

  public LoggerType getLoggerType() {
    return LoggerType.NULL;
  }

  public void log(Level level, String message) {
  }

  public void log(Level level, String message, Object[] parameters) {
  }

  public void log(Level level, String message, Throwable throwable) {
  }

  /**
   * There is no context to drop; remove, push and pop do nothing.
   */
  public void remove(){}

  public void push(String string) {
  }

  public void pop() {
  }

}
