/*
 * Hands out database-backed primary keys and runs a few transactional lookups on a dedicated
 * message thread that starts in the constructor. Each request is wrapped in a handler object and
 * passed to the inherited MessageThread methods, and the caller waits for its reply. Ordinary keys
 * come from an in-memory cache of 10000 keys, refilled by reserving a block in row 0 of the key
 * table. Row 1 advances by one key per call. A reservation is an optimistic compare-and-update of
 * the stored next key, retried with growing waits, and the row is seeded first if it is missing.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.NestedSQLException;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.rmi.MessageThread;
import prisato.store.sql.persist.VariableFinder;
import prisato.variables.businessprocessmanagement.FileDataImpl;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ThreadedPkGen extends MessageThread {
  private static final String NAME = "Primary Key Generator";
  /**
   * Number of keys reserved in one database round trip when the cache runs dry.
   */
  private static final int NUMBER_OF_PKS = 10000;
  private static final long CACHED_PK_ROW_PK = 0, GLOBAL_ALWAYS_INCREASING = 1;

  /**
   * Reserved keys as Long values in ascending order, taken from the front; read and replaced only
   * inside the synchronized getNextPk.
   */
  private List pkList = new LinkedList();
  protected Master master;

  protected void init() throws EngineException {
  }

  /**
   * Synchronized so concurrent callers never receive the same cached key; an empty cache is
   * replaced by a whole new block, e.g. a stored next key of 500 yields keys 501 to 10500.
   */
  synchronized long getNextPk() throws SQLException {
    if (pkList.isEmpty()) {
      pkList = getPks(NUMBER_OF_PKS, CACHED_PK_ROW_PK);
    }

    return ((Long) pkList.remove(0)).longValue();
  }

  /**
   * Reserves a single key directly from row 1 on every call, bypassing the cache, so each value is
   * the one the shared row gives out at that moment.
   */
  public long getAlwaysIncreasingPk() throws SQLException {
    return ((Long) getPks(1, GLOBAL_ALWAYS_INCREASING).get(0)).longValue();
  }

  public synchronized byte[] getFileContents(FileDataImpl data, Logger log)
     throws EngineException, RemoteException {

    return (byte[]) handleRequest(
       new FileContentsHandler(master, log, data),
       byteArrayClass != null ?
          byteArrayClass : (byteArrayClass = loadClass("[B")));
  }

  /**
   * A RemoteException is turned into an empty set, so callers see no raised signals rather than an
   * error; an EngineException still propagates.
   */
  public Set findRaisedSignals(long flowChartPk, Logger log)
      throws EngineException {

   try {
     return (Set) handleRequest(
          new SignalHandler(master, log, flowChartPk),
          setClass != null ? setClass : (setClass = loadClass("java.util.Set")));

   } catch (RemoteException e) {
    return new HashSet();
   }
  }

  /**
   * Queues a NextPk request and blocks until its reply, which is either a List of Long keys or the
   * exception the handler ended with; an SQLException reply is rethrown as is, and any other reply
   * type is reported as an SQLException naming its class.
   */
  private final List getPks(int numberOfPks, long pkTablePk) throws SQLException {
    Long number = publishMessage(
        new NextPk(master, master.getStore(), numberOfPks, pkTablePk));
    Object o = null;
    try {
      o = awaitResponse(number);
    } catch (EngineException e) {
      throw new NestedSQLException(e);
    } catch (RemoteException e) {
      throw new NestedSQLException(e);
    }

    if (o instanceof SQLException) {
      throw (SQLException) o;
    } else if (o instanceof List) {
      return (List) o;
    }

    throw new SQLException("Object is an instance of " +o.getClass().getName() +
       " when a list was expected.");
  }

  private static Class byteArrayClass, setClass;

  /**
   * Converts a missing class into the unchecked NoClassDefFoundError so callers need no checked
   * handling; "[B" is the JVM name of byte[].
   */
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public ThreadedPkGen(Master master) {
    super(NAME);
    this.master = master;

    start();
  }

  /**
   * Base for requests whose database work runs through a TransactionHandler; subclasses implement
   * doDatabaseWork and store their answer in result, which doit returns once that work has
   * finished without an exception.
   */
  private static abstract class TransactionalHandler extends UseAndCloseConnectionInternal
      implements MessageThread.Handler  {

      private final TransactionHandler handler;
      protected Object result;

      public final Object doit() throws EngineException {
        handler.executeAndThrowEngineException(this);
        return result;
      }

      public TransactionalHandler(Master master, Logger log) {
        handler = new TransactionHandler(master, log);
      }
  }

  private static class SignalHandler extends TransactionalHandler {

    private final long flowChartPk;

    public void doDatabaseWork(Master master, Connection con, Logger log)
        throws Exception {

      SignalTable signalTable =
         master.getStore().getTableValidator().SIGNAL_TABLE;

      result = signalTable.findSignals(con, signalTable.raisedSignals,
                                          flowChartPk);
    }

    public SignalHandler(Master master, Logger log, long flowChartPk) {
      super(master, log);
      this.flowChartPk = flowChartPk;
    }
  }

  private static class FileContentsHandler extends TransactionalHandler {

    private final FileDataImpl data;

     public void doDatabaseWork(Master master, Connection con, Logger log)
        throws Exception {

      VariableFinder finder = new VariableFinder(master.getStore());
      SqlStore store = master.getStore();

      result = (byte[]) finder.retrieveVariable(con, store, byteArrayClass != null ?
           byteArrayClass : (byteArrayClass = loadClass("[B")),
           data.userVariable, new LinkedList());

      //If null the table could not find the var, so return an empty byte array
      //instead
      if (result == null) {
        result = new byte[0];
      }
    }

    public FileContentsHandler(Master master, Logger log, FileDataImpl data) {
      super(master, log);
      this.data = data;
    }
  }

  /**
   * Reserves a run of keys from one row of the key table. doDatabaseWork reads the row's next-key
   * value and advances it only if it is still unchanged; on success pks is filled, otherwise the
   * row is seeded and pks stays null so doit tries again.
   */
  private static class NextPk extends UseAndCloseConnectionInternal
      implements MessageThread.Handler {

    /**
     * Value a newly seeded row starts at; because a block begins at currentPk + 1, the first key
     * ever issued from a fresh row is 2.
     */
    private static final long FIRST_PK = 1;
    private static final int MAX_TRIES = 10;
    private static final int MAX_OUTER_TRIES = 7;
    /**
     * Pause of 125 ms after the first round, doubled after each round: 125, 250, and so on up to
     * 8000 ms, about 15.9 s of sleeping in total across the seven rounds.
     */
    private static final long BASE_WAIT_TIME = 250/2;
    private SqlStore store;
    private final int numberToGet;
    private final long pkTablePk;
    private final TransactionHandler handler;
    private List pks;

    /**
     * Makes up to 70 attempts, 10 per round with a sleep after each round. Every failure,
     * including the final seed error, is returned as the reply object rather than thrown, because
     * getPks checks the type of the reply.
     */
    public Object doit() {
      try {
        long outerWait = BASE_WAIT_TIME;

        for (int outerTries = 0; outerTries < MAX_OUTER_TRIES; outerTries++) {

          for (int innerTries = 0; innerTries < MAX_TRIES; innerTries++) {
            handler.executeAndThrowException(this, true);

            // pks is set only by a successful compare-and-update, so null here means the row was
            // missing or another writer changed it between the read and the update.
            if (pks != null) return pks;
          }

          try {
            //Sleep, then try again
            Thread.sleep(outerWait);
          } catch (InterruptedException e) {
            outerTries = MAX_OUTER_TRIES;   //If interrupted break out of loop
          }

          outerWait *= 2;
        }

        throw new SQLException(
           ErrorMessages.makeSeedError(store.getTableValidator().
                                       PK_TABLE.toString()));
      } catch (Exception e) {
        return e;
      }
    }

    public void doDatabaseWork(Master master, Connection con, Logger log)
        throws Exception {

      getNextPks(con);
    }

    private final void getNextPks(Connection con) throws SQLException {
      final TableValidator tv = store.getTableValidator();
      PreparedStatement selectPkCurrentlyInTable = con.prepareStatement(
          "SELECT "  +tv.PK_TABLE_NEXT_PK +" FROM " +tv.PK_TABLE + " WHERE " +
          tv.PK_TABLE_PK +" = " +pkTablePk);

      ResultSet rs = null;
      long currentPk = 0, newPk = 0;

      try {
        rs = selectPkCurrentlyInTable.executeQuery();
        if (rs.next()) {
          currentPk = rs.getLong(1);
          newPk = currentPk + numberToGet;
        }
      } finally {
        selectPkCurrentlyInTable.close();

        if (rs != null) rs.close();
      }

      // The update matches only if the stored value still equals what was read, so exactly one
      // updated row means the range currentPk + 1 to newPk belongs to this request alone; a
      // missing row leaves both at 0 and matches nothing.
      if (updateToNewPk(con, newPk, currentPk) == 1) {
        generatePksInList(currentPk, newPk);
      } else {
        seedPrimaryKeyTable(con);
      }
    }

    private final int updateToNewPk(Connection con, long newPk, long currentPk)
        throws SQLException {

      final TableValidator tv = store.getTableValidator();
      PreparedStatement updatePk = con.prepareStatement(
          "UPDATE " +tv.PK_TABLE +store.getRowLockingText() +" SET " +
          tv.PK_TABLE_NEXT_PK + " = ? WHERE " +tv.PK_TABLE_PK +
          " = ? AND " +tv.PK_TABLE_NEXT_PK +" = ?");

      updatePk.setLong(1, newPk);
      updatePk.setLong(2, pkTablePk);
      updatePk.setLong(3, currentPk);

      int result = updatePk.executeUpdate();

      updatePk.clearParameters();
      updatePk.close();

      return result;
    }

    /**
     * Example: currentPk 500 and newPk 10500 give keys 501 through 10500; newPk is included and
     * equals the value now stored.
     */
    private final void generatePksInList(long currentPk, long newPk) {
      pks = new LinkedList();

      for (long i = currentPk +1; i <= newPk; i++) {
        pks.add(new Long(i));
      }
    }

    /**
     * Inserts the row at FIRST_PK but does not fill pks, so the next attempt in doit reads the new
     * row.
     */
    private final void seedPrimaryKeyTable(Connection con) throws SQLException {
      final TableValidator tv = store.getTableValidator();

      PreparedStatement insertStartingPk = con.prepareStatement(
          "INSERT INTO " +tv.PK_TABLE +store.getRowLockingText() + " (" +
          tv.PK_TABLE_PK + ", " + tv.PK_TABLE_NEXT_PK + ") VALUES(?, ?)");

      insertStartingPk.setLong(1, pkTablePk);
      insertStartingPk.setLong(2, FIRST_PK);

      try {
        insertStartingPk.executeUpdate();
      } catch (SQLException e) {
        //Ignored; the row may already have been seeded.
      }
    }

    public NextPk(Master master, SqlStore store, int pksToGet, long pkTablePk) {
      super(false);
      this.store = store;
      numberToGet = pksToGet;
      this.pkTablePk = pkTablePk;
      handler = new TransactionHandler(master, master.getSystemLogger(), true);
    }
  }
}
