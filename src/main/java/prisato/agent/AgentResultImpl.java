/*
 * Holds the outcome of one command run by an agent as a mutable bean: start and end times, the
 * command text, exit code, captured stdout and stderr, any I/O error, the completion state, and
 * the names of the flow chart, engine and action involved. Callers fill it through setters and
 * read it through the AgentResult getters. getElapsedTime is the only value computed rather than
 * stored.
 */
package prisato.agent;

import flux.agent.AgentProcessCompletionState;
import flux.agent.AgentResult;

import java.io.IOException;
import java.util.Date;

/**
 * Agent implementation of the result
 * 
 */
public class AgentResultImpl implements AgentResult {
	/**
	 * Start time of the command. getElapsedTime pairs it with ending.
	 */
	private Date beginning;

	private Date ending;

	private String command;

	/**
	 * Set when running the command failed with an I/O problem. AgentResultPersistor turns it into
	 * an ErrorResult when the completion state is ERROR.
	 */
	private IOException error;

	/**
	 * Boxed so that null can mean no exit code was recorded. AgentResultPersistor builds an
	 * Agent_Result only when this is non-null.
	 */
	private Integer result;

	private String resultStderr;

	private String resultStdout;

	/**
	 * Read through getProcessCompletionState. AgentResultPersistor compares it with ERROR, TIMEOUT
	 * and DESTROYED_DUE_TO_TIMEOUT to choose its path.
	 */
	private AgentProcessCompletionState agentProcessCompletionState;

	//Name of the flow chart
	private String flowChartName;

	//Name of the engine which is currently executing the action
	private String engineName;

	//Name of the action which is executed by the agent
	private String actionName;

	public String getResultStdout() {
		return resultStdout;
	}

	public void setResultStdout(String resultStdout) {
		this.resultStdout = resultStdout;
	}

	public String getResultStderr() {
		return resultStderr;
	}

	public void setResultStderr(String resultStderr) {
		this.resultStderr = resultStderr;
	}

	/**
	 * @see flux.agent.AgentResult#getBeginning()
	 */
	public Date getBeginning() {
		return beginning;
	}

	/**
	 * @see flux.agent.AgentResult#getCommand()
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Milliseconds from beginning to ending, or 0 when either date is unset. For example,
	 * beginning at 1000 ms and ending at 3500 ms gives 2500. Reversed dates give a negative value.
	 */
	public long getElapsedTime() {
		if ((ending != null) && (beginning != null)) {
			return ending.getTime() - beginning.getTime();
		} else {
			return 0;
		}
	}

	/**
	 * @see flux.agent.AgentResult#getEnding()
	 */
	public Date getEnding() {
		return ending;
	}

	/**
	 * @see flux.agent.AgentResult#getEngineName()
	 */
	public String getEngineName() {
		return engineName;
	}

	/**
	 * @see flux.agent.AgentResult#getError()
	 */
	public IOException getError() {
		return error;
	}

	public void setFlowChartName(String flowChartName) {
		this.flowChartName = flowChartName;
	}

	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}

	/**
	 * @see flux.agent.AgentResult#getFlowChartName()
	 */
	public String getFlowChartName() {
		return flowChartName;
	}

	/**
	 * @see flux.agent.AgentResult#getProcessCompletionState()
	 */
	public AgentProcessCompletionState getProcessCompletionState() {
		return agentProcessCompletionState;
	}

	public void setAgentProcessCompletionState(AgentProcessCompletionState agentProcessCompletionState) {
		this.agentProcessCompletionState = agentProcessCompletionState;
	}

	/**
	 * @see flux.agent.AgentResult#getResult()
	 */
	public Integer getResult() {
		return result;
	}

	public void setResult(Integer result) {
		this.result = result;
	}

	public void setEnding(Date ending) {
		this.ending = ending;
	}

	public void setBeginning(Date beginning) {
		this.beginning = beginning;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setError(IOException error) {
		this.error = error;
	}

	/**
	 * @see flux.agent.AgentResult#getActionName()
	 */
	public String getActionName() {
		// Not on the setter path of the other names. AgentResultPersistor casts to this class to
		// read it when finding the failed action and building its error result.
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
}
