/*
 * Provides a client session tied to one user transaction, which is begun as soon as the session is
 * constructed. Most query and administrative methods first call preconditions, which logs the
 * method name and rejects the call when the transaction status is NO_TRANSACTION, then forward the
 * call unchanged to the engine. Commit and rollback share doCommitOrRollback. It closes any
 * connection handed out through getDatabaseConnection, ends the user transaction, and wraps the
 * work in audit trail call start and end records, adding a committed or rolled-back event on
 * success. The master object supplies the loggers, the connection pool, the transaction manager
 * and the identifiers recorded in audit data.
 */
package prisato;

import flux.ActionHistoryIterator;
import flux.Engine;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartElementIterator;
import flux.FlowChartIterator;
import flux.FlowChartRunIterator;
import flux.ForecastIterator;
import flux.SubState;
import flux.SuperState;
import flux.TransactionalSession;
import flux.audittrail.AuditTrailIterator;
import flux.audittrail.client.AbstractCallEvent;
import flux.logging.Level;
import flux.logging.LogIterator;
import flux.logging.Logger;

import prisato.database.ConnectionPool;
import prisato.database.TransactionStatus;
import prisato.database.UserTransaction;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailEventFactory;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.audittrail.client.CallData;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class J2seSessionImpl implements TransactionalSession {

    /**
     * Receives every engine query and administrative call this session forwards; the session adds
     * no caching or result handling of its own.
     */
    private Engine engine;
    /**
     * Source of the client, system and audit trail loggers, the connection pool, the transaction
     * manager, and the transaction id, engine name and user name placed in audit call data.
     */
    private Master master;
    /**
     * Begun in the constructor and ended by commit or rollback; its status is what preconditions
     * reads to decide whether a call may proceed.
     */
    private UserTransaction ut;
    /**
     * Last connection handed out by getDatabaseConnection or getRawDatabaseConnection; null until
     * then and again after closeConnection runs.
     */
    private Connection con;
    
    
    // -----------------------------------------------------------------
    // transaction management methods
    // -----------------------------------------------------------------

    public void commit() throws EngineException {
      // Passes commit as true, so a failed commit is followed by one rollback attempt before the
      // original SQLException is rethrown wrapped in EngineException.
      doCommitOrRollback("commit",true);
    }

    public void rollback() throws EngineException {
      // On this path a SQLException is logged and wrapped in EngineException with no second
      // rollback attempt.
      doCommitOrRollback("rollback",false);
    }
    
    /**
     * Checks the transaction status, then fetches a pooled connection into con and returns it;
     * that connection is closed on the caller's behalf when commit or rollback runs.
     */
    public Connection getDatabaseConnection() throws EngineException {
      preconditions("getDatabaseConnection");
      getConnectionFromPool();
      return con;
    }

    /**
     * Same status check and pool fetch as getDatabaseConnection, but returns what
     * ConnectionPool.getRawConnection extracts from the pooled connection; the pooled connection
     * itself stays in con and is the one closed at commit or rollback.
     */
    public Connection getRawDatabaseConnection() throws EngineException,RemoteException {
      preconditions("getRawDatabaseConnection");
      getConnectionFromPool();
      master.getConnectionPool();
      return ConnectionPool.getRawConnection(con);
    }



    // -----------------------------------------------------------------
    // Engine methods
    // -----------------------------------------------------------------

    public FlowChartIterator get() throws EngineException,RemoteException {
      // Most engine methods below follow this pattern: preconditions logs the method name and
      // rejects the call when the transaction status is NO_TRANSACTION, then the arguments go to
      // the engine unchanged.
      preconditions("get");
      return engine.get();
    }

    public FlowChartElementIterator getFlowChartElements(String namespace) throws EngineException,RemoteException {
      // Forwards without calling preconditions, so nothing is logged and no status check is made.
      // The same holds for the other getFlowChartElements overloads and all getActionHistory
      // overloads. It also holds for the memory and CPU queries, getLocallyFiringFlowCharts, the
      // audit trail and log scans, and put.
      return engine.getFlowChartElements(namespace);
    }

    public ActionHistoryIterator getActionHistory(String namespace,String actionName) throws IllegalArgumentException,EngineException,RemoteException {
      return engine.getActionHistory(namespace,actionName);
    }

    public ActionHistoryIterator getActionHistory(String flowChartName,Date lowerBound,Date upperBound) throws IllegalArgumentException,EngineException,RemoteException {
      return engine.getActionHistory(flowChartName,lowerBound,upperBound);
    }

    public ActionHistoryIterator getActionHistory(String namespace,String actionName,Date lowerBound,Date upperBound) throws IllegalArgumentException,EngineException,RemoteException {
      return engine.getActionHistory(namespace,actionName,lowerBound,upperBound);
    }

    public long getAverageRuntimeForAction(String namespace,String actionName) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getAverageRuntimeForAction");
      return engine.getAverageRuntimeForAction(namespace,actionName);
    }

    public long getAverageRuntimeForAction(String namespace,String actionName,Date lowerBound,Date upperBound) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getAverageRuntimeForAction");
      return engine.getAverageRuntimeForAction(namespace,actionName,lowerBound,upperBound);
    }

    public long getAverageWaitTimeForTrigger(String namespace,String triggerName) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getAverageWaitTimeForTrigger");
      return engine.getAverageWaitTimeForTrigger(namespace,triggerName);
    }

    public long getAverageWaitTimeForTrigger(String namespace,String triggerName,Date lowerBound,Date upperBound) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getAverageWaitTimeForTrigger");
      return engine.getAverageWaitTimeForTrigger(namespace,triggerName,lowerBound,upperBound);
    }

    public long getLongestRuntime(String namespace) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getLongestRuntime");
      return engine.getLongestRuntime(namespace);
    }

    public long getLongestRuntime(String namespace,Date lowerBound,Date upperBound) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getLongestRuntime");
      return engine.getLongestRuntime(namespace,lowerBound,upperBound);
    }

    public long getLongestRuntimeForAction(String flowChartName,String actionName) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getLongestRuntimeForAction");
      return engine.getLongestRuntimeForAction(flowChartName,actionName);
    }

    public long getLongestRuntimeForAction(String flowChartName,String actionName,Date lowerBound,Date upperBound) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getLongestRuntimeForAction");
      return engine.getLongestRuntimeForAction(flowChartName,actionName,lowerBound,upperBound);
    }

    public long getOpenRunCount(String namespace) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getOpenRunCount");
      return engine.getOpenRunCount(namespace);
    }

    public long getOpenRunCount(String namespace,Date lowerBound,Date upperBound) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getOpenRunCount");
      return engine.getOpenRunCount(namespace,lowerBound,upperBound);
    }

    public long getRunCount(String namespace) throws IllegalArgumentException,EngineException,RemoteException {
     preconditions("getRunCount");
     return engine.getRunCount(namespace);
    }

    public long getRunCount(String namespace,Date lowerBound,Date upperBound) throws IllegalArgumentException,EngineException,RemoteException {
     preconditions("getRunCount");
     return engine.getRunCount(namespace,lowerBound,upperBound);
    }

    public FlowChartElementIterator getFlowChartElements(String namespace,SuperState superState,SubState subState, String engineName) throws EngineException,RemoteException {
      return engine.getFlowChartElements(namespace,superState,subState,engineName);
    }

    public FlowChartElementIterator getFlowChartElements(String namespace,SuperState superState,SubState subState) throws EngineException,RemoteException {
      return engine.getFlowChartElements(namespace,superState,subState);
    }
 
    public FlowChartElementIterator getFlowChartElements(String namespace,SuperState superState,Set subStates, String engineName) throws IllegalArgumentException,EngineException,RemoteException {
      return engine.getFlowChartElements(namespace,superState,subStates,engineName);
    }

    public ForecastIterator forecast(String namespace,Date lowerBound,Date upperBound) throws RemoteException,EngineException {
      preconditions("forecast");
      return engine.forecast(namespace,lowerBound,upperBound);
    }


    public FlowChartIterator getFlowCharts(String namespace) throws EngineException,RemoteException {
      preconditions("getFlowCharts");
      return engine.getFlowCharts(namespace);
    }


    public long getFreePhysicalMemory() throws EngineException,RemoteException {
      return engine.getFreePhysicalMemory();
    }

    public long getFreeVirtualMemory() throws EngineException,RemoteException {
      return engine.getFreeVirtualMemory();
    }


    public AuditTrailIterator scanAuditTrail(String namespace,Date lowerBound,Date upperBound,Set auditTrailEventNames,String messageFilter) throws EngineException,RemoteException {
      return engine.scanAuditTrail(namespace,lowerBound,upperBound,auditTrailEventNames,messageFilter);
    }

    public AuditTrailIterator scanAuditTrailByGroup(String namespace,Date lowerBound,Date upperBound,Set auditTrailEventNames,String messageFilter,String groupname) throws EngineException,RemoteException{
      return engine.scanAuditTrailByGroup(namespace,lowerBound,upperBound,auditTrailEventNames,messageFilter,groupname);
    }

    public AuditTrailIterator scanAuditTrailByUser(String namespace,Date lowerBound,Date upperBound,Set auditTrailEventNames,String messageFilter,String username) throws EngineException,RemoteException {
      return engine.scanAuditTrailByUser(namespace,lowerBound,upperBound,auditTrailEventNames,messageFilter,username);
    }


    public LogIterator scanLogs(String namespace,Date lowerBound,Date upperBound,Level loggingLevel,String logger, String messageFilter, String engineName) throws EngineException,RemoteException {
      return engine.scanLogs(namespace,lowerBound,upperBound,loggingLevel,logger,messageFilter,engineName);
    }

    public LogIterator scanLogsByGroup(String namespace,Date lowerBound,Date upperBound,Level loggingLevel,String logger, String messageFilter, String engineName, String groupname) throws EngineException,RemoteException {
      return engine.scanLogsByGroup(namespace,lowerBound,upperBound,loggingLevel,logger,messageFilter,engineName,groupname);
    }

    public LogIterator scanLogsByUser(String namespace,Date lowerBound,Date upperBound,Level loggingLevel,String logger, String messageFilter, String engineName, String username) throws EngineException,RemoteException {
      return engine.scanLogsByUser(namespace,lowerBound,upperBound,loggingLevel,logger,messageFilter,engineName,username);
    }

    public FlowChartIterator getByState(String namespace,SuperState superState,SubState subState) throws EngineException,RemoteException {
      preconditions("getByState");
      return engine.getByState(namespace,superState,subState);
    }

    public float getCpuUsage() throws EngineException,RemoteException {
      return engine.getCpuUsage();
    }

    public List getLocallyFiringFlowCharts() throws EngineException,RemoteException {
      return engine.getLocallyFiringFlowCharts();
    }

    public long getAverageRuntime(String namespace) throws EngineException,RemoteException {
       preconditions("getAverageRuntime");
       return engine.getAverageRuntime(namespace);
    }

    public long getAverageRuntime(String namespace,Date lowerBound,Date upperBound) throws EngineException,RemoteException {
       preconditions("getAverageRuntime");
       return engine.getAverageRuntime(namespace,lowerBound,upperBound);
    }

    public FlowChartRunIterator getRuns(String namespace,Date lowerBound,Date upperBound) throws EngineException,RemoteException {
       preconditions("getRuns");
       return engine.getRuns(namespace,lowerBound,upperBound);
    }


    public long getTotalPhysicalMemory() throws EngineException,RemoteException {
      return engine.getTotalPhysicalMemory();
    }

    public long getTotalVirtualMemory() throws EngineException,RemoteException {
      return engine.getTotalVirtualMemory();
    }

    public long getUnsuccessfulRunCount(String namespace) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getUnsuccessfulRunCount");
      return engine.getUnsuccessfulRunCount(namespace);
    }

    public long getUnsuccessfulRunCount(String namespace,Date lowerBound,Date upperBound) throws IllegalArgumentException,EngineException,RemoteException {
      preconditions("getUnsuccessfulRunCount");
      return engine.getUnsuccessfulRunCount(namespace,lowerBound,upperBound);
    }

    public long recover(String namespace) throws EngineException,RemoteException {
      preconditions("recover");
      return engine.recover(namespace);
    }

    public long recover(String namespace,boolean skipOffendingAction)  throws EngineException,RemoteException {
      preconditions("recover");
      return engine.recover(namespace,skipOffendingAction);
    }

    public long pause(String flowChartId) throws EngineException,RemoteException {
      preconditions("pause");
      return engine.pause(flowChartId);
    }

    public long resume(String flowChartId) throws EngineException,RemoteException {
      preconditions("resume");
      return engine.resume(flowChartId);
    }

    public long remove(String flowChartId) throws EngineException,RemoteException {
      preconditions("remove");
      return engine.remove(flowChartId);
    }

    public long rename(String oldNamespace,String newNamespace) throws EngineException,RemoteException {
      preconditions("rename");
      return engine.rename(oldNamespace,newNamespace);
    }


    public long clear() throws EngineException,RemoteException {
      preconditions("clear");
      return engine.clear();
    }

    public void clearAuditTrail() throws EngineException,RemoteException {
      preconditions("clearAuditTrail");
      engine.clearAuditTrail();
    }

    public void clearLogs() throws EngineException,RemoteException {
      preconditions("clearLogs");
      engine.clearLogs();
    }

    public void clearRunHistory() throws EngineException,RemoteException {
      preconditions("clearRunHistory");
      engine.clearRunHistory();
    }

    public void clearRunHistory(String namespace) throws EngineException,RemoteException {
      preconditions("clearRunHistory");
      engine.clearRunHistory(namespace);
    }
 
    public FlowChart get(String id) throws EngineException,RemoteException {
      preconditions("get");
      return engine.get(id);
    }

    public FlowChart get(String flowChartName,String groupname) throws EngineException,RemoteException {
       preconditions("get");
       return engine.get(flowChartName,groupname);
    }

    public String put(FlowChart flowChart) throws EngineException,RemoteException {
      return engine.put(flowChart);
    }

    public long size() throws EngineException,RemoteException{
      preconditions("size");
      return engine.size();
    }

    public long size(String namespace) throws EngineException,RemoteException {
      preconditions("size");
      return engine.size(namespace);
    }

    public long sizeByState(String namespace,SuperState superState,SubState subState) throws EngineException,RemoteException {
      preconditions("sizeByState");
      return engine.sizeByState(namespace,superState,subState);
    }

    public long clearSignals(String namespace) throws EngineException,RemoteException {
      // Logs under the name clearSignal, which is the same label clearSignal(namespace, signal)
      // uses.
      preconditions("clearSignal");
      return engine.clearSignals(namespace);
    }

    public long expedite(String namespace) throws EngineException,RemoteException {
      preconditions("expedite");
      return engine.expedite(namespace);
    }

    public long interrupt(String namespace) throws EngineException,RemoteException {
      preconditions("interrupt");
      return engine.interrupt(namespace);
    }

    public long clearSignal(String namespace,String signal)  throws EngineException,RemoteException {
      preconditions("clearSignal");
      return engine.clearSignal(namespace,signal);
    }

    public long raiseSignal(String namespace,String signal) throws EngineException,RemoteException {
      preconditions("raiseSignal");
      return engine.raiseSignal(namespace,signal);
    }




    // -----------------------------------------------------------------
    // helper methods 
    // -----------------------------------------------------------------
    private final void preconditions(String methodName) throws EngineException {
      // The session's diagnostic context is pushed and the method name logged at info level before
      // the status check, so rejected calls appear in the client log too.
      Loggers log = master.getClientLogger();
      log.push(ClientNdcMessages.j2seSessionNdc());
      log.info(methodName);

      // check that this instance has not been disposed of
      if (this.getTransactionStatus() == TransactionStatus.NO_TRANSACTION ) {
        // Reached when the user transaction reports NO_TRANSACTION. The warning is logged and the
        // context entry removed before the EngineException leaves. A SQLException while reading
        // the status surfaces from getTransactionStatus as an EngineException instead.
        String message = ErrorMessages.makeDisposedError();
        log.warning(message);
        log.remove();
        throw new EngineException(message);
      }
    }

    /**
     * Builds call data with no arguments and a void return, tagged with master's transaction id,
     * engine name and user name, and records a committed or a rolled-back event.
     * doCommitOrRollback calls it only after ut.commit or ut.rollback returned without a
     * SQLException.
     */
    private final void auditCommitOrRollback(String methodName, boolean commit) {
      CallData data = new CallData(methodName,new Object[0],new Class[0],void.class,master.getTransactionId(),master.getEngineName(),master.getUserName());
      AbstractCallEvent event = null;
      if (commit) {
        event = AuditTrailEventFactory.makeJ2seTransactionCommitted(data);
      } else {
        event = AuditTrailEventFactory.makeJ2seTransactionRolledBack(data);
      }
      master.getAuditTrailLogger().audit(event);
    }


    /**
     * Cached Class for flux.TransactionalSession, filled by loadClass on the first commit or
     * rollback and used only for its name when building the audited method name.
     */
    private static Class transactionalSessionClass;
    /**
     * The order is audit call start, close connection, status check, end the transaction, optional
     * success event, then audit call end in the finally block.
     */
    private final void doCommitOrRollback(String methodName, boolean commit) throws EngineException{
      // custom log the call and audit the commit/rollback story
      Loggers aLogger = master.getAuditTrailLogger();
      // Yields for example flux.TransactionalSession.commit or flux.TransactionalSession.rollback,
      // the name used for both the audit call records and the committed or rolled-back event.
      String fullMethodName = new StringBuffer().append((transactionalSessionClass!=null?transactionalSessionClass:(transactionalSessionClass=loadClass("flux.TransactionalSession"))).getName()).append(".").append(methodName).toString();
      // The call start is recorded before any check, so even a rejected call leaves a start entry,
      // which the finally block pairs with auditCallEnd using this same data.
      CallData data = AuditTrailUtils.auditCallStart(aLogger,fullMethodName,new Object[0],new Class[0],void.class,master.getTransactionId(),master.getEngineName(), master.getUserName());

      // close the connection if present
      this.closeConnection();

      // now do the actual commit or rollback        
      try { 
        // The connection was already closed before this check, so a session whose transaction is
        // NO_TRANSACTION still releases con even though the call then fails with EngineException.
        this.preconditions(methodName);  

        Logger log = master.getClientLogger();
        SQLException exception = null;

        try {
          if (commit) {
            log.fine(ClientMessages.j2seSessionCommit());
            ut.commit(true);
          } else {
            log.fine(ClientMessages.j2seSessionRollback());
            ut.rollback();
          }
          this.auditCommitOrRollback(fullMethodName,commit);
        } catch (SQLException e) {
          log.log(Level.WARNING,e);
          // Keeps the first failure, so that failure and not any later rollback error becomes the
          // cause of the EngineException thrown below.
          exception = e;

          // In the event of a commit, 
          // do one last rollback  
          if (commit) { 
            // After a failed commit one rollback is attempted; an error from it is only logged and
            // does not replace the original exception.
            try { 
              log.fine(ClientMessages.j2seSessionRollback());
              ut.rollback();
            } catch (SQLException e1) {
              log.log(Level.WARNING,e1);
            }
          }
        }

        // Thrown outside the inner try so the outer catch can attach it to the audit call data.
        if (exception != null) {
          throw new EngineException(exception);
        }
      } catch (EngineException ex) {
        // Covers both a rejection from preconditions and a wrapped SQLException. The exception is
        // stored in the audit data before being rethrown, and the finally block then records the
        // end of the call.
        data.setException(ex);
        throw ex;
      } finally {

        // custom log the end of the call
        AuditTrailUtils.auditCallEnd(aLogger,data);
      }
    } 


    /**
     * Swallows a SQLException from close and clears con in every case. The next
     * getDatabaseConnection therefore fetches a new connection, and the same object is never
     * closed twice by this method.
     */
    private final void closeConnection() {
      if (con != null) {
        try {
          con.close(); 
        } catch (SQLException e) {  
        } finally {
          con=null;
        }
      }
    }

    /**
     * Wraps a SQLException from the status query in EngineException, so callers such as
     * preconditions deal with a single exception type.
     */
    private final TransactionStatus getTransactionStatus() throws EngineException {
      try {
        return  ut.getStatus();
      } catch (SQLException e) {
        throw new EngineException(e);
      }
    }


    /**
     * Requests a connection from master's pool, passing the system logger and true, and stores it
     * in con, where closeConnection later finds it.
     */
    private final void getConnectionFromPool() throws EngineException {
      try { 
        con=master.getConnectionPool().getConnection(master.getSystemLogger(),true);  
      } catch (SQLException e) {
        throw new EngineException(e);
      }
    }


    // Loads a class by name, turning a missing class into a NoClassDefFoundError.
    static Class loadClass(String className) {
      try {
        // Used by doCommitOrRollback to fill transactionalSessionClass on first use.
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    /**
     * Begins the user transaction immediately, so every session starts inside a transaction. If
     * begin throws SQLException, construction fails and no session is created. master is assigned
     * last, and the transaction manager is taken from the parameter.
     */
    public J2seSessionImpl(Master master,Engine engine,Logger log) throws SQLException {
      this.engine = engine;
      this.ut = master.getTransactionManager().getUserTransaction(log,false);
      this.ut.begin();
      this.master=master;
    }
}
