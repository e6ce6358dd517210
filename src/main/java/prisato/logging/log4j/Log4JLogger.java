package prisato.logging.log4j;

import flux.audittrail.AbstractAuditTrailEvent;
import flux.logging.Level;
import flux.logging.LoggerType;

import prisato.logging.ExternalLogger;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.Priority;

/**
 * Hands messages on to a log4j logger. FINE and FINER map to DEBUG, FINEST to TRACE, CONFIG to
 * INFO, WARNING to WARN and SEVERE to ERROR; the context pushed and popped is log4j's NDC.
 */
class Log4JLogger extends ExternalLogger {
  private final Logger logger;

  Log4JLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Audit trail events are logged as their text at INFO level.
   */
  public void audit(AbstractAuditTrailEvent event) {
    log(Level.INFO, event.toString());
  }

  public boolean isLoggable(Level level) {
    // Uses the same mapping as log(), so a check and a log call at the same level agree.
    return logger.isEnabledFor(toLog4JLevel(level));
  }

  public LoggerType getLoggerType() {
    return LoggerType.LOG4J;
  }

  public Object getRawLogger() {
    return logger;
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
    if (!isLicenseThread()) {
      logger.log(toLog4JLevel(level), message, throwable);
    }
  }

  public void remove() {
    // Drops the calling thread's NDC entirely; call it when a thread is done logging.
    NDC.remove();
  }

  public void push(String string) {
    // NDC is per thread, so every push needs a pop on the same thread.
    NDC.push(string);
  }

  public void pop() {
    NDC.pop();
  }

  private static Priority toLog4JLevel(Level level) {
    if (Level.SEVERE.equals(level)) return org.apache.log4j.Level.ERROR;
    if (Level.WARNING.equals(level)) return org.apache.log4j.Level.WARN;
    if (Level.INFO.equals(level) || Level.CONFIG.equals(level)) return org.apache.log4j.Level.INFO;
    if (Level.FINEST.equals(level)) return org.apache.log4j.Level.TRACE;
    // FINE, FINER and any level not named above go to DEBUG.
    return org.apache.log4j.Level.DEBUG;
  }
}
