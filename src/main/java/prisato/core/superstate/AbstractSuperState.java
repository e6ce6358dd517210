/*
 * Decides, at each transaction break of a running flow chart, whether the shared database
 * transaction is committed or rolled back, and which shutdown policy is set on the assignment.
 * doCommit is the central path. It asks the store through small connection-scoped helper objects
 * whether the chart was deleted, interrupted, modified or paused, or whether the ready row can
 * advance, then either rolls back or writes seal, status and resume data and commits. Helpers are
 * built once per instance and reused, and parameterised ones receive their input through a setter
 * just before execute. doFlowWork only queues checkpoint publishing and signal commands, which run
 * later against a connection.
 */
package prisato.core.superstate;

import flux.Action;
import flux.EngineException;
import flux.Flow;
import flux.FlowChart;
import flux.FlowContext;
import flux.ProcessAction;
import flux.SubState;
import flux.SuperState;
import flux.Trigger;
import flux.logging.Level;
import flux.logging.Logger;
import flux.messaging.Message;
import flux.messaging.Publisher;
import flux.messaging.RuntimeMessageDefinition;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.StringUtil;
import prisato.core.Assigned;
import prisato.core.RunHistoryInterface;
import prisato.core.Shutdown;
import prisato.core.TransactionBreakCommand;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.database.UserTransaction;
import prisato.dev.ActionDev;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.messages.JobMessages;
import prisato.runtimedatamap.AbstractRuntimeDataMapSourceImpl;
import prisato.runtimedatamap.FlowContextOrFlowChartVariable;
import prisato.variables.CaseInsensitiveStringMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSuperState {

	protected final Master master;
	/**
	 * Carried into every successor by the copy constructor and handed to the store when a new
	 * ready row is added.
	 */
	protected Number resumeActionPk;
	protected FlowContext resumeFlowContext;
	protected final Assigned assigned;
	protected final Shutdown shutdown;
	protected final Loggers aLogger;
	protected final Loggers log;
    /**
     * The master constructor sets this to the instance itself and the copy constructor to the
     * predecessor. isSuperStateChanged and LastJobInReady read it.
     */
    protected AbstractSuperState lastSuperState;
    /**
     * Taken from the transaction manager by the master constructor and passed unchanged to every
     * successor, so commit or rollback in any of them ends the same transaction.
     */
    protected UserTransaction ut;
    
    // JDBC Helpers

   	private final BooleanResult deleted;
   	private final BooleanResult flowChartInterrupted;
   	private final FlowContextNeeded flowChartModified;
   	private final FlowContextNeeded commit;
   	private final BooleanResult isLastJobInReady;
   	private final BooleanResult updateReadyToFinished;
	/**
	 * Both read nextActionPk, which must be set through setNextActionPk before each execute
	 * because the objects are reused across calls.
	 */
	private final NextActionPkNeeded isPaused;
	private final NextActionPkNeeded updateReadyTable;

	private final Pauser pauser = new Pauser();
	
	/**
	 * Lets a queued signal command mirror its database effect on an in-memory set: a raise adds
	 * the name and a clear removes it, in the order applied.
	 */
	public interface SignalOperation {
		public void updateSignalSet(Set signalSet);
	}
	
	/**
	 * Static and given the master explicitly, unlike ClearSignal, which uses the enclosing
	 * instance's master.
	 */
	public static class RaiseSignal implements TransactionBreakCommand, SignalOperation {
		private String flowChartName; 
		private long flowChartPk;
		private String signal;
		private Master master;
		
		public void execute(Connection con) throws SQLException, EngineException {
			// The primary key is drawn from the store at execute time, so every raised row gets
			// its own key even when commands are built together.
			master.getStore().signal.raiseSignal(con, master.getStore().getNextPk(), flowChartName, flowChartPk, signal);			
	    }
 
		public void updateSignalSet(Set signalSet) {
			signalSet.add(signal);
		}

		public RaiseSignal(Master master, String flowChartName, long flowChartPk, String signal) {
			this.master = master;
			this.flowChartName = flowChartName; 
			this.flowChartPk = flowChartPk;
			this.signal = signal;
		}
	}

	/**
	 * Clears by flow chart pk and signal name only; it needs no key of its own.
	 */
	private class ClearSignal implements TransactionBreakCommand, SignalOperation {
		private long flowChartPk;
		private String signal;

		public void execute(Connection con) throws SQLException, EngineException {
			master.getStore().signal.clearSignal(con, flowChartPk, signal);			
	    }

		public void updateSignalSet(Set signalSet) {
			signalSet.remove(signal);
		}

		public ClearSignal(long flowChartPk, String signal) {
			this.flowChartPk = flowChartPk;
			this.signal = signal;
		}
	}
	
	
	public Number getResumeActionPk() {
		return resumeActionPk;
	}
	
	public void setResumeActionPk(Number resumeActionPk) {
		this.resumeActionPk = resumeActionPk;
	}
	
	public FlowContext getResumeFlowContext() {
		return resumeFlowContext;
	}

	public void setResumeFlowContext(FlowContext resumeFlowContext) {
		this.resumeFlowContext = resumeFlowContext;
	}

	public String toString(){
		return getName();
	}
	
	public Shutdown getShutdown() {
		return shutdown;
	}

	protected ActionDev currentAction;
	public void setCurrentAction(ActionDev currentAction) {
		this.currentAction = currentAction;
	}
	
	public Action getCurrentAction() {
		return currentAction;
	}

	/**
	 * Writes the seal of the context's flow chart for the assigned flow chart through the commit
	 * helper; it does not end the transaction, and the helper's result is not read.
	 */
	private final void updateSeal(FlowContext context) throws SQLException {
		commit.setContext(context);
		commit.execute(master, log);
	}
	
	/**
	 * Puts clones of the chart and context into the store cache first, then commits the shared
	 * transaction, then audits the commit, so the cache is refreshed before the commit.
	 */
	private final void commit(FlowContext context, FlowChartImpl flowChart) throws SQLException {
		
		FlowChart clonedFlowChart = null;
		FlowContextImpl clonedFlowContext = null;
		try {
			clonedFlowChart = (FlowChart) flowChart.clone();
			clonedFlowContext = (FlowContextImpl) ((FlowContextImpl) context).clone();
		} catch (CloneNotSupportedException e) {
			log.log(Level.INFO, e);
		}
		master.getStore().updateCache(clonedFlowChart.getName(), clonedFlowChart, clonedFlowContext, log);
		ut.commit(true);
		
		AuditTrailUtils.auditTransactionCommitted(aLogger, flowChart.getNameWithGroup(), context, master.getTransactionId(), master.getEngineName());
	}
	
	public void rollBack(FlowContext context, String namespace) throws SQLException {
		// Read before rollback so the audit entry carries the id as it stood when this transaction
		// was rolled back.
		String txnId = master.getTransactionId();
		ut.rollback();
		AuditTrailUtils.auditTransactionRolledBacked(aLogger, namespace, context, txnId, master.getEngineName());			
	}
	
	/**
	 * Checks run in a fixed order: deleted, then interrupted, then modified, then the normal path.
	 * Example: a chart that is both deleted and interrupted takes only the delete branch, with the
	 * delete shutdown policy and one rollback.
	 */
	public void doCommit(FlowChartImpl flowChart, ActionDev nextAction, boolean waitForJoin, Action currentAction, FlowContext context, AbstractSuperState nextSuperState, boolean isSplit, RunHistoryInterface runHistory) throws Exception {
		String engineName = master.getEngineName(); 
		boolean isDeleted = false;
		boolean isModified = false;
		boolean isFlowChartInterrupted = false;
		try {
			isDeleted = deleted();
			isFlowChartInterrupted= flowChartInterrupted();
			// The modification check is skipped for a deleted chart, but interruption is always
			// queried.
			if (!isDeleted) {
				isModified = flowChartModified(context);
			}
			if (isDeleted) {
				log.info(JobMessages.jobDeleted());
				String nextActionName = null;
				nextActionName = (nextAction == null ? null : nextAction.getName());
				AuditTrailUtils.auditStoppingExecutionFlow(aLogger, flowChart.getNameWithGroup(), currentAction.getName(), AuditTrailUtils.getDisplayName(currentAction.getClass(), (currentAction instanceof Trigger)), context, master.getTransactionId(), master.getEngineName(), nextActionName, null);
				runHistory.setFinishedPrematurely(currentAction == null ? null : currentAction.getName());
				rollBack(context, flowChart.getNameWithGroup());
				shutdown.setFlowChartDeleteShutdownPolicy(master, assigned);
			} else if (isFlowChartInterrupted) {
				log.info(JobMessages.interrupted());
				rollBack(context, flowChart.getNameWithGroup());
				shutdown.setInterruptPolicy(master, assigned);
			} else if (isModified) {
				log.info(JobMessages.modified());
				rollBack(context, flowChart.getNameWithGroup());
				// After a modification the chart is dropped from the cache as well as rolled back,
				// and the engine-stop policy is set.
				master.getStore().removeFromCache(flowChart.getName(), log);
				shutdown.setEngineStopShutdownPolicy(master, assigned);
			} else {
				//If it is a process action, we need to first update it to agent finished an then the error action will be removed
				if (currentAction instanceof ProcessAction && !StringUtil.isNullOrEmpty((((ProcessAction)currentAction).getAgentPool()))) {
					if (assigned.getState().toString().equals(SubState.AGENT_FINISHED.toString())){
						removeErrorAction();
					}
				} else{
					removeErrorAction();
				}	
				
				// When joining, the next action's name goes into the audit, so nextAction must not
				// be null on this branch.
				if (waitForJoin) {
					shutdown.setJoiningShutdwonPolicy(master, assigned);
					updateStatusMessage(assigned.getReadyPk(), context.getStatus());
					AuditTrailUtils.auditStoppingExecutionFlow(aLogger, flowChart.getNameWithGroup(), currentAction.getName(), AuditTrailUtils.getDisplayName(currentAction.getClass(), (currentAction instanceof Trigger)), context, master.getTransactionId(), master.getEngineName(), nextAction.getName(), SubState.JOINING);
					commit(context, flowChart);
				} else {
					// A null next action means this flow ends here.
					if (nextAction == null) {
						// Queried before handleFinishingJob runs, so the answer reflects the ready
						// table as it was before this job finished.
						boolean isLastFlowInReady = isLastJobInReady();
						log.info(JobMessages.endOfFlow());
						AuditTrailUtils.auditFinishingJobExecutionFlow(aLogger, flowChart.getNameWithGroup(), context, master.getTransactionId(), engineName);
						// Only the last flow left in the ready table publishes the final
						// checkpoint, may mark end of run and calls handleLastJob.
						// handleFinishingJob and commit run either way.
						if (isLastFlowInReady) {
							publish(flowChart.getFinalCheckpointPublisherName(), flowChart.getFinalCheckpointMessageDefinition(), currentAction, context, flowChart, master.getEngineName());
							//Mark the run has end as long as we are running with runhistory enabled and the flowChart doesnt have an action marking an endOdRun
							if (master.getConfiguration().getRunHistoryEnabled() && !doesFlowChartHaveAnEndOfRun(flowChart)){
								// One timestamp is used for both the run history and the audit
								// entry, so they agree.
								long endTime = System.currentTimeMillis();
								runHistory.endOfRunCrossed(endTime);
								if (runHistory.getRunAverageResult() != null && runHistory.getRunAverageResult().isDoAudit()) {
									AuditTrailUtils.auditEndOfRun(aLogger, flowChart.getNameWithGroup(), endTime, currentAction.getName(), AuditTrailUtils.getDisplayName(currentAction.getClass(), (currentAction instanceof Trigger)), (FlowContextImpl) context, master.getTransactionId(), engineName, runHistory.getFlowChartRunPk());
								}
							}
							runHistory.setFinishedPrematurely(currentAction == null ? null : currentAction.getName());
							handleLastJob(flowChart, currentAction, context);
						}
						handleFinishingJob(context, isLastFlowInReady, isSplit);
						commit(context, flowChart);
					} else {
						// Seal, status message and resume pk are written before any pause check,
						// so they are part of the transaction whichever outcome follows.
						updateSeal(context);
						updateStatusMessage(assigned.getReadyPk(), context.getStatus());
						long nextActionPk = nextAction.getId();
						updateResumeActionPk(nextActionPk);
						// The flow chart's own paused flag is checked first. It persists the pause
						// through the pauser, while the isPaused branch only asks the store about
						// the next action.
						if (flowChart.isPaused()) {
							pauseFlowChart(flowChart);
							shutdown.setFlowChartPausedInMemeoty(master, assigned);
							AuditTrailUtils.auditStoppingExecutionFlow(aLogger, flowChart.getNameWithGroup(), currentAction.getName(), AuditTrailUtils.getDisplayName(currentAction.getClass(), (currentAction instanceof Trigger)), context, master.getTransactionId(), master.getEngineName(), nextAction.getName(), SubState.PAUSED);
							commit(context, flowChart);
						} else if (isPaused(nextActionPk)) {
							log.info(JobMessages.paused());
							shutdown.setPausedShutdwonPolicy(master, assigned);
							// The audit names the flow chart action whose id equals the
							// assignment's initial action pk, or an empty name if none matches.
							AuditTrailUtils.auditStoppingExecutionFlow(aLogger, flowChart.getNameWithGroup(), currentAction.getName(), AuditTrailUtils.getDisplayName(currentAction.getClass(), (currentAction instanceof Trigger)), context, master.getTransactionId(), master.getEngineName(), getLastTransactionBreakForFlow(flowChart, assigned.getInitialActionPk()), SubState.PAUSED);
							commit(context, flowChart);
						} else if (updateReadyTable(nextActionPk)) {
							log.fine(JobMessages.updatedReadyTable());
							commit(context, flowChart);
						} else {
							log.info(JobMessages.stolenJob());
							shutdown.setStolenShutdownPolicy(master, assigned);
							rollBack(context, flowChart.getNameWithGroup());
						}
					}
				}
			}
		} catch (SQLException e) {
			log.log(Level.SEVERE, e, flowChart.getName(), null);
			shutdown.setEngineStopShutdownPolicy(master, assigned);
			rollBack(context, flowChart.getNameWithGroup());
			throw e;
		}
	}

	/**
	 * Linear scan that stops at the first action flagged end-of-run; an empty action list gives
	 * false.
	 */
	private final boolean doesFlowChartHaveAnEndOfRun(FlowChart flowChart) {
		Iterator it = flowChart.getActions().iterator();
		
		while (it.hasNext()) {
			Action action = (Action)it.next();
			if (action.isEndOfRun()) {
				return true;
			}
		}
		
		return false;
	}
	
	private final void pauseFlowChart(FlowChart flowChart) throws SQLException {
		pauser.setFlowChart(flowChart);
		pauser.execute(master, log);
	}

	/**
	 * Returns the name of the first action whose id equals actionPk, or an empty string when none
	 * matches.
	 */
	protected String getLastTransactionBreakForFlow(FlowChart flowChart, long actionPk){
		Iterator it = flowChart.getActions().iterator();
		
		while (it.hasNext()) {
			ActionDev action = (ActionDev)it.next();
			if (action.getId() == actionPk){
				return action.getName();
			}
		}
		
		return "";
	}
	
	/**
	 * Called on the normal commit path, subject to the agent-pool rule in doCommit.
	 */
	protected abstract void removeErrorAction() throws Exception;
	
	/**
	 * Called for every flow that ends, with whether it was the last one in the ready table.
	 */
	protected abstract void handleFinishingJob(FlowContext context, boolean isLastFlowinReady, boolean spitBetweenFlows) throws Exception;
	
	/**
	 * Receives the next action's id after seal and status are written and before any pause check.
	 */
	protected abstract void updateResumeActionPk(long nextActionPk);

	/**
	 * Called only when the ending flow was the last one in the ready table.
	 */
	protected abstract void handleLastJob(FlowChart flowChart, Action currentAction, FlowContext context) throws SQLException, EngineException;
	
	private final boolean deleted() throws SQLException {
		return execute(deleted);
	}

	/**
	 * Runs the helper, then returns its result field. A helper that never assigns result, such as
	 * UpdateStatusMessage, yields false.
	 */
	private final boolean execute(BooleanResult databaseAction) throws SQLException {
		databaseAction.execute(master, log);
		return databaseAction.getResult();
	}
	
	private final boolean flowChartInterrupted() throws SQLException {
		return execute(flowChartInterrupted);
	}

	/**
	 * The context is set first because doDatabaseWork reads context.getFlowChart().
	 */
	private final boolean flowChartModified(FlowContext context) throws SQLException {
		flowChartModified.setContext(context);
		return execute(flowChartModified);
	}

	private final boolean isPaused(long nextActionPk) throws SQLException {
		isPaused.setNextActionPk(nextActionPk);
		return execute(isPaused);
	}
	
	private final boolean updateReadyTable(long nextActionPk) throws SQLException {
		updateReadyTable.setNextActionPk(nextActionPk);
		return execute(updateReadyTable);
	}

	private final boolean isLastJobInReady() throws SQLException {
		return execute(isLastJobInReady);
	}
	
	/**
	 * For each flow, it queues one publish command, then one raise per signal to raise, then one
	 * clear per signal to clear. If a flow both raises and clears "x", applying the operations in
	 * order adds and then removes "x", so the set ends without it.
	 */
	public void doFlowWork(FlowChart flowChart, long flowChartPk, FlowContext flowContext, Action previousAction, Set flows, List commandQueue, List signalOperations) throws SQLException, EngineException {
		String engineName = master.getEngineName();
		Iterator it = flows.iterator();
		while (it.hasNext()) {
			Flow flow = (Flow) it.next();
			RuntimeMessageDefinition messageDef = flow.getCheckpointMessageDefinition();
			String publisherName = flow.getCheckpointPublisherName();
			// The arguments are captured now and publish runs when the command executes; a null
			// message definition makes that a no-op.
			commandQueue.add(new PublishAtTransactionBreakCommand(publisherName, messageDef, previousAction, flowContext, flowChart, engineName));
			raiseSignals(flow, flowChartPk, signalOperations);
			clearSignals(flow, flowChartPk, signalOperations);
		}
	}

	private final void raiseSignals(Flow flow, long flowChartPk, List signalSet) {
		Iterator signals = flow.getSignalsToRaise().iterator();
		while (signals.hasNext()) {
			String signal = (String) signals.next();
			signalSet.add(new RaiseSignal(master, assigned.getFlowChartName(), flowChartPk, signal));
		}
	}

	private final void clearSignals(Flow flow, long flowChartPk, List signalSet) {
		Iterator signals = flow.getSignalsToClear().iterator();
		while (signals.hasNext()) {
			String signal = (String) signals.next();
			clearSignal(signalSet, flowChartPk, signal);
		}
	}
	
	/**
	 * Public, so other code can queue a clear into the same operation list used by doFlowWork.
	 */
	public void clearSignal(List signalSet, long flowChartPk, String signal) {
		signalSet.add(new ClearSignal(flowChartPk, signal));
	}
	
	/**
	 * Does nothing when messageDef is null. Otherwise it maps properties and body, publishes on a
	 * pooled connection closed in finally, and audits only after the connection is closed, using
	 * the returned message and publisher.
	 */
	protected void publish(String publisherName, RuntimeMessageDefinition messageDef, Action previousAction, FlowContext flowContext, FlowChart flowChart, String engineName) throws EngineException, SQLException {
		if (messageDef != null) {
			Map props = new CaseInsensitiveStringMap();
			doDataMappingForPublish(props, messageDef.getMessageProperties(), messageDef.getRuntimeMessageProperties(), previousAction, flowContext, flowChart);
			
			Map body = new CaseInsensitiveStringMap();
			doDataMappingForPublish(body, messageDef.getMessageBody(), messageDef.getRuntimeMessageBody(), previousAction, flowContext, flowChart);
			
			Message message;
			Connection con = master.getConnectionPool().getConnection(log, true);
			
			Publisher publisher;
			try {
				message = master.getStore().getMessagingStore().publish(con, flowChart.getName(), publisherName, body, props);
				publisher = master.getStore().getMessagingStore().get(con, publisherName);
			} finally {
				con.close();
			}			
			
			AuditTrailUtils.auditPublishingMessageJob(aLogger, ((FlowChartImpl)flowChart).getNameWithGroup(), previousAction.getName(), AuditTrailUtils.getDisplayName(previousAction.getClass(), (previousAction instanceof Trigger)), flowContext, master.getTransactionId(), engineName, publisher, message);
		}
	}
	
	/**
	 * Constant entries are copied first and runtime entries second, so a runtime entry with the
	 * same key replaces the constant value.
	 */
	private final void doDataMappingForPublish(Map messageMap, Map constant, Map runtime, Action previousAction, FlowContext  flowContext, FlowChart flowChart) throws EngineException {
   		RuntimeConfigurationNode runtimeConfiguration = master.getConfiguration().getRuntimeConfiguration();
   		
		messageMap.putAll(constant);
		
		Iterator iter = runtime.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			
			AbstractRuntimeDataMapSourceImpl source = (AbstractRuntimeDataMapSourceImpl) entry.getValue();
			Object data = source.getData(previousAction, flowContext, flowChart, runtimeConfiguration, log);
			// A variable wrapper is replaced by the variable it holds, so the message carries the
			// variable rather than the wrapper.
			if (data instanceof FlowContextOrFlowChartVariable) {
				data = ((FlowContextOrFlowChartVariable) data).getVariable();
			}
			
			messageMap.put(entry.getKey(), data);
		}
	}
	
	/**
	 * Compares names with lastSuperState. An instance made by the master constructor points at
	 * itself, so it reports false.
	 */
	public boolean isSuperStateChanged() {
		return !(equals(lastSuperState));
	}
	
	/**
	 * Equality is by super state name, ignoring case; the argument is cast to AbstractSuperState.
	 */
	public boolean equals(Object obj) {
		return getName().equalsIgnoreCase(((AbstractSuperState)obj).getName());
	}
	
	protected boolean updateReadyToFinished() throws SQLException {
		return execute(updateReadyToFinished);
	}
	
	public abstract AbstractSuperState handleException(FlowChart flowChart, FlowContextImpl flowContext, Assigned assigned, Throwable t) throws Exception;

	public abstract AbstractSuperState nextSuperState();

	public String getName() {
		return name.toString();
	}

	public abstract long addActionToReadyTable(ActionDev nextAct, FlowChart flowChart, FlowContext flowContext, String state) throws SQLException, EngineException;
	
	/**
	 * True when the flow chart has a priority; the value is passed to the store when a ready row
	 * is added.
	 */
	public boolean getSource (FlowChart flowChart){
		if (flowChart.getPriority() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Uses a fresh helper per call because it carries its own ready pk and message; the boolean
	 * result is discarded.
	 */
	private final void updateStatusMessage(long readyPk, String message) throws SQLException {
		execute(new UpdateStatusMessage(readyPk, message));
	}
	
 	/**
 	 * The flow-chart logger, audit logger and active transaction are fetched from the master, and
 	 * the new instance is its own lastSuperState.
 	 */
 	public AbstractSuperState(SuperState name, Master master, Assigned assign, Shutdown shutdown, Number resumeActionPk, FlowContext resumeFlowContext) {
 		this(name, master, assign, shutdown, resumeActionPk, resumeFlowContext, master.getFlowChartLogger(), master.getAuditTrailLogger(), master.getTransactionManager().getActiveTransaction());
		lastSuperState = this;
	}
	
	/**
	 * Shares master, assignment, shutdown, resume values, loggers and transaction with the
	 * predecessor, and records the predecessor as lastSuperState.
	 */
	public AbstractSuperState(SuperState name, AbstractSuperState superState) {
		this(name, superState.master, superState.assigned, superState.shutdown, superState.resumeActionPk, superState.resumeFlowContext, superState.log, superState.aLogger, superState.ut);
		lastSuperState = superState;
	}
	
	/**
	 * Every helper is built here. The anonymous ones read assigned through the enclosing instance,
	 * so they depend on the fields assigned above.
	 */
	private AbstractSuperState(SuperState name, Master master, Assigned assign, Shutdown shutdown, Number resumeActionPk, FlowContext resumeFlowContext, Logger log, Loggers aLogger, UserTransaction ut) {
		this.name = name;
		this.master = master;
		this.assigned = assign;
		this.shutdown = shutdown;
		this.resumeActionPk = resumeActionPk;
		this.resumeFlowContext = resumeFlowContext;
		this.aLogger = aLogger;
		// The log is cast to Loggers, so the logger passed in must be a Loggers.
		this.log = (Loggers) log;
		this.ut = ut;
		
		deleted = new Deleted();
		flowChartInterrupted = new FlowChartInterrupted();
		updateReadyTable = new NextActionPkNeeded() {
			public final void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
				result = master.getStore().updateReadyTable(con, nextActionPk, assigned, log);
			}
		};
		flowChartModified = new FlowContextNeeded() {
			public final void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
				result = master.getStore().isFlowChartModified(con, assigned.getFlowChartPk(), context.getFlowChart(), log);
			}
		};
		commit = new FlowContextNeeded() {
			public final void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
				master.getStore().updateSealForRuntimeCommit(con, assigned.getFlowChartPk(), assigned.getFlowChartName(), ((FlowChartImpl) context.getFlowChart()).getSeal());
			}
		};
		isPaused = new NextActionPkNeeded() {
			public final void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
				result = master.getStore().isPaused(con, nextActionPk, assigned, log);
			}
		};
		updateReadyToFinished = new UpdateReadyToFinished();
		isLastJobInReady = new LastJobInReady();
	}
	
	/**
	 * getName and the ready-table calls use this value's string form.
	 */
	private final SuperState name;

	/**
	 * Pauses by flow chart name; setFlowChart must be called before execute.
	 */
	private class Pauser extends UseAndCloseConnectionExternal {
		private FlowChart flowChart;
		
		public void setFlowChart(FlowChart flowChart) {
			this.flowChart = flowChart;			
		}
				
		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			master.getStore().pause(con, flowChart.getName(), log);
		}
	}
	
	/**
	 * Adds the ready row on its own pooled connection, closed in finally, tagged with this super
	 * state's name and the getSource flag.
	 */
	protected class AddActionToReadyTable {
		protected long execute(ActionDev nextAct, FlowChart flowChart, FlowContext flowContext, String state, Number resumeActionPk, FlowContext resumeFlowContext) throws SQLException, EngineException {
			Connection con = master.getConnectionPool().getConnection(log, true);
			try {
				return master.getStore().addActionToReadyTable(con, flowChart, flowContext.getId(), flowContext, nextAct.getId(), AbstractSuperState.this.getName(), state, resumeActionPk, resumeFlowContext, getSource(flowChart), log);
			} finally {
				con.close();
			}		
		}
	}
	
	/**
	 * The connection given to execute is not used; publish opens its own.
	 */
	private class PublishAtTransactionBreakCommand implements TransactionBreakCommand {
		private final String publisherName;
		private final RuntimeMessageDefinition messageDef;
		private final FlowChart flowChart;
		private final Action previousAction;
		private final FlowContext flowContext;
		private final String engineName;
		
		public void execute(Connection con) throws SQLException, EngineException {
			publish(publisherName, messageDef, previousAction, flowContext, flowChart, engineName);
		}

		public PublishAtTransactionBreakCommand(String publisherName, RuntimeMessageDefinition messageDef, Action previousAction, FlowContext flowContext, FlowChart flowChart, String engineName) {
			this.publisherName = publisherName;
			this.messageDef = messageDef;
			this.flowChart = flowChart;
			this.previousAction = previousAction;
			this.flowContext = flowContext;
			this.engineName = engineName;
		}
	}
 	
 	// #### JDBC Clients
 	
 	private abstract class BooleanResult extends UseAndCloseConnectionInternal {
 		
 		/**
 		 * Starts false and keeps the last stored value between reuses.
 		 */
 		protected boolean result;

		public boolean getResult() {
			return result;
		}
	}
 	
	private class Deleted extends BooleanResult {
		public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
			// Checks deletion by the assigned flow chart pk.
			result = master.getStore().isFlowChartDeleted(con, assigned.getFlowChartPk(), log);
		}
	}
	
	private class FlowChartInterrupted extends BooleanResult {
 		public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
 			// The interruption check also uses the ready pk and seal from the assignment.
 			result = master.getStore().isFlowChartInterrupted(con, assigned.getFlowChartPk(), assigned.getReadyPk(), assigned.getSeal(), log);
 		}
	}

	/**
	 * The context is per call and must be set before execute.
	 */
	private abstract class FlowContextNeeded extends BooleanResult {
		
		protected FlowContext context;
		
		public void setContext(FlowContext context) {
			this.context = context;
		}
	}

	private abstract class NextActionPkNeeded extends BooleanResult {
		
		protected long nextActionPk;
		
		public void setNextActionPk(long nextActionPk) {
			this.nextActionPk = nextActionPk;
		}
	}

	/**
	 * Exposed to subclasses through updateReadyToFinished. It passes this super state's name to
	 * the store.
	 */
	private class UpdateReadyToFinished extends BooleanResult {
		public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
			result = master.getStore().updateReadyTableToFinished(con, assigned, AbstractSuperState.this.getName(), log);
		}
	}

	private class LastJobInReady extends BooleanResult {
		public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException {
			// The query uses lastSuperState's name, which for a successor is the predecessor's
			// name, not this instance's.
			result = master.getStore().isLastJobInReady(con, assigned.getFlowChartName(), lastSuperState.getName(), log);
			}
	}
	
	/**
	 * Never assigns result, so execute on it always returns false.
	 */
	private class UpdateStatusMessage extends BooleanResult {
		private long readyPk;
		private String message;
		
		public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
			master.getStore().getTableValidator().READY_TABLE.updateStatusMessage(con, readyPk, message, master.getStore());
		}
		
		public UpdateStatusMessage(long readyPk, String message) {
			this.readyPk = readyPk;
			this.message = message;
		}
	}
}
