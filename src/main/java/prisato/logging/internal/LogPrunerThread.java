/*
 * Runs one low-priority background thread (held in a static field) that sleeps until the earlier
 * of two scheduled prune times, then, inside a transaction, deletes logging rows older than the
 * log expiration and/or audit trail rows older than the audit trail expiration. When run history
 * is enabled, run average and run history rows are pruned with the audit trail cutoff. Both
 * intervals are derived once, at construction, by evaluating the configured time expressions
 * relative to the current time. After every prune or failed attempt the affected schedule is
 * recomputed, with times more than a day ahead replaced by a fixed nightly time expression.
 */
package prisato.logging.internal;

import flux.EngineException;
import flux.Factory;
import flux.logging.Logger;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The thread that periodically prunes the logging, audit trail and run history tables.
 */
public class LogPrunerThread extends Thread {

   /**
    * Set the thread name to this.
    */
   private static final String NAME = "Log Pruner";

   /**
    * The running instance; `run` resets it to null on exit so that a later
    * `startIfNotAlreadyRunning` call can start a new thread.
    */
   private static LogPrunerThread logPrunerThread;
   private static FileLoggerThread fileLoggerThread;
   /**
    * Milliseconds in one day: 1000 × 60 × 60 × 24 = 86,400,000.
    */
   private static long day = 1000 * 60 * 60 * 24;

   private Master master;
   private boolean isQuit;

   private long logPruningInterval;
   private long auditTrailPruningInterval;
   private long nextLogPruningTime = 0;
   private long nextAuditTrailPurningTime = 0;
   private boolean pruneLogs = true;
   private boolean pruneAuditTrails = true;

   public static void startIfNotAlreadyRunning(Master master, FileLoggerThread fileLogger) {
      if (logPrunerThread == null) {
         // The static file logger must be assigned before construction, because the constructor's
         // error path logs through it.
         fileLoggerThread = fileLogger;
         logPrunerThread = new LogPrunerThread(master, master.getConfiguration().getLogExpiration(), master.getConfiguration().getAuditTrailExpiration());
         logPrunerThread.setPriority(MIN_PRIORITY);
         logPrunerThread.start();
         master.setLogPrunerThread(logPrunerThread);
      }
   }

   public void run() {
      // The loop ends after `quit`/`interrupt` sets the flag or when the master starts stopping.
      while (!isQuit && !master.isStopping()) {
         try {
            long millis = determineWait();
            // A prune time already in the past yields a negative wait; clamping it to zero makes
            // the prune run immediately.
            if (millis < 0)
               millis = 0;

            Thread.sleep(millis);

            TransactionHandler handler = new TransactionHandler(master, master.getSystemLogger());
            Prune prune = new Prune();
            // `Prune` reads the `pruneLogs`/`pruneAuditTrails` flags that `determineWait` has just
            // set.
            handler.executeAndThrowSqlException(prune);
         } catch (InterruptedException e) {
         } catch (SQLException e) {
            // Rescheduling after a failure keeps the thread from retrying at once in a tight loop.
            fileLoggerThread.log(e);
            if (pruneLogs)
               updateNextLogPruningTime();
            if (pruneAuditTrails)
               updateNextAuditTrailPruningTime();
         }
      }
      logPrunerThread = null;
   }

   public void quit() {
      isQuit = true;
   }

   /**
    * Setting the quit flag before interrupting ensures that a wake-up from sleep ends the loop
    * instead of pruning.
    */
   public void interrupt() {
      quit();
      super.interrupt();
   }

   /**
    * Chooses whichever schedule is earlier and sets the flags to match; for example, log time 1000
    * and audit time 5000 selects logs only and waits 1000 minus now, while equal times select
    * both.
    */
   public long determineWait() {
      if (nextAuditTrailPurningTime > nextLogPruningTime) {
         pruneLogs = true;
         pruneAuditTrails = false;
         return nextLogPruningTime - System.currentTimeMillis();
      } else if (nextAuditTrailPurningTime == nextLogPruningTime) {
         pruneLogs = true;
         pruneAuditTrails = true;
         return nextLogPruningTime - System.currentTimeMillis();
      } else {
         pruneLogs = false;
         pruneAuditTrails = true;
         return nextAuditTrailPurningTime - System.currentTimeMillis();
      }
   }

   public void updateNextLogPruningTime() {
      nextLogPruningTime = determineNightlyPruneTime(System.currentTimeMillis() + logPruningInterval);
   }

   public void updateNextAuditTrailPruningTime() {
      nextAuditTrailPurningTime = determineNightlyPruneTime(System.currentTimeMillis() + auditTrailPruningInterval);
   }

   public long determineNightlyPruneTime(long nextPruneTime) {
      // A target more than a day ahead is replaced by the time the fixed expression yields. For
      // example, a 7-day interval is replaced, while a 12-hour interval is returned as is. If
      // evaluation fails, the error is logged and the original target is kept.
      if (nextPruneTime > (day + System.currentTimeMillis())) {
         try {
            return Factory.makeInstance().makeEngineHelper().applyTimeExpression("+d@2H@0m@0s", null, null).getTime();
         } catch (EngineException e) {
            fileLoggerThread.log(e);
         }
      }
      return nextPruneTime;
   }

   private LogPrunerThread(Master master, String logExpiration, String auditTrailExpiration) {
      super(NAME);
      this.master = master;

      try {
         // Each interval is the expression's resulting time minus now; an expression that lands
         // seven days ahead gives about 604,800,000 ms.
         logPruningInterval = (Factory.makeInstance().makeEngineHelper().applyTimeExpression(logExpiration, null, null)).getTime() - System.currentTimeMillis();
         auditTrailPruningInterval = (Factory.makeInstance().makeEngineHelper().applyTimeExpression(auditTrailExpiration, null, null)).getTime() - System.currentTimeMillis();
      } catch (EngineException e) {
         fileLoggerThread.log(e);
         // On failure the thread is marked to quit, so `run` exits at once if the thread is
         // started.
         isQuit = true;
      }
      // Both schedules are computed before the thread starts, so the first wait is one full
      // interval (or the nightly time) from construction.
      updateNextAuditTrailPruningTime();
      updateNextLogPruningTime();
   }

   public class Prune extends UseAndCloseConnectionInternal {

      public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
         Timestamp timestamp = null;
         if (pruneLogs) {
            // Rows with times before now minus the interval are pruned; the schedule is advanced
            // only after the prune returns without an exception.
            timestamp = new Timestamp(System.currentTimeMillis() - logPruningInterval);
            master.getStore().getTableValidator().LOGGING_TABLE.prune(con, timestamp);
            updateNextLogPruningTime();
         }
         if (pruneAuditTrails) {
            timestamp = new Timestamp(System.currentTimeMillis() - auditTrailPruningInterval);
            master.getStore().getTableValidator().AUDIT_TRAIL_TABLE.prune(con, timestamp);
            if (master.getConfiguration().getRunHistoryEnabled()) {
               master.getStore().getTableValidator().RUN_AVERAGE_TABLE.prune(con, timestamp);
               master.getStore().getTableValidator().RUN_HISTORY_TABLE.prune(con, timestamp);
            }
            updateNextAuditTrailPruningTime();
         }
      }

   }

}
