/*
 * Implements a bounded producer/consumer queue. Callers add log entries, plain strings or audit
 * entries to one shared `Vector`, blocking on its monitor while it holds at least 5000 items. The
 * thread's loop sleeps for `sleepTime` when the queue is empty; otherwise it calls the subclass's
 * `persistNextLogChunk`, then `notifyAll` to wake blocked callers. `removeThread` is called once,
 * after the loop ends on quit or master disposal.
 */
package prisato.logging.internal;

import flux.logging.LogEntry;

import prisato.Master;
import prisato.core.superstate.ErrorResultFactory;

import java.util.Vector;

/**
 * Background thread that queues log and audit trail entries and persists them in chunks.
 */
public abstract class LoggerThread extends Thread {

   protected Master master;
   private boolean isQuit;
   /**
    * Holds mixed item types, and its own monitor guards both adding items and the
    * producer/consumer wait and notify.
    */
   protected Vector logQueue;
   private long sleepTime;

   private static int PRIORITY = Thread.NORM_PRIORITY - 2;
   private static int MAX_QUEUE_SIZE = 5000;

   public void log(LogEntry logEntry) {
      synchronized (logQueue) {
         // A full queue makes the caller wait once for a notify and then add without rechecking,
         // so the size can pass 5000; if the wait is interrupted, the entry is not queued.
         if (logQueue.size() >= MAX_QUEUE_SIZE) {
            try {
               logQueue.wait();
               logQueue.add(logEntry);
            } catch (InterruptedException e) {
            }
         } else
            logQueue.add(logEntry);
      }
   }

   public void log(String message) {
      synchronized (logQueue) {
         if (logQueue.size() >= MAX_QUEUE_SIZE) {
            try {
               logQueue.wait();
               logQueue.add(message);
            } catch (InterruptedException e) {
            }
         } else
            logQueue.add(message);
      }
   }

   public void log(Exception e) {
      // Queues the exception's message immediately followed by its stack trace as one string.
      log(e.getMessage() + ErrorResultFactory.makeErrorResult(e).stackTrace);
   }

   public void audit(InternalAuditTrailEntry internalAuditTrailEntry) {
      synchronized (logQueue) {
         if (logQueue.size() >= MAX_QUEUE_SIZE) {
            try {
               logQueue.wait();
               logQueue.add(internalAuditTrailEntry);
            } catch (InterruptedException e) {
            }
         } else
            logQueue.add(internalAuditTrailEntry);
      }
   }

   public void quit() {
      isQuit = true;
   }

   public void interrupt() {
      quit();
      super.interrupt();
   }

   abstract public void persistNextLogChunk();

   abstract public void removeThread();

   public void run() {
      while (!isQuit && !master.isDisposing()) {
         if (logQueue.size() == 0) {
            try {
               Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }
         } else {
            // Persisting happens outside the lock; the `notifyAll` afterwards wakes any producers
            // blocked on a full queue.
            persistNextLogChunk();
            synchronized (logQueue) {
               logQueue.notifyAll();
            }
         }
      }
      removeThread();
   }

   /**
    * The thread priority is set to `NORM_PRIORITY - 2` (5 − 2 = 3).
    */
   protected LoggerThread(Master master, long sleepTime, String name) {
      super(name);
      this.master = master;
      setPriority(PRIORITY);
      this.sleepTime = sleepTime;
      logQueue = new Vector();
   }

}
