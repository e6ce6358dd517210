package prisato.database;

import flux.Configuration;
import flux.DatabaseType;
import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.EngineImpl;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.Util;
import prisato.logging.messages.SqlMessages;
import prisato.logging.messages.SystemMessages;
import prisato.store.sql.DatabaseInfo;
import prisato.store.sql.ThreadedPkGen;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implements the connection pooling behavior for the Flux engine. Each thread
 * is assigned at most one wrapped connection, which it keeps until the
 * connection is freed.
 */
public class ConnectionPool {

    /**
     * Value getTransactionId returns when the calling thread holds no connection in the occupied
     * pool.
     */
    public static final String NO_TRANSACTION = "no txn";

    /**
     * Moves connections between wrapped and raw form: wrapConnection when one is handed to a
     * thread, removeConnectionWrapper before it goes back to the free pool.
     */
    private Adapter adapter;

    /**
     * This is a pool of free connections currently available to the app for use.
     * The pool contains unwrapped connections ie. connections not ready for use by
     * an executing thread.
     */
    private FreePool freePool;

    /**
     * If true then this pool is no longer functioning because of a dispose call.
     *
     */
    private boolean isDisposed = false;

    /**
     * Its monitor guards occuppiedPool and is the wait/notify object that lets dispose see
     * connections being freed.
     */
    private Master master;

    /**
     * This is a map of currently-active connections assigned to individual
     * threads.
     *  <ul>
     *  <li>Key == Thread instance
     *  <li>Value == the wrapped connection this pool created.
     *  </ul>
     */
    private Map occuppiedPool = new HashMap();

    /**
     * Called on every raw connection taken in getAndWrapConnection, before the connection is
     * wrapped.
     */
    private final VersionChecker checker;

    /**
     * Clears out any connections that may be sitting in the free pool. Does not
     * force connections allocated in the occupied pool to be closed.
     */
    public void clearPools() {
        Logger log = master.getSystemLogger();

        log.info(SqlMessages.clearingPools());
        freePool.emptyPool();
    }

    /**
     * Does a hard shutdown of this pool.
     * 
     * This will make a best effort to wait until all occupied connections
     * are closed before actually disposing of the pool. But if timeout is reached
     * occupied connections will also be closed.
     * 
     * @throws SQLException 
     */
    public void dispose() throws SQLException {
        // Holding the master monitor stops new connections from being assigned while dispose
        // waits. master.wait releases the monitor, so freeConnection can still remove entries and
        // wake this loop.
        synchronized (master) {
            long start = System.currentTimeMillis();
            int minute = 60000;
            // Deadline for a graceful drain. Once it passes, every occupied connection is rolled
            // back and force-closed.
            long maxWait = master.getSystemDelayTime() + System.currentTimeMillis();
            Logger log = master.getSystemLogger();

            log.fine(SystemMessages.connectionPoolDispose());

            while (!occuppiedPool.isEmpty()) {
                // Repeats the occupied-pool warning about once a minute; start is reset each time.
                // A pass that logs the warning skips the deadline check, so force-closing may slip
                // by up to one poll.
                if (System.currentTimeMillis() - start > minute) {
                    start = System.currentTimeMillis();
                    log.warning(ErrorMessages.makeConnectionPoolOccupiedError(occuppiedPool.keySet().iterator()));
                } else if (System.currentTimeMillis() >= maxWait) {
                    forceConClosing(log);
                    // Skips the wait: forceConClosing empties the map, so the loop condition ends
                    // the loop at once.
                    continue;
                }

                try {
                    // Short timed wait so the loop still rechecks the deadline and warning
                    // interval if no notifyAll comes.
                    master.wait(150);
                } catch (InterruptedException e) {
                    //ignore - somebody interrupted us
                }
            }
        }

        // Set only after the drain. Until then, a thread that already holds a connection can still
        // get it from getConnection.
        isDisposed = true;
        freePool.dispose();
    }

    void logThreadsAssignedAConnection() {
        String threads = buildLoggableListOfThreadsAssignedAConnection();

        master.getSystemLogger().info("Threads assigned a connection: [" + threads + "]");
    }

    /**
     * @return String the id of the current transaction id if the currently running thread
     * has a connection in use for the transactions duration. Otherwise returns the
     * value <code>NO_TRANSACTION</code>
     */
    public String getTransactionId() {
        // Reads the map without the master lock. A thread sees its own entry because only that
        // thread adds or removes its key, apart from forceConClosing.
        if (occuppiedPool.containsKey(Thread.currentThread())) {
            AbstractConnection con = (AbstractConnection) occuppiedPool.get(Thread.currentThread());
            return con.getTxId();
        } else {
            return ConnectionPool.NO_TRANSACTION;
        }
    }

    void freeConnection(AbstractConnection fcc) throws SQLException {
        synchronized (master) {
            // Keyed by the calling thread, so this must run on the thread that owns fcc.
            occuppiedPool.remove(Thread.currentThread());
            freePool.returnToPool(adapter.removeConnectionWrapper(fcc));
            // Wakes dispose, which waits on master for the occupied pool to drain.
            master.notifyAll();
        }
    }

    /**
     * Drops the thread's entry without returning the connection to the free pool. The caller is
     * responsible for the raw connection.
     */
    void removeConnectionFromOccupiedPool() throws SQLException {
        synchronized (master) {
            occuppiedPool.remove(Thread.currentThread());
        }
    }

    public int getOccupiedPoolSize() {
        return occuppiedPool.size();
    }

    //********** helper methods
    private final boolean assignTransactionId() {
        // Primary-key generator threads, and any thread while the master is initializing, get no
        // transaction id. This matters because assigning one calls master.getNextPk.
        return !currentThreadIsPkGenerator() && !master.isInitializing();
    }

    private final boolean currentThreadIsPkGenerator() {
        return (Thread.currentThread() instanceof ThreadedPkGen);
    }

    private final void forceConClosing(Logger log) {
        Iterator it = occuppiedPool.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            AbstractConnection con = (AbstractConnection) entry.getValue();

            try {
                // Rollback comes before the close so no partial work is committed. If either step
                // fails, the entry is still dropped when the map is cleared.
                con.getConnection().rollback();
                con.forceClose();
            } catch (SQLException e) {
                log.fine(ErrorMessages.makeForceConnectionCloseMessage(((Thread) entry.getKey()).getName()));
            }
        }

        occuppiedPool.clear();
    }

    public int getDBVersion(Logger log) throws SQLException {
        Connection connection = null;
        try {
            // This connection is taken straight from the free pool and never wrapped or put in the
            // occupied pool. It is closed in finally.
            connection = freePool.getConnection(currentThreadIsPkGenerator(), false);
            return connection.getMetaData().getDatabaseMajorVersion();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Returns the correct Connection for the current executing context. Keeps
     * retrying until a valid connection has been obtained.
     * 
     *
     * @return Connection
     * @throws SQLException if the pool has been disposed or a transaction id
     *             could not be assigned to a new connection.
     */
    public Connection getConnection(Logger log, boolean internal) throws SQLException {
        // Touches the active transaction before a connection is handed out.
        master.getTransactionManager().getActiveTransaction();

        // A thread gets the same wrapped connection each time until it is freed. A connection that
        // fails validation is freed here and a fresh one is obtained below.
        AbstractConnection fcc = null;
        Thread currentThread = Thread.currentThread();
        boolean allocated = false;

        // Checked without a lock, so a call racing with dispose can still pass this point.
        if (isDisposed) {
            throw new SQLException(ErrorMessages.makeDisposedError());
        }

        synchronized (master) {
            allocated = occuppiedPool.containsKey(currentThread);
        }

        if (allocated) {
            AbstractConnection con = null;
            synchronized (master) {
                con = (AbstractConnection) occuppiedPool.get(currentThread);
            }

            try {
                // Revalidation is skipped during initialization and when connections come from a
                // data source.
                if (!master.isInitializing() && !EngineImpl.isUsingDatasource(master.getConfiguration())) {
                    con.isValid(master, false, false);
                }

                fcc = con;
            } catch (SQLException e) {
                master.getSystemLogger().log(Level.INFO, SqlMessages.connectionInvalid(currentThread.getName(), e));

                freeConnection(con);
                fcc = null;
            }
        } else {
            master.getSystemLogger().finer(SqlMessages.connectionRequested(currentThread));

            fcc = getAndWrapConnection(currentThread, internal, log, false, false);
            // If the transaction id cannot be assigned, the new connection is closed before the
            // exception is rethrown, so it does not stay assigned to the thread.
            if (assignTransactionId()) {
                try {
                    long nextPk = master.getNextPk();

                    // fcc is null when the free pool failed or validation failed. The retry loop
                    // below then obtains the connection and the id is never set.
                    if (fcc != null) {
                        fcc.setTxId(String.valueOf(nextPk));
                    }
                } catch (SQLException e) {
                    if (fcc != null) {
                        fcc.close();
                    }
                    throw e;
                }
            }
        }

        //verifying new connections for correct state
        while (true) {
            if (fcc != null) {
                if (!allocated) {
                    master.getSystemLogger().log(Level.FINEST, SqlMessages.newConnection(master, currentThread, fcc));
                }

                // Every database except HSQL is moved to READ_COMMITTED. If the change fails, only
                // a warning is logged and the connection is still returned.
                if (master.getConfiguration().getDatabaseType() != DatabaseType.HSQL) {
                    if (fcc.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
                        log.log(Level.INFO, ErrorMessages.makeAttemptingToChangeConTxLevel());
                        try {
                            fcc.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                        } catch (SQLException e) {
                            log.log(Level.WARNING, ErrorMessages.makeConTxLevelCouldNotBeChanged());
                        }
                    }
                }

                return fcc;
            } else {
                fcc = getAndWrapConnection(currentThread, internal, log, true, false);
            }
        }
    }

    /**
     * Takes a raw connection from the free pool, wraps and validates it and
     * assigns it to the given thread. Returns null if no valid connection could
     * be obtained.
     */
    private final AbstractConnection getAndWrapConnection(Thread currentThread, boolean internal, Logger log,
            boolean exceptionLogged, boolean forceValidityCheck) throws SQLException {

        Connection rawConnection = null;
        AbstractConnection fcc = null;

        //This block is meant to guarantee that only 1 thread can execute
        //the block at a given time.
        synchronized (master) {
            try {
               rawConnection =
                    freePool.getConnection(currentThreadIsPkGenerator(), internal);
            } catch (SQLException sqle) {
                if (!exceptionLogged) {
                    master.getSystemLogger().info(SqlMessages.unableToRetrieveConnection(currentThread.getName(), sqle));
                }

                // Null tells getConnection to retry.
                return null;
            }
            
            //check the jdbc version after we have obtained a connection since the version checkers
            //need a connection to work
            checker.checkVersion(rawConnection);
            
            fcc = adapter.wrapConnection(rawConnection, assignTransactionId(), log, internal);
            fcc.checkAutoCommit();

            try {
                fcc.isValid(master, false, true);
            } catch (SQLException e) {
                if (!exceptionLogged) {
                    log.severe(e.getMessage() + ": " + Util.getStackTrace(e));
                }

                // The rejected connection is force-closed rather than returned to the free pool.
                fcc.forceClose();

                return null;
            }

            //Got this far, add into occupied pool
            synchronized (master) {
                occuppiedPool.put(currentThread, fcc);
            }
        }

        return fcc;
    }

    /**
     * @return Returns the raw connection wrapped by sourceCon.
     */
    public static Connection getRawConnection(Connection sourceCon) {
        // Throws ClassCastException if sourceCon was not created by this pool's adapter.
        return ((AbstractConnection) sourceCon).getRawConnection();
    }

    private final Set getThreadsAssignedAConnection() {
        synchronized (master) {
            // Copied under the lock so callers can iterate while other threads change the map.
            return new HashSet(occuppiedPool.keySet());
        }
    }

    private final String buildLoggableListOfThreadsAssignedAConnection() {
        // Example: threads named A and B give "A, B". An empty pool gives "".
        StringBuffer sb = new StringBuffer();
        Iterator it = getThreadsAssignedAConnection().iterator();
        while (it.hasNext()) {
            Thread t = (Thread) it.next();
            sb.append(t.getName());

            if (it.hasNext()) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    /**
     * @return Returns the freePool.
     */
    public FreePool getFreePool() {
        return freePool;
    }

    ConnectionPool(Master master, Configuration config, DatabaseComponentFactory factory, DatabaseInfo dbInfo)
            throws EngineException {
        this.master = master;
        // Order matters: the free pool and adapter receive this partly built pool, and checker is
        // final.
        this.freePool = factory.makeFreePool(master, this, dbInfo);
        adapter = factory.makeConnectionAdapter(master, this);
        checker = factory.makeVersionChecker();
    }
}
