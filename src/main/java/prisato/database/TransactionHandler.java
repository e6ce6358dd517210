/*
 * Runs a unit of database work inside a user transaction from the Master's transaction manager. It
 * commits when the work completes, rolls back on any exception or error, and always lets the work
 * close its connection afterwards. The public wrappers differ only in how failures reach the
 * caller: logged, turned into an EngineException, or turned into an SQLException.
 */
package prisato.database;

import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.Master;
import prisato.NestedSQLException;

import java.sql.SQLException;

public class TransactionHandler {

  private Master master;
  private Logger log;
  private boolean internal;

  public void executeAndLogExceptions(UseAndCloseConnection work) {
    try {
      executeAndThrowException(work, internal);
    }
    catch (Exception e) {
      this.log.log(Level.SEVERE, work.getErrorLogMessage(), e);
    }
  }

  public void executeAndThrowEngineException(UseAndCloseConnection work)
  throws EngineException {
    try {
      executeAndThrowException(work,internal);
    }
    catch (EngineException e) {
      throw e;
    }
    catch (Exception e) {
      throw new EngineException(e);
    }
  }
  
  public void executeAndThrowSqlException(UseAndCloseConnection work)
  throws SQLException {
    try {
      // Passes true for internal whatever value this handler was built with.
      executeAndThrowException(work, true);
    }
    catch (SQLException e) {
      throw e;
    }
    catch (Exception e) {
      throw new NestedSQLException(e);
    }
  }
  
  public void executeAndThrowException(UseAndCloseConnection work, boolean internal)
  throws Exception {
    UserTransaction ut = null;
    {
      ut = master.getTransactionManager().getUserTransaction(this.log,internal);
      ut.begin();
    }
    try {
      work.executeAndThrow(this.master, log);  
      ut.commit(internal);
    }
    catch (Exception e) {
      ut.rollback();
      // Rolls back before rethrowing the same exception, and the finally block still closes the
      // connection.
      throw e;
    }
    catch (Error e) {
      ut.rollback();
      throw e;
    }
    finally {
      work.checkAndCloseConnection();
    }
  }

  ////////////////////////////////////////////////////////////////
  //  Constructors
  ////////////////////////////////////////////////////////////////

  public TransactionHandler(Master master,  Logger log) {
    this.master = master;
    this.log = log;
    // The two-argument form always marks work as internal.
    this.internal = true;
  }

  public TransactionHandler(Master master,
                            Logger log,
                            boolean internal) {
    this.master = master;
    this.log = log;
    this.internal = internal;
  }
}
