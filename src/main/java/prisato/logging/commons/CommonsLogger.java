package prisato.logging.commons;

import flux.audittrail.AbstractAuditTrailEvent;
import flux.logging.Level;
import flux.logging.LoggerType;

import prisato.logging.ExternalLogger;

import org.apache.commons.logging.Log;

/**
 * Hands messages on to a commons-logging log. FINE and FINER map to debug, FINEST to trace,
 * CONFIG to info, WARNING to warn and SEVERE to error.
 */
class CommonsLogger extends ExternalLogger {
  private final Log log;

  CommonsLogger(Log log) {
    this.log = log;
  }

  /**
   * Audit trail events are logged as their text at INFO level.
   */
  public void audit(AbstractAuditTrailEvent event) {
    log(Level.INFO, event.toString());
  }

  public boolean isLoggable(Level level) {
    // Uses the same mapping as log(), so a check and a log call at the same level agree.
    if (Level.SEVERE.equals(level)) return log.isErrorEnabled();
    if (Level.WARNING.equals(level)) return log.isWarnEnabled();
    if (Level.INFO.equals(level) || Level.CONFIG.equals(level)) return log.isInfoEnabled();
    if (Level.FINEST.equals(level)) return log.isTraceEnabled();
    // FINE, FINER and any level not named above are checked as debug.
    return log.isDebugEnabled();
  }

  public LoggerType getLoggerType() {
    return LoggerType.COMMONS_LOGGING;
  }

  public Object getRawLogger() {
    return log;
  }

  public void log(Level level, String message) {
    log(level, message, (Throwable) null);
  }

  /**
   * The parameters are dropped; only the message text is logged.
   */
  public void log(Level level, String message, Object[] parameters) {
    log(level, message);
  }

  public void log(Level level, String message, Throwable throwable) {
    // When isLicenseThread() is true, nothing is written at any level.
    if (isLicenseThread()) return;
    if (Level.SEVERE.equals(level)) log.error(message, throwable);
    else if (Level.WARNING.equals(level)) log.warn(message, throwable);
    else if (Level.INFO.equals(level) || Level.CONFIG.equals(level)) log.info(message, throwable);
    else if (Level.FINEST.equals(level)) log.trace(message, throwable);
    else log.debug(message, throwable);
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
}
