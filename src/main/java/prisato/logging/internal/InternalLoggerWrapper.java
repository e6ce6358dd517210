/*
 * Presents an `InternalLogger` through the `AuditTrailLogger` interface while pinning every log
 * call to a namespace and connection supplied through setters, ignoring the namespace and
 * connection the caller passes. Audit calls, level checks and logger type pass straight through
 * unchanged. If the setters have not been called, log calls use null for both.
 */
package prisato.logging.internal;

import flux.audittrail.AbstractAuditTrailEvent;
import flux.logging.Level;
import flux.logging.LoggerType;

import prisato.core.superstate.ErrorResultFactory;
import prisato.logging.AuditTrailLogger;

import java.sql.Connection;

public class InternalLoggerWrapper extends AuditTrailLogger {

   /**
    * Namespace and connection substituted into every delegated log call.
    */
   private String internalNamespace;
   private Connection internalConnection;
   private InternalLogger internalLogger;

   public void setInternalNamespace(String internalNamespace) {
      this.internalNamespace = internalNamespace;
   }

   public void setInternalConnection(Connection internalConnection) {
      this.internalConnection = internalConnection;
   }

   public void audit(AbstractAuditTrailEvent event) {
      internalLogger.audit(event);
   }

   public void audit(AbstractAuditTrailEvent event, String namespace, Long fkRunHistoryPk, Connection con) {
      internalLogger.audit(event, namespace, fkRunHistoryPk, con);
   }

   public void audit(AbstractAuditTrailEvent event, String namespace, long timestamp, Long fkRunHistoryPk, Connection con) {
      internalLogger.audit(event, namespace, timestamp, fkRunHistoryPk, con);
   }

   public void log(Level level, String message, String namespace, Connection con) {
      // The caller's namespace and connection are discarded in favor of the stored ones.
      internalLogger.log(level, message, internalNamespace, internalConnection);
   }

   public void log(Level level, String message, Throwable throwable, String namespace, Connection con) {
      // A newline separates the message from the trace; the inner logger is then called without
      // the throwable, so the trace is added only once.
      message += "\n" + ErrorResultFactory.makeErrorResult(throwable).stackTrace;
      internalLogger.log(level, message, internalNamespace, internalConnection);
   }

   public void push(String item) {
   }

   public void pop() {
   }

   public void remove() {
   }

   public boolean isLoggable(Level level) {
      return internalLogger.isLoggable(level);
   }

   public LoggerType getLoggerType() {
      // Reports the wrapped logger's type, not a type of its own.
      return internalLogger.getLoggerType();
   }

   public void log(Level level, String message) {
      internalLogger.log(level, message, internalNamespace, internalConnection);
   }

   /**
    * The arguments are dropped and the message is passed unformatted.
    */
   public void log(Level level, String message, Object[] args) {
      internalLogger.log(level, message, internalNamespace, internalConnection);
   }

   public void log(Level level, String message, Throwable throwable) {
      message += "\n" + ErrorResultFactory.makeErrorResult(throwable).stackTrace;
      internalLogger.log(level, message, internalNamespace, internalConnection);
   }

   public InternalLoggerWrapper(InternalLogger internalLogger) {
      this.internalLogger = internalLogger;
   }
}
