package prisato.enginecommands;

import flux.EngineException;
import flux.file.FileActionException;
import flux.logging.Logger;
import flux.security.AdministratorPermission;

import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.audittrail.client.CallData;
import prisato.security.Secured;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

import org.jboss.cache.CacheException;

/**
 * Superclass to commands which do not return before the flux call
 * transaction commits.
 */
public abstract class TransactionalCommand extends Command
{

  /**
   * Check the AdministratorPermission if requiresAdminPermission is set.
   */
  protected void performSecurityChecks()
  {
    // Without the flag nothing is checked here. Only the constructor taking
    // requiresAdminPermission sets it; the others leave it false.
    if (requiresAdminPermission)
    {
      AccessController.checkPermission(new AdministratorPermission());
    }
  }

  /**
   * Returns true if the connection should be closed. The default
   * implementation returns true.
   * 
   * @return boolean
   */
  protected boolean closeConnection()
  {
    return true;
  }

  /**
   * Do the work of this command inside of a transaction from the pool.
   * 
   * @param log
   * @param data
   * @param aLogger
   * @throws EngineException
   */
  protected final void doTransactionCommand(Logger log, CallData data,Loggers aLogger)
      throws EngineException
  {
    TransactionHandler handler = new TransactionHandler(master, log, false);
    // closeConnection() is read once, when the work object is built.
    handler.executeAndThrowEngineException( new DoDatabaseWork(data,aLogger,closeConnection()));
    
    // These steps run only after the transactional work returned. If it throws, there is no
    // postcondition, end message or result.
    postcondition();
    log.info(getEndMessage());
    data.setResult(getCommandResult());
  }

  /**
   * Should this command log its namespace. by default this returns null
   * 
   * @return String
   */
  protected  String getNamespace()
  {
    // Returning null leaves the namespace unset on the call data.
    return null;
  }

  /**
   * Subclass this to do the work of the command. The work is done in a database
   * transaction.
   * 
   * @param con
   * @param log
   * @exception SQLException
   * @exception EngineException
   * @exception FileActionException
   * @exception CacheException
   */
  protected abstract void execute(Connection con, Logger log)
      throws SQLException, EngineException, FileActionException, CacheException;

  /**
   * Create a TransactionalCommand with the default Secured - the engine.
   * 
   * @param master
   * @param method
   * @param argTypes
   * @param args
   * @param resultType
   * @param commandSpecificNdc
   */
  public TransactionalCommand(Master master, String method, Class[] argTypes,
      Object[] args, Class resultType, String commandSpecificNdc)
  {
    // Defaults the Secured to the engine.
    this(master, master.getEngine(), method, argTypes, args, resultType,
        commandSpecificNdc);
  }

  /**
   * Create a TransactionalCommand with the default Secured - the engine -- and
   * indication if admin permission is required.
   * 
   * @param master
   * @param method
   * @param argTypes
   * @param args
   * @param resultType
   * @param commandSpecificNdc
   * @param requiresAdminPermission
   *          true if admin permission is required.
   */
  public TransactionalCommand(Master master, String method, Class[] argTypes,
      Object[] args, Class resultType, String commandSpecificNdc,
      boolean requiresAdminPermission)
  {
    // Delegates first, then sets the flag, which the chained constructors never touch.
    this(master, master.getEngine(), method, argTypes, args, resultType,
        commandSpecificNdc);
    this.requiresAdminPermission = requiresAdminPermission;
  }

  /**
   * Create a TransactionalCommand for a given Secured
   * 
   * @param master
   * @param method
   * @param argTypes
   * @param args
   * @param resultType
   * @param commandSpecificNdc
   */
  private TransactionalCommand(Master master, Secured secured, String method,
      Class[] argTypes, Object[] args, Class resultType,
      String commandSpecificNdc)
  {
    // checkDisposed defaults to true.
    this(master, secured, true, method, argTypes, args, resultType,
        commandSpecificNdc);
  }

  /**
   * Create a TransactionalCommand for a given Secured and checkDisposed
   * behavior
   * 
   * @param master
   * @param method
   * @param argTypes
   * @param args
   * @param resultType
   * @param commandSpecificNdc
   */
  public TransactionalCommand(Master master, Secured secured,
      boolean checkDisposed, String method, Class[] argTypes, Object[] args,
      Class resultType, String commandSpecificNdc)
  {
    // The transaction id is captured at construction. doDatabaseWork sets it again on the call
    // data inside the transaction.
    super(master, secured, master.getTransactionId(), checkDisposed, method, argTypes, args,
        resultType, commandSpecificNdc);
  }

  private boolean requiresAdminPermission;

  /**
   * Perform the work of the command in the database in a transaction
   */
  private class DoDatabaseWork extends UseAndCloseConnectionExternal
  {
    public void doDatabaseWork(Master master, Connection con, Logger log)
        throws Exception
    {
      // Records the transaction id current while the work runs.
      data.setTransactionId(master.getTransactionId());
      if (TransactionalCommand.this.getNamespace() != null)
      {
        // The audited namespace is group-qualified with the same connection the command uses.
        data.setNamespace(CommandUtil.addGroupName(master,con,TransactionalCommand.this.getNamespace()));
      }
     // The audit start is logged before the command's own work runs.
     AuditTrailUtils.auditCallStart(aLogger, data);
     // Qualified with the outer class so the command's execute is called, not a same-named method
     // of the inner class.
     TransactionalCommand.this.execute(con, log);
    }

    public DoDatabaseWork(CallData data, Loggers aLogger, boolean closeConnection)
    {
      super(closeConnection);
      this.data = data;
      this.aLogger = aLogger;
    }

    private final CallData data;
    private final Loggers aLogger;
  }

}
