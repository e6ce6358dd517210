/*
 * Builds log and audit trail entries from the calling thread's context (engine name, user, group,
 * thread name and transaction id), queues them on a shared file logger thread, and hands them to
 * the subclass database writers `logToDB` and `auditToDB`. Every log overload funnels into
 * `log(level, message, namespace, con)`, with any stack trace already appended to the message.
 * Every audit overload funnels into the five-argument `audit`. The constructor attaches the
 * master's file logger thread, starts the log pruner once, and may load a cluster broadcaster
 * reflectively so that selected flow events are also queued for broadcast. Apart from that
 * broadcasting, nothing is recorded when `isLicenseThread()` returns true.
 */
package prisato.logging.internal;

import flux.Factory;
import flux.audittrail.AbstractAuditTrailEvent;
import flux.audittrail.server.AbstractServerEvent;
import flux.audittrail.server.DeferringExecutionFlowEvent;
import flux.audittrail.server.EnteringActionEvent;
import flux.audittrail.server.EnteringTriggerEvent;
import flux.audittrail.server.FinishingExecutionFlowEvent;
import flux.audittrail.server.FinishingFlowChartEvent;
import flux.logging.Level;
import flux.Version;

import prisato.ClassForName;
import prisato.Master;
import prisato.Util;
import prisato.audittrail.AuditTrailNetworkBroadcaster;
import prisato.audittrail.AuditTrailNetworkOperations;
import prisato.core.superstate.ErrorResultFactory;
import prisato.enginecommands.CommandUtil;
import prisato.logging.AuditTrailLogger;
import prisato.logging.LogEntryImpl;
import prisato.logging.audittrail.AbstractDeadlineEventImpl;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Internal Flux logger that writes log and audit trail entries to the log file and the database.
 */
public abstract class InternalLogger extends AuditTrailLogger {

   public static final String TIMESTAMP_FORMAT = "dd-MMM-yyyy HH:mm:ss.SSS z";
   /**
    * Obtained per master in the constructor; it receives file-bound log and audit entries plus the
    * traces of any failed writes.
    */
   protected FileLoggerThread fileLoggerThread;
   /**
    * Assigned only in the cluster branch of the constructor, after the broadcaster has been built.
    */
   protected EventBroadcastThread eventBroadcastThread;
   protected Master master;
   /**
    * Name of this logger; it is stored on every log entry and compared with the configured audit
    * trail logger name to decide whether broadcasting is set up.
    */
   protected String logger;
   /**
    * Stays null unless the reflective load in the constructor succeeds, and its null check gates
    * broadcasting in `audit`.
    */
   private AuditTrailNetworkBroadcaster auditTrailNetworkBroadcaster;

   public void log(Level level, String message) {
      log(level, message, (String) null, (Connection) null);
   }

   /**
    * The arguments are not applied to the message; it is logged exactly as given.
    */
   public void log(Level level, String message, Object[] arguments) {
      log(level, message, (String) null, (Connection) null);
   }

   public void log(Level level, String message, Throwable throwable) {
      // The stack trace text is appended directly, with no separator added here.
      message += ErrorResultFactory.makeErrorResult(throwable).stackTrace;
      log(level, message, (String) null, (Connection) null);
   }

   public void log(Level level, String message, Throwable throwable, String namespace, Connection con) {
      message += ErrorResultFactory.makeErrorResult(throwable).stackTrace;
      log(level, message, namespace, con);
   }

   public abstract void auditToDB(InternalAuditTrailEntry internalAuditTrailEntry, Connection con) throws SQLException;

   /**
    * Broadcasting happens before the license-thread check, so qualifying events are still queued
    * for the cluster from that thread even though no entry is written.
    */
   public void audit(AbstractAuditTrailEvent event, String namespace, long timestamp, Long fkRunHistoryPk, Connection con) {
      if (auditTrailNetworkBroadcaster != null && isBroadcastEvent(event))
         eventBroadcastThread.addBroadcastEvent(event);

      String user = null;
      String group = null;
      if (!isLicenseThread()) {
         try {
            // Any failure while resolving user or group is swallowed, leaving those fields null;
            // the entry is still built and written.
            user = master.getEngine().getSubjectManager().getUsername();
            //calculates group name from the current namespace. Used to fill the group field of the entry only.
            if (event instanceof AbstractDeadlineEventImpl && master.getConfiguration().getSecurityEnabled())
               group = CommandUtil.getGroupName(master, namespace);
            else
               group = CommandUtil.getGroupName(master);
         } catch (Exception e) {
         }
         try {
            // A timestamp of -1 means "now"; the four-argument overload always passes -1.
            if (timestamp == -1)
               timestamp = System.currentTimeMillis();

            String actionName = null;
            // Only server events carry a flow context, so every other event type gets a null
            // action name.
            if (event instanceof AbstractServerEvent) {
               AbstractServerEvent serverEvent = (AbstractServerEvent) event;
               actionName = serverEvent.getFlowContext().getActionName();
            }
            InternalAuditTrailEntry internalAuditTrailEntry
               = new InternalAuditTrailEntry
                  (master.getEngineName(),
                   event.getName(),
                   master.getTransactionId(),
                   namespace,
                   user,
                   group,
                   new Timestamp(timestamp),
                   event.toString(),
                   master.getConfiguration().getAuditTrailLogger(),
                   Thread.currentThread().getName(),
                   actionName,
                   fkRunHistoryPk);

            // The file copy is gated by the INFO threshold rather than by any level of the event,
            // while the database copy below does not depend on the level at all.
            if (isLoggable(Level.INFO))
               fileLoggerThread.audit(internalAuditTrailEntry);
            // Database writes are skipped once the master is stopping; any exception from building
            // or writing the entry is sent as text to the file logger.
            if (!master.isStopping())
               auditToDB(internalAuditTrailEntry, con);
         } catch (Exception e) {
            fileLoggerThread.log(e);
         }
      }
   }

   public void audit(AbstractAuditTrailEvent event, String namespace, Long fkRunHistoryPk, Connection con) {
      audit(event, namespace, -1, fkRunHistoryPk, con);
   }

   /**
    * Returns true if the given event should be broadcast over the cluster network.
    */
   private final boolean isBroadcastEvent(AbstractAuditTrailEvent event) {
      // Five event types qualify for broadcast: entering an action or trigger, deferring or
      // finishing an execution flow, and finishing a flow chart.
      return (event instanceof EnteringActionEvent
              || event instanceof EnteringTriggerEvent
              || event instanceof DeferringExecutionFlowEvent
              || event instanceof FinishingExecutionFlowEvent
              || event instanceof FinishingFlowChartEvent);
   }

   public abstract void logToDB(LogEntryImpl logEntry, Connection con) throws SQLException;

   /**
    * User and group are filled in, and a non-null namespace is prefixed with the group, only when
    * security is enabled and the subject manager reports a username; otherwise all three stay as
    * they were.
    */
   public void log(Level level, String message, String namespace, Connection con) {
      String user = null;
      String group = null;
      if (!isLicenseThread()) {
         try {
            if (master.getConfiguration().getSecurityEnabled()
                && master.getEngine().getSubjectManager() != null
                && master.getEngine().getSubjectManager().getUsername() != null) {
               user = master.getEngine().getSubjectManager().getUsername();
               group = CommandUtil.getGroupName(master);
               if (namespace != null)
                  namespace = CommandUtil.addGroupName(group, namespace);
            }
            LogEntryImpl logEntry
               = new LogEntryImpl
                  (master.getEngineName(),
                   user,
                   group,
                   namespace,
                   logger,
                   level,
                   new java.util.Date(System.currentTimeMillis()),
                   message,
                   Thread.currentThread().getName());

            // The file copy follows the configured internal logger level via `isLoggable`.
            if (isLoggable(level))
               fileLoggerThread.log(logEntry);
            // The database copy uses the same comparison as `isLoggable`, but against a fixed
            // WARNING threshold instead of the configured level.
            if (Level.WARNING.compareTo(level) >= 0 && !master.isStopping())
               logToDB(logEntry, con);
         } catch (Exception e) {
            fileLoggerThread.log(e);
         }
      }
   }

   /**
    * These context-stack operations do nothing in this logger.
    */
   public void push(String item) {
   }

   public void pop() {
   }

   public void remove() {
   }

   /**
    * A level passes when the configured internal logger level compares greater than or equal to
    * it.
    */
   public boolean isLoggable(Level level) {
      return (master.getConfiguration().getInternalLoggerLevel().compareTo(level) >= 0);
   }

   public void audit(AbstractAuditTrailEvent event) {
      audit(event, null, null, null);
   }

   protected InternalLogger(Master master, String logger) {
      this.master = master;
      this.logger = logger;
      // The file logger thread must be set before the pruner starts, because the pruner logs its
      // own errors through it.
      fileLoggerThread = FileLoggerThread.getLoggerThread(master);
      LogPrunerThread.startIfNotAlreadyRunning(master, fileLoggerThread);
      // Broadcasting is set up only for the logger whose name equals the configured audit trail
      // logger, and only when cluster networking is on.
      if (master.getConfiguration().getClusterNetworking()
         && logger.equals(master.getConfiguration().getAuditTrailLogger())
         ) {
         // the broadcaster implementation is loaded reflectively
         try {
            Class auditTrailNetworkBroadcasterClass = ClassForName.forName("prisato.audittrail.AuditTrailNetworkBroadcasterImpl");
            // The loaded class must expose a public constructor taking (String, int, Version,
            // Master), in that order.
            Constructor constructor = auditTrailNetworkBroadcasterClass.getConstructor(new Class[]{String.class, int.class, Version.class, Master.class});

            auditTrailNetworkBroadcaster =
               (AuditTrailNetworkBroadcaster) constructor.newInstance(new Object[]{master.getConfiguration().getClusterAddress(), new Integer(master.getConfiguration().getClusterPort()), Factory.makeInstance().getVersion(), master});
            // Registering the broadcaster with the master makes it reachable as the master's
            // network operations object.
            master.setAuditTrailNetworkBroadcaster((AuditTrailNetworkOperations) (auditTrailNetworkBroadcaster));
            eventBroadcastThread = EventBroadcastThread.getEventBroadcastThread(master, auditTrailNetworkBroadcaster);
         } catch (Throwable e) {
            // Any failure here, of any `Throwable` type, is reported as a warning through the
            // system logger, and the logger continues without broadcasting.
            Util.printOutOfMemoryError(e);
            master.getSystemLogger().log(Level.WARNING, "Unable to start audit trail broadcaster because of the following reason: \""
               + e.getMessage()
               + "\".");
         }
      }
   }
}
