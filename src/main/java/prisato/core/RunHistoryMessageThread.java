/*
 * Records flowchart run history and run averages in the database through a message thread that
 * starts as soon as it is constructed. Each public event method wraps one table call in a small
 * TransactionalHandler subclass and passes it to the inherited handleRequest, together with the
 * class its result is expected to have. Results land in shared fields: the action-history key from
 * action and trigger events, and the run key and average result from start and end of run, which
 * the getters read back. Failures are logged as warnings and never rethrown, so a caller sees old
 * or null values instead of exceptions. cleanUp interrupts the thread and waits for it to end.
 */
package prisato.core;

import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.rmi.MessageThread;
import prisato.store.sql.RunAverageTable;

import java.rmi.RemoteException;
import java.sql.Connection;

public class RunHistoryMessageThread extends MessageThread implements RunHistoryInterface
{
    //instance data
    private static final String NAME = "Run History"; 
    /**
     * Passed to every handler, which builds its TransactionHandler from it and reaches the store
     * and its tables through it.
     */
    protected Master master;
    /**
     * The flowchart every handler is built for; it is used both in the table calls and in logged
     * update errors.
     */
    protected String flowChartName;
    /**
     * Set from the run history table on start and end of run; it stays null until one of those
     * returns, and it keeps its old value when a request throws.
     */
    protected Long flowChartRunPk;
    /**
     * Every action or trigger event overwrites this, including exit, so it holds the value from
     * the most recent of them.
     */
    protected Long actionHistoryPk;
    /**
     * Overwritten by both start and end of run, so after endOfRunCrossed it holds the end result,
     * not the start one.
     */
    protected RunAverageTable.Result runAverageResult;
    protected Logger log;
    
    //implementation of RunHistoryInterface
    public void cleanUp()
    {
        // Interrupting first lets the thread leave a blocking wait; an interrupt of the calling
        // thread during the join is swallowed, and cleanUp then returns early.
        interrupt();
        // wait up to three seconds for run history thread to finish
        try { join(3000); }
        catch (InterruptedException e) {}
    }
    
    public void enterTriggerCrossed(String triggerName, long millis)
    {
        // On the first call longClass is null, so classFor looks the class up and stores it in the
        // static field; later calls reuse the stored Class. Every request below uses the same
        // pattern.
        try
        { actionHistoryPk = (Long)
                handleRequest(new EnterTriggerCrossed(master, log, flowChartName, triggerName,
                        millis), longClass != null ? longClass
                                : (longClass = classFor("java.lang.Long"))); }
        catch (EngineException e) { log.log(Level.WARNING, e); }
        catch (RemoteException e) { log.log(Level.WARNING, e); }
    }
    
    public void enterAndStartActionCrossed(String actionName, long millis)
    {
        try
        { 
            // Enter and start share one handler and therefore one connection; the stored key is
            // the one that start returns.
            actionHistoryPk = (Long) handleRequest(new EnterAndStartActionCrossed(master, log, flowChartName, actionName, millis),
                            longClass != null ? longClass
                            : (longClass = classFor("java.lang.Long")));
        }
        catch (EngineException e) { log.log(Level.WARNING, e); }
        catch (RemoteException e) { log.log(Level.WARNING, e); }
    }
    
    public void startTriggerCrossed(String actionName, long millis)
    {
        try
        { 
            actionHistoryPk = (Long) handleRequest(new StartTriggerCrossed(master, log, flowChartName, actionName, millis),
                            longClass != null ? longClass
                            : (longClass = classFor("java.lang.Long")));
        }

        catch (EngineException e) { log.log(Level.WARNING, e); }
        catch (RemoteException e) { log.log(Level.WARNING, e); }
    }
    
    public void exitActionOrTriggerCrossed (String actionOrTriggerName, long millis, boolean success)
    {
        // Exit also writes actionHistoryPk, so after an exit the getter returns what exit
        // produced, not what the earlier enter or start produced.
        try
        { actionHistoryPk = (Long) handleRequest(new ExitActionOrTriggerCrossed(master, log,
                        flowChartName, actionOrTriggerName, millis, success),
                        longClass != null ? longClass
                        : (longClass = classFor("java.lang.Long"))); }
        catch (EngineException e) { log.log(Level.WARNING, e); }
        catch (RemoteException e) { log.log(Level.WARNING, e); }
    }
    
    public void startOfRunCrossed(long millis)
    {
        // The average request is sent before the history request, and both are in one try: if the
        // first throws, the second is skipped and flowChartRunPk keeps its previous value.
        try
          { runAverageResult = (RunAverageTable.Result)
                  handleRequest(new StartOfRunAverageCrossed(master, log, flowChartName, millis),
                            runAverageResultClass != null ? runAverageResultClass
                            : (runAverageResultClass = classFor("prisato.store.sql.RunAverageTable$Result")));
          flowChartRunPk = (Long) handleRequest(new StartOfRunHistoryCrossed(master, log, flowChartName, millis),
                            longClass != null ? longClass
                            : (longClass = classFor("java.lang.Long"))); }
        catch (EngineException e) { log.log(Level.WARNING, e); }
        catch (RemoteException e) { log.log(Level.WARNING, e); }
    }

    public void endOfRunCrossed(long millis)
    {
        // Same order and skip rule as at start of run; the end result replaces runAverageResult,
        // and the history exit value replaces flowChartRunPk.
        try
          { runAverageResult = (RunAverageTable.Result)
                  handleRequest(new EndOfRunAverageCrossed(master, log, flowChartName, millis),
                          runAverageResultClass != null ? runAverageResultClass
                                  : (runAverageResultClass = classFor("prisato.store.sql.RunAverageTable$Result")));
          flowChartRunPk = (Long) handleRequest(new EndOfRunHistoryCrossed(master, log, flowChartName, millis),
                  longClass != null ? longClass
                          : (longClass = classFor("java.lang.Long"))); }
        catch (EngineException e) { log.log(Level.WARNING, e); }
        catch (RemoteException e) { log.log(Level.WARNING, e); }
    }

    public void setFinishedPrematurely(String actionName)
    {
        // The result class is null because FinishedPrematurely always returns null, and nothing is
        // stored from the reply.
        try { handleRequest(new FinishedPrematurely(master, log, flowChartName, actionName), null); }
        catch (EngineException e) { log.log(Level.WARNING, e); }
        catch (RemoteException e) { log.log(Level.WARNING, e); }
    }
    
    public Long getFlowChartRunPk() { return flowChartRunPk; }
    public Long getActionHistoryPk() { return actionHistoryPk; } 
    
    public RunAverageTable.Result getRunAverageResult() { return runAverageResult; }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, which passes
     * through the EngineException and RemoteException catches in the event methods.
     */
    static Class classFor(String className)
    {
        try { return Class.forName(className); }
        catch (ClassNotFoundException e)
        { throw new NoClassDefFoundError(e.getMessage()); }
    }
    
    /**
     * Caches for the result classes passed to handleRequest, filled on first use and shared by all
     * instances.
     */
    private static Class longClass; 
    private static Class runAverageResultClass;
    
    //constructor
    public RunHistoryMessageThread(Master master, String flowChartName, Logger log)
    {
        super(NAME);
        this.master = master;
        this.flowChartName = flowChartName;
        this.log = log;
        // start() runs after all fields are assigned, so the running thread sees master,
        // flowChartName and log already set.
        start();
    }
    
    /**
    * utility handler for calls to the run history or run average table
    * that automatically cleans up its database connection.
    */
    private static abstract class TransactionalHandler extends UseAndCloseConnectionInternal implements Handler
    {
        //instance data
        private final TransactionHandler handler;
        /**
         * Holds what doWork returned. Each handler object serves a single request, so this stays
         * null when doWork threw.
         */
        protected Object result;
        protected final String flowChartName;
        protected final String actionOrTriggerName;
        protected final long millis;
        //handler methods
        public final Object doit() throws EngineException
        {
            // The TransactionHandler is given this object, and doDatabaseWork stores into result;
            // that value is then returned to handleRequest.
            handler.executeAndThrowEngineException(this);
            return result;
        }
       
        //use and close connection internal
        public final void doDatabaseWork(Master master, Connection con, Logger log)
        {
            // Exceptions from doWork are logged, not rethrown, so doit still returns normally with
            // result left null.
            try
            { result = doWork(master, con, log); }
            catch (Exception e)
            {
                // A null actionOrTriggerName marks a flowchart-level handler built with the
                // four-argument constructor, and it selects the error message that has no action
                // or trigger name.
                if (actionOrTriggerName == null)
                    log.log(Level.WARNING, ErrorMessages.makeRunHistoryUpdateError(flowChartName), e);
                else
                    log.log(Level.WARNING,
                            ErrorMessages.makeRunHistoryUpdateError(flowChartName, actionOrTriggerName), e);
            }
        }
        
        public abstract Object doWork(Master master, Connection con, Logger log) throws Exception;
        
        //constructors
        public TransactionalHandler(Master master, Logger log, String flowChartName, 
                long millis) 
        {
           // Passes a null action or trigger name; the run start and end handlers use this
           // constructor.
           this(master, log, flowChartName, null, millis);
        }
       
        public TransactionalHandler(Master master, Logger log, String flowChartName, 
                String actionOrTriggerName, long millis)
        {            
            // Each handler creates its own TransactionHandler from the master and log it was
            // given.
            handler = new TransactionHandler(master, log);
            //args
            this.flowChartName = flowChartName;
            this.actionOrTriggerName = actionOrTriggerName;
            this.millis = millis;
        }
    }
            
    /**
     * A handler that calls enter on the run history table for a specific
     * waiting action.
     */
    private static class EnterTriggerCrossed extends TransactionalHandler
    {
        /**
         * Boxes the enter value as a Long, matching the Long class the event method asks
         * handleRequest for.
         */
        public Object doWork(Master master, Connection con, Logger log) throws Exception
        { return new Long(master.getStore().getTableValidator().RUN_HISTORY_TABLE.
                enterCrossed(master.getStore(), con, flowChartName, actionOrTriggerName, millis, log));  }
        public EnterTriggerCrossed(Master master, Logger log, String flowChartName,
                String triggerName, long millis) {
            super(master, log, flowChartName, triggerName, millis); }
    }
           
    /**
     * A handler that calls enter and then start on the run history table for a specific
     * action.
     */
    private static class EnterAndStartActionCrossed extends TransactionalHandler
    {
        public Object doWork(Master master, Connection con, Logger log) throws Exception
        {
            // The enter value is discarded; only the value from start becomes the result.
            master.getStore().getTableValidator().RUN_HISTORY_TABLE.
                enterCrossed(master.getStore(), con, flowChartName, actionOrTriggerName, millis, log);
            return result = new Long(master.getStore().getTableValidator().RUN_HISTORY_TABLE.
                startCrossed(master.getStore(), con, flowChartName, actionOrTriggerName, millis, log));
        }
        public EnterAndStartActionCrossed(Master master, Logger log, String flowChartName,
                    String actionName, long millis)
        { super(master, log, flowChartName, actionName,  millis); }
    }

    /**
     * A handler that calls start on the run history table for a specific
     * action.
     */
    private static class StartTriggerCrossed extends TransactionalHandler
    {
        public Object doWork(Master master, Connection con, Logger log) throws Exception
        { return new Long(master.getStore().getTableValidator().RUN_HISTORY_TABLE.
                startCrossed(master.getStore(), con, flowChartName, actionOrTriggerName, millis, log)); }
        public StartTriggerCrossed(Master master, Logger log, String flowChartName,
                    String triggerName, long millis)
        {
            super(master, log, flowChartName, triggerName, millis); }
    }

    /**
     * A handler that calls exit on the run history table. 
     */
    private static class ExitActionOrTriggerCrossed extends TransactionalHandler
    {
        private boolean success;
        /**
         * Boxes the exit value as a Long; success is passed through exactly as the caller gave it.
         */
        public Object doWork(Master master, Connection con, Logger log) throws Exception
        { return new Long(master.getStore().getTableValidator().RUN_HISTORY_TABLE.
                exitCrossed(con, flowChartName, actionOrTriggerName, millis, success, log)); }
        public ExitActionOrTriggerCrossed(Master master, Logger log, String flowChartName,
                String actionOrTriggerName, long millis, boolean success) {
            super(master, log, flowChartName, actionOrTriggerName, millis);
            this.success = success;
        }
    }

    /**
     * A handler that calls start on the run average table for a flowchart. 
     */
    private static class StartOfRunAverageCrossed  extends TransactionalHandler {
        /**
         * Returns the RunAverageTable.Result as it is, with no boxing, matching the Result class
         * the event method expects.
         */
        public Object doWork(Master master, Connection con, Logger log) throws Exception
        { return master.getStore().getTableValidator().RUN_AVERAGE_TABLE.
                startCrossed(con, flowChartName, millis, log); }
        public StartOfRunAverageCrossed(Master master, Logger log, String flowChartName,
                long millis) {
            super(master, log, flowChartName, millis); }
    }

    /**
     * A handler that calls end on the run average table for a flowchart. 
     */
    private static class EndOfRunAverageCrossed extends TransactionalHandler {
        public Object doWork(Master master, Connection con, Logger log) throws Exception
        { return master.getStore().getTableValidator().RUN_AVERAGE_TABLE.
                endCrossed(con, flowChartName, millis, log); }
        public EndOfRunAverageCrossed(Master master, Logger log, String flowChartName,
            long millis) {
            super(master, log, flowChartName, millis); }
    }

    /**
     * A handler that calls start on the run history table for a flowchart. 
     */
    private static class StartOfRunHistoryCrossed extends TransactionalHandler {
        /**
         * The deadline reset and the run-history start use the same connection, with the reset
         * first, and the reset happens only when deadlines are enabled in the configuration.
         */
        public Object doWork(Master master, Connection con, Logger log) throws Exception
        {
            // reset deadline dates when the run history starts
            if (master.getConfiguration().getFlowChartDeadlinesEnabled())
                master.getStore().resetDeadlineDateAndWindow(con, flowChartName);
            return new Long(master.getStore().getTableValidator().RUN_HISTORY_TABLE.
                startCrossed(master.getStore(), con, flowChartName, millis, log)); }
        public StartOfRunHistoryCrossed(Master master, Logger log, String flowChartName,
                long millis) {
            super(master, log, flowChartName, millis); }
    }
    
    /**
     * A handler that calls end on the run history table for a flowchart. 
     */
    private static class EndOfRunHistoryCrossed extends TransactionalHandler { 
        
        public Object doWork(Master master, Connection con, Logger log) throws Exception
        {
            // Uses the flowchart-level exitCrossed, which takes no action name and no success
            // flag; its boxed value becomes flowChartRunPk in endOfRunCrossed.
            return new Long(master.getStore().getTableValidator().RUN_HISTORY_TABLE.
                exitCrossed(con, flowChartName, millis, log)); 
        }
        
        public EndOfRunHistoryCrossed(Master master, Logger log, String flowChartName,
                long millis) {
            super(master, log, flowChartName, millis); }
    }

    
    /**
     * A handler that calls setFinishedPrematurely on the run history table,
     * based on the action name
     */
    private static class FinishedPrematurely extends TransactionalHandler {
        /**
         * Stamps the current clock time rather than millis, which the constructor of this handler
         * sets to 0.
         */
        public Object doWork(Master master, Connection con, Logger log) throws Exception
        { master.getStore().getTableValidator().RUN_HISTORY_TABLE.setFinishedPrematurely
                (con, flowChartName, actionOrTriggerName,  System.currentTimeMillis());
            return null;
        }
    
        public FinishedPrematurely(Master master, Logger log, String flowChartName,
                    String actionOrTriggerName) {
            // Zero fills the millis argument, which doWork here does not read.
            super(master, log, flowChartName, actionOrTriggerName, 0); }
    }
}
