package prisato;

import flux.Action;
import flux.AllowableBusinessInterval;
import flux.EngineException;
import flux.Flow;
import flux.FlowContext;
import flux.VariableManager;
import flux.file.FileActionException;

import prisato.dev.ActionDev;

import java.util.Map;
import java.util.Set;

/**
 * Abstract base class that represents the definition for an action.
 */
public abstract class ActionFlowChartImpl implements ActionDev {
    /**
     * The variable manager handling this flow chart's variable definitions.
     */
    private VariableManager variableManager = new VariableManagerImpl();

    /**
     * The id of this flow chart.
     */

    private long id;

    /**
     * The name for this flow chart.
     */
    protected String name;

    /**
     * Makes a shallow copy of this object.
     */
    protected Object makeShallowClone() throws CloneNotSupportedException {
        // Field-by-field copy via Object.clone, so the clone shares this object's variable manager
        // rather than getting its own; subclasses build their deep copy on top of this.
        return super.clone();
    }

    /**
     * Makes a deep copy of this object.
     */
    public abstract Object clone() throws CloneNotSupportedException;

    /**
     * Gets the id.
     */
    public long getId() {
        return id;
    }

    /**
     * Gets the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the <code>VariableManager</code> associated with this <code>ActionFlowChart</code>
     */

    public VariableManager getVariableManager() {
        // Returns the live manager, not a copy, so changes made through it affect this action and
        // its equality.
        return variableManager;
    }

    /**
     * Resets the action by clearing its variables.
     */
    public void reset() {
        // Clears the variables held by the current manager; the manager instance itself is kept.
        variableManager.clear();
    }

    /**
     * Sets the id.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Verifies whether <code>name</code> is a valid name.
     *
     * @param name the name to verify.
     */
    protected abstract void verifyName(String name);

    /**
     * Sets the name without performing any error checking.
     */
    protected abstract void doSetName(String name);

    /**
     * Sets the name.
     */
    public void setName(String name) {
        // Order matters: the generic string check runs first, then the subclass rule, and the name
        // is stored only if both pass without throwing.
        checkName(name);
        verifyName(name);
        doSetName(name);
    }

    /**
     * Checks the name.
     *
     * @param name the name to check.
     */
    protected void checkName(String name) {
        // Shared string validation applied to every action name before any subclass-specific
        // verification.
        StringUtil.verifyString(name, "name");
    }

    /**
     * Sets the variable manager to be associated with this ActionFlowChart
     */
    public void setVariableManager(VariableManager vm) {
        // Replaces the manager outright; passing null is accepted here, and hashCode and equals
        // handle a null manager.
        this.variableManager = vm;
    }

    // === DEV POINTS === \\

    /**
     * Counts signals set for all flows out of this action. Maps signal to number of times the signal is used.
     */
    public abstract Map countSignals();

    /**
     * Returns a hash code value for the object.
     */
    public int hashCode() {
        // Hash covers the same two fields equals compares, name and variable manager, so equal
        // objects hash alike; a null field contributes 0.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((name == null) ? 0 : name.hashCode());
        result = PRIME * result + ((variableManager == null) ? 0 : variableManager.hashCode());
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this one, comparing name and variable manager.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match rather than instanceof, so two different action subclasses with the
        // same name and variables are never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ActionFlowChartImpl other = (ActionFlowChartImpl) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (variableManager == null) {
            if (other.variableManager != null) {
                return false;
            }
        } else if (!variableManager.equals(other.variableManager)) {
            return false;
        }
        return true;
    }

    /**
     * Gets the type of the result information returned by the action.
     *
     * @return the class for the return info, or <code>null</code> for none.
     * @see ActionDev#getResultInfo()
     */
    public Class getResultInfo() {
        // Default for actions that produce no result information; subclasses that return data
        // override this.
        return null;
    }

    /**
     * Adds a flow to this action.
     *
     * @param targetAction the target action of the flow.
     * @return the newly created flow.
     */
    public abstract Flow addFlow(Action targetAction);

    /**
     * Adds a labeled flow to this action.
     *
     * @param targetAction the target action of the flow.
     * @param label the label for the flow.
     * @return the newly created flow.
     */
    public abstract Flow addFlow(Action targetAction, String label);

    /**
     * Adds a signal flow to this action.
     *
     * @param targetAction the target action of the flow.
     * @param signalName the signal for the flow.
     * @return the newly created flow.
     */
    public abstract Flow addSignalFlow(Action targetAction, String signalName);

    /**
     * Gets a set containing the flow objects for this action.
     */
    public abstract Set getFlows();

    /**
     * Gets the set of variable names that will be hidden inside the prescript and postscript.
     */
    public abstract Set getHiddenVariableNames();

    /**
     * Gets the join expression.
     */
    public abstract String getJoinExpression();

    /**
     * Gets the postscript.
     */
    public abstract String getPostscript();

    /**
     * Gets the script language for the postscript.
     */
    public abstract String getPostscriptLanguage();

    /**
     * Gets the prescript.
     */
    public abstract String getPrescript();

    /**
     * Gets the script language for the prescript.
     */
    public abstract String getPrescriptLanguage();

    /**
     * Gets the set of signals to monitor for this action.
     */
    public abstract Set getSignalsToMonitor();

    /**
     * Gets the timeout business interval that controls the view of the timeout expiration time.
     */
    public abstract AllowableBusinessInterval getTimeoutBusinessInterval();

    /**
     * Gets the timeout expiration.
     */
    public abstract String getTimeoutExpression();

    /**
     * Returns <code>true</code> if this is to be treated as an end-of-run point.
     */
    public abstract boolean isEndOfRun();

    /**
     * Indicates whether this action is a join point.
     */
    public abstract boolean isJoinPoint();

    /**
     * Indicates whether this action is deemed to be safely skippable.
     */
    public abstract boolean isSkippable();

    /**
     * Indicates whether this action is the single action at which the execution of the flow chart should start.
     */
    public abstract boolean isStartAction();

    /**
     * Returns <code>true</code> if this is to be treated as a start-of-run point.
     */
    public abstract boolean isStartOfRun();

    /**
     * Indicates whether the action is the start of a new transaction.
     */
    public abstract boolean isTransactionBreak();

    /**
     * Removes a flow from this action.
     *
     * @param flow the flow to remove.
     */
    public abstract boolean removeFlow(Flow flow);

    /**
     * Adds an <code>else</code> flow to this action.
     *
     * @param targetAction the target action of the flow.
     * @return the newly created flow.
     */
    public abstract Flow setElseFlow(Action targetAction);

    /**
     * Sets whether or not this is an end-of-run point.
     */
    public abstract void setEndOfRun(boolean endOfRun);

    /**
     * Adds an <code>error</code> flow to this action.
     *
     * @param targetAction the target action of the flow.
     * @return the newly created flow.
     */
    public abstract Flow setErrorFlow(Action targetAction);

    /**
     * Adds an error flow to this action that does not cause a rollback.
     *
     * @param targetAction the target action of the flow.
     * @return the newly created flow.
     */
    public abstract Flow setErrorFlowWithoutRollback(Action targetAction);

    /**
     * Adds an error flow to this action that causes a rollback.
     *
     * @param targetAction the target action of the flow.
     * @return the newly created flow.
     */
    public abstract Flow setErrorFlowWithRollback(Action targetAction);

    /**
     * Sets the join expression.
     */
    public abstract void setJoinExpression(String s);

    /**
     * Sets whether or not this action is a join point.
     */
    public abstract void setJoinPoint(boolean v);

    /**
     * Sets the postscript.
     */
    public abstract void setPostscript(String script);

    /**
     * Sets the script language for the postscript.
     */
    public abstract void setPostscriptLanguage(String s);

    /**
     * Sets the prescript.
     */
    public abstract void setPrescript(String script);

    /**
     * Sets the script language for the prescript.
     */
    public abstract void setPrescriptLanguage(String s);

    /**
     * Sets a set of signals to monitor for this action.
     */
    public abstract void setSignalsToMonitor(Set signals);

    /**
     * Sets whether this action is deemed to be safely skippable.
     */
    public abstract void setSkippable(boolean skippable);

    /**
     * Sets whether this action is the single action at which the execution of the flow chart should start.
     */
    public abstract void setStartAction(boolean val);

    /**
     * Sets whether or not this is a start-of-run point.
     */
    public abstract void setStartOfRun(boolean startOfRun);

    /**
     * Sets the timeout business interval that controls the view of the timeout expiration time.
     */
    public abstract void setTimeoutBusinessInterval(AllowableBusinessInterval ai);

    /**
     * Sets the timeout expiration.
     *
     * @throws EngineException when the expression is not well-formed.
     */
    public abstract void setTimeoutExpression(String expression) throws EngineException;

    /**
     * Adds a timeout flow to this action.
     */
    public abstract Flow setTimeoutFlow(Action targetAction);

    /**
     * Sets whether or not the action is the start of a new transaction.
     */
    public abstract void setTransactionBreak(boolean transactionBreak);

    /**
     * Verifies the correctness of this object for generic purposes.
     *
     * @throws EngineException when the action is not well-formed.
     */
    public abstract void verify() throws EngineException, FileActionException;

    /**
     * Verifies the correctness of this object for client-specific purposes.
     *
     * @throws EngineException when the action is not well-formed.
     * @see ActionDev#verify()
     */
    public abstract void verifyOnClient() throws EngineException, FileActionException;

    public abstract Map getRuntimeDataMap();

    public abstract void setRuntimeDataMap(Map map);

    public abstract Object execute(FlowContext fcontext) throws Exception;
}
