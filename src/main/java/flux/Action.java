package flux;

import java.util.Map;
import java.util.Set;

/**
    An action is one step of a {@link FlowChart}. Actions are
    joined by {@link Flow flows}, which the engine follows when an
    action has run, guarded by {@link Condition conditions}. A
    {@link Trigger} is an action that waits for an event.
*/
public interface Action extends java.io.Serializable
{
    /**
        Returns the name.
    */
    public String getName();

    /**
        Returns the variable manager.
    */
    public VariableManager getVariableManager();

    /**
        Sets the name.
    */
    public void setName(String name);

    /**
        Returns the result info.
    */
    public Class getResultInfo();

    /**
        Adds a flow.
    */
    public Flow addFlow(Action targetAction);

    /**
        Adds a flow.
    */
    public Flow addFlow(Action targetAction, String label);

    /**
        Adds a signal flow.
    */
    public Flow addSignalFlow(Action targetAction, String signalName);

    /**
        Returns the flows.
    */
    public Set getFlows();

    /**
        Returns the hidden variable names.
    */
    public Set getHiddenVariableNames();

    /**
        Returns the join expression.
    */
    public String getJoinExpression();

    /**
        Returns the postscript.
    */
    public String getPostscript();

    /**
        Returns the postscript language.
    */
    public String getPostscriptLanguage();

    /**
        Returns the prescript.
    */
    public String getPrescript();

    /**
        Returns the prescript language.
    */
    public String getPrescriptLanguage();

    /**
        Returns the signals to monitor.
    */
    public Set getSignalsToMonitor();

    /**
        Returns the timeout expression.
    */
    public String getTimeoutExpression();

    /**
        Returns whether a run of the flowchart ends at this action.
    */
    public boolean isEndOfRun();

    /**
        Returns whether this action waits for all flows into it before it runs.
    */
    public boolean isJoinPoint();

    /**
        Returns whether this action may be skipped.
    */
    public boolean isSkippable();

    /**
        Returns whether the flowchart starts at this action.
    */
    public boolean isStartAction();

    /**
        Returns whether a run of the flowchart starts at this action.
    */
    public boolean isStartOfRun();

    /**
        Returns whether the engine commits its transaction after this action.
    */
    public boolean isTransactionBreak();

    /**
        Removes the flow.
    */
    public boolean removeFlow(Flow flow);

    /**
        Sets the else flow.
    */
    public Flow setElseFlow(Action targetAction);

    /**
        Sets the end of run.
    */
    public void setEndOfRun(boolean endOfRun);

    /**
        Sets the error flow.
    */
    public Flow setErrorFlow(Action targetAction);

    /**
        Sets the error flow without rollback.
    */
    public Flow setErrorFlowWithoutRollback(Action targetAction);

    /**
        Sets the error flow with rollback.
    */
    public Flow setErrorFlowWithRollback(Action targetAction);

    /**
        Sets the join expression.
    */
    public void setJoinExpression(String s);

    /**
        Sets the join point.
    */
    public void setJoinPoint(boolean v);

    /**
        Sets the postscript.
    */
    public void setPostscript(String script);

    /**
        Sets the postscript language.
    */
    public void setPostscriptLanguage(String s);

    /**
        Sets the prescript.
    */
    public void setPrescript(String script);

    /**
        Sets the prescript language.
    */
    public void setPrescriptLanguage(String s);

    /**
        Sets the signals to monitor.
    */
    public void setSignalsToMonitor(Set signals);

    /**
        Sets the skippable.
    */
    public void setSkippable(boolean skippable);

    /**
        Sets the start action.
    */
    public void setStartAction(boolean val);

    /**
        Sets the start of run.
    */
    public void setStartOfRun(boolean startOfRun);

    /**
        Sets the timeout expression.
    */
    public void setTimeoutExpression(String expression) throws EngineException;

    /**
        Sets the timeout flow.
    */
    public Flow setTimeoutFlow(Action targetAction);

    /**
        Sets the transaction break.
    */
    public void setTransactionBreak(boolean transactionBreak);

    /**
        Checks that this object is set up correctly.
    */
    public void verify() throws EngineException;

    /**
        Checks that this object is set up correctly.
    */
    public void verifyOnClient() throws EngineException;

    /**
        Returns the runtime data map.
    */
    public Map getRuntimeDataMap();

    /**
        Sets the runtime data map.
    */
    public void setRuntimeDataMap(Map map);

    /**
        Returns the timeout business interval.
    */
    public AllowableBusinessInterval getTimeoutBusinessInterval();

    /**
        Sets the timeout business interval.
    */
    public void setTimeoutBusinessInterval(AllowableBusinessInterval ai);

    /**
        Resets the action to the state it was made in, before any run.
    */
    public void reset();
}
