/*
 * Records, inside a transactional engine command, what an agent reported for one ready-table
 * entry. It resolves the entry and its flow chart, returns quietly if either is gone, and then
 * seals the chart against other processing. An ERROR completion is routed either to the action's
 * error flow or to an error handler; the error is stored, and the post-script and audit steps run.
 * Any other completion may raise a timeout signal, caches the agent's result under AGENT_RESULT
 * and marks the entry AGENT_FINISHED. The constructor passes the (long, AgentResult) call
 * signature to the base command.
 */
package prisato.agent.commands;

import flux.EngineException;
import flux.ErrorResult;
import flux.Flow;
import flux.FlowChart;
import flux.FlowChartElement;
import flux.FlowContext;
import flux.SubState;
import flux.SuperState;
import flux.agent.AgentProcessCompletionState;
import flux.agent.AgentResult;
import flux.logging.Logger;

import prisato.ActionImpl;
import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.VariableCache;
import prisato.agent.AgentResultImpl;
import prisato.core.FlowChartExecutor;
import prisato.core.superstate.ErrorHandlerFinder;
import prisato.core.superstate.ErrorResultFactory;
import prisato.dev.ActionDev;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.persist.VariableInserter;
import prisato.variables.Agent_Result;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Stores the results of the Action, reported from the Agent:
 * printout/stdout/stderr and the runtime error (if any)
 * 
 */
public class AgentResultPersistor extends TransactionalCommand {
	public static final String METHOD_NAME = "flux.agent.AgentAdministrator.reportAgentResult";

	//internal name of the Agent results, which are stored in the variable cache
	public static final String AGENT_RESULT = "AGENT_RESULT";

	/**
	 * Must be an AgentResultImpl whenever its state is ERROR, because that branch casts it to read
	 * the action name.
	 */
	private AgentResult result;

	/**
	 * Key of the ready-table entry the agent worked on. Each store lookup and update in execute
	 * uses it.
	 */
	long readyPk;

	/**
	 * Filled on the first construction and reused by later ones while it stays set.
	 */
	private static Class agentResultClass;

	protected void execute(Connection con, Logger log) throws SQLException, EngineException {
		FlowChartElement flowChartElement = master.getStore().getFlowChartElementByPk(con, readyPk, false);
		if (flowChartElement == null) {
			//the ready table entry may already be cleaned up
			return;
		}
		// Null means the chart is no longer registered. Nothing is persisted in that case.
		Long flowChartPk = master.getStore().getFlowChartPk(con, flowChartElement.getFlowChartName());
		if (flowChartPk == null) {
			return;
		}

		//we use dummy seal to block anyone else from the chain of actions triggered now
		master.getStore().updateFlowChartSealToBlockOthersByPk(con, flowChartPk);

		// The error path ends with its own return, so errors never cache AGENT_RESULT or set the
		// entry to AGENT_FINISHED.
		if (result.getProcessCompletionState().equals(AgentProcessCompletionState.ERROR)) {
			// Reloads the chart by the name stored on the ready entry so that the failed action's
			// flows can be inspected.
			String fcName = master.getStore().getTableValidator().READY_TABLE.getFlowChartNameByPk(con, readyPk);
			FlowChartImpl fc = (FlowChartImpl) master.getStore().getOneFlowChart(con, fcName, false, false, log);
			Long errorFlowActionPk = null;
			ActionDev ourAction = (ActionDev) fc.getAction(((AgentResultImpl) result).getActionName());
			// Takes the target of the first flow whose condition is an error condition. Any later
			// error flows are ignored.
			for (Iterator iterator = ourAction.getFlows().iterator(); iterator.hasNext();) {
				Flow flow = (Flow) iterator.next();
				if (flow.getCondition().isError()) {
					errorFlowActionPk = new Long(((ActionDev) flow.getTargetAction()).getId());
					break;
				}
			}

			ErrorResult error = ErrorResultFactory.makeErrorResult(result.getError(), ((AgentResultImpl) result).getActionName());

			// The error is kept in two places: as this element's ERROR_RESULT variable and as a
			// separate stored row whose key, errorPk, is later written to the ready entry.
			VariableInserter inserter = new VariableInserter(master.getStore());
			DatabaseScript script = new DatabaseScript();
			inserter.insert(con, script, flowChartElement.getId(), "ERROR_RESULT", error, new LinkedList());
			// Runs the statements the inserter gathered into the script, on the same connection as
			// the rest of the transaction.
			script.execute(con);

			long errorPk = master.getStore().storeErrorResult(con, error);

			//Create a new flow context			
			FlowContextImpl flowContext = master.getStore().makeFlowContextImpl(flowChartElement.getId(), master, con, fc, log);
			// Stays the original context unless a new error handler is attached below.
			FlowContextImpl flowContextToUse = flowContext;

			// An error flow takes precedence over any error handler: the ready entry is pointed at
			// the flow's target action.
			if (errorFlowActionPk != null) {
				//there is error Flow
				master.getStore().getTableValidator().READY_TABLE.updateNextAction(con, errorFlowActionPk, readyPk, master.getStore());
			} else {
				//no Error Flow, try to find the error handler
				FlowChart errorHandler = ErrorHandlerFinder.findErrorHandler(master, fc.getName(), flowContext, readyPk, (Loggers)log);
				// A non-null key means a start action for this handler already exists for the
				// element and is reused. Otherwise a resuming context is created and the handler
				// is added.
				Long existingErrorActionPk = ErrorHandlerFinder.getStartActionPk(master, con, fc, errorHandler, flowChartElement.getId(), log);
				long errorActionPk;
				if (existingErrorActionPk == null) {
					//Create a new flow context, which resumes the previous one
					FlowContext resumeFlowContext = master.getStore().makeNewFlowContextFrom(con, fc, flowContext.getId(), flowContext, log);
					flowContextToUse = (FlowContextImpl) resumeFlowContext;
					errorActionPk = master.getStore().addErrorHandler(con, fc, errorHandler, flowContext, log);
				} else {
					errorActionPk = existingErrorActionPk;
				}
				// Writes the handler's start action, the stored error key, the ERROR super state
				// and the original context id onto the ready entry.
				master.getStore().updateReadyTableWithAgentError(con, errorActionPk, errorPk, flowContextToUse, readyPk, SuperState.ERROR.toString(), new Long(flowContext.getId()), log);
			}

			// Runs for both error routes, using the resuming context when one was created.
			FlowChartExecutor.runPostScript(master, fc, ourAction, flowContextToUse);

			//store audit trail
			AuditTrailUtils.auditExitingJobActionWithError(master.getAuditTrailLogger(), fc.getNameWithGroup(), ourAction.getName(), AuditTrailUtils.getDisplayName(ourAction.getClass(), false), flowContextToUse, master.getTransactionId(), master.getEngineName(), result.getError(), null);
			return;
		}

		// Both timeout states raise a timeout signal named after the element. Execution then falls
		// through to the normal result caching below.
		if (result.getProcessCompletionState().equals(AgentProcessCompletionState.TIMEOUT) || result.getProcessCompletionState().equals(AgentProcessCompletionState.DESTROYED_DUE_TO_TIMEOUT)) {
			master.getStore().signal.raiseSignal(con, master.getNextPk(), flowChartElement.getFlowChartName(), flowChartPk, ActionImpl.makeTimeoutSignal(flowChartElement.getName()));
		}

		Agent_Result agentResult = null;
		// Without an exit code, agentResult stays null, and that null is still put under
		// AGENT_RESULT.
		if (result.getResult() != null) {
			agentResult = new Agent_Result();
			agentResult.result = result.getResult();
			agentResult.stderr = result.getResultStderr();
			agentResult.stdout = result.getResultStdout();
		}

		//cache AGENT_RESULT
		VariableCache variableCache = new VariableCache();
		// A throwaway context over a fresh cache carries only the AGENT_RESULT entry into
		// updateCacheForCommit.
		FlowContextImpl dummyFlowContext = new FlowContextImpl(master, variableCache, null, flowChartElement.getId());
		dummyFlowContext.put(AGENT_RESULT, agentResult);
		master.getStore().getStoreAdapter().updateCacheForCommit(flowChartElement.getFlowChartName(), null, dummyFlowContext, log);

		//set READY_TABLE to AGENT_FINISHED state
		master.getStore().updateReadyTableState(con, readyPk, SubState.AGENT_FINISHED.toString(), master.getSystemLogger());
	}

	//Loads a class by name, failing like an unresolved class literal
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * The arrays describe the administrator call as (long, AgentResult), with readyPk boxed as a
	 * Long. The declared return type is Void.TYPE.
	 */
	public AgentResultPersistor(Master master, long readyPk, AgentResult result) {
		super(master, METHOD_NAME, new Class[] {
			long.class,
					agentResultClass != null ? agentResultClass : (agentResultClass = loadClass("flux.agent.AgentResult")) }, new Object[] {
			new Long(readyPk),
					result }, Void.TYPE, "agent reported results");
		this.readyPk = readyPk;
		this.result = result;
	}
}
