/*
 * Gives one thread at a time ownership of the HSQLDB connection: requestConnection blocks other
 * threads until the owner calls releaseConnection, which clears the owner and wakes all waiters.
 * Threads of the pk-generator, message, message-handler, run-history and different-thread-strategy
 * types skip this locking entirely. The owner is held in one field, guarded by this object's
 * monitor.
 */
package prisato.database.hsql;

import prisato.FlowChartElementIteratorImpl;
import prisato.FlowChartResultImpl;
import prisato.core.RunHistoryMessageThread;
import prisato.database.ConnectionGovernor;
import prisato.rmi.MessageThread;
import prisato.store.sql.ThreadedPkGen;

/**
 * A ConnectionGovernor for use with the HSQLDB database.
 *
 * This implementation cedes authority to the DifferentThreadStrategy
 * objects to open and close connections.
 *
 * @see ConnectionGovernor
 */

public class HsqlGovernor implements ConnectionGovernor {

  /**
   * Owning thread, or null when the connection is free.
   */
  private Thread connectionHolder = null;

  public HsqlGovernor() {
  }

  public void requestConnection() {
    Thread thread = Thread.currentThread();
    if (isAllowableThread()) {
      return;
    }
    synchronized (this) {
      // A thread that already owns the connection returns at once, so it never waits on itself.
      if (thread == connectionHolder) {
        return;
      }
      // The wait releases the monitor. Interrupts are swallowed, so the thread keeps waiting until
      // the owner is cleared.
      while (connectionHolder != null) {
        try {
          wait();
        }
        catch (InterruptedException e) {
        }
      }
      connectionHolder = thread;
    }
  }

  public void releaseConnection() {
    if (isAllowableThread()) {
      // Different-thread-strategy threads clear the owner whatever thread holds it, waking any
      // waiters.
      if (isDifferentStrategyThread()) {
        synchronized (this) {
          connectionHolder = null;
          notifyAll();
        }
      }
      return;
    }
    synchronized (this) {
      // A release by a non-owner is ignored. Requests are not counted, so one release frees the
      // connection after repeated requests.
      if (connectionHolder != Thread.currentThread()) {
        return;
      }
      connectionHolder = null;
      notifyAll();
    }
  }

  private final boolean isDifferentStrategyThread() {
    Thread thread = Thread.currentThread();
    if (thread instanceof FlowChartResultImpl.DifferentThreadStrategy) {
      return true;
    }
    if (thread instanceof FlowChartElementIteratorImpl.DifferentThreadStrategy) {
      return true;
    }
    return false;
  }

  private final boolean isRunHistoryMessageThread() {
    return Thread.currentThread() instanceof RunHistoryMessageThread;
  }

  private final boolean isMessageThreadHandler() {
    return Thread.currentThread() instanceof MessageThread.Handler;
  }

  private final boolean isPkGeneratorThread() {
    return Thread.currentThread() instanceof ThreadedPkGen;
  }

  private final boolean isMessageThread() {
    return Thread.currentThread() instanceof MessageThread;
  }

  /**
   * Threads of these types pass both requestConnection and releaseConnection without waiting.
   */
  private final boolean isAllowableThread() {
    return isPkGeneratorThread() || isMessageThread() || isDifferentStrategyThread() || isMessageThreadHandler() || isRunHistoryMessageThread();
  }

}
