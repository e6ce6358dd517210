/*
 * Base for loop actions whose state sits in a For_Each record that subclasses read and store
 * through getVariable and setVariable. Accessors for the loop index and the counter read the
 * record, change one field and write it back, so the subclass's storage always holds the latest
 * values. Flows added without a condition are given one built from the last result, and the
 * expiration flow is the else flow. verify rejects a missing loop index and the reserved name
 * "RESULT".
 */
package prisato;

import flux.Action;
import flux.EngineException;
import flux.Flow;
import flux.FlowContext;
import flux.ForEachAction;
import flux.file.FileActionException;

import prisato.variables.For_Each;

import java.util.HashSet;
import java.util.Set;

public abstract class ForEachActionImpl extends ActionImpl implements ForEachAction
{

	/**
	 * The added flow gets the condition that EngineHelperImpl.useLastResult("result") produces.
	 */
	public Flow addFlow(Action destAction)
	{
		//auto tack on the result var name
		return super.addFlow(destAction, new EngineHelperImpl()
			.useLastResult("result"));
	}

	public String getLoopIndex()
	{
		For_Each variable = getVariable();
		return variable.loop_index;
	}

	public void setExpirationFlow(Action action)
	{
		this.setElseFlow(action);
	}

	public void setLoopIndex(String loopIndex)
	{
		// A subclass may return a record that it has not stored yet, so every change is written
		// back through setVariable.
		For_Each variable = getVariable();
		variable.loop_index = loopIndex;
		setVariable(variable);
	}

	/**
	 * Checks that the loop index is neither null, empty nor the reserved result name
	 */
	public void verify() throws EngineException, FileActionException
	{
		For_Each variable = getVariable();
		if(variable.loop_index == null || variable.loop_index.equals(""))
			throw new EngineException(ErrorMessages.makeNullOrEmptyError("loopIndex"));
		else if(variable.loop_index.equals("RESULT"))
			throw new EngineException(ActionError.makeIllegalVariableName(this.getName(),
				variable.loop_index));
	}

	protected double getCurrentCount()
	{
		return getVariable().current_count;
	}

	private final void setCurrentCount(double count)
	{
		For_Each variable = getVariable();
		variable.current_count = count;
		setVariable(variable);
	}

	protected void incrementCounter()
	{
		setCurrentCount(getCurrentCount() + 1.0);
	}

	protected abstract For_Each getVariable();

	protected abstract void setVariable(For_Each variable);

	public Set getHiddenVariableNames()
	{
		return new HashSet();
	}

	private static Class resultInfoClass;

	public Class getResultInfo()
	{
		// Looks the result class up on first use and caches it in a static field; repeated lookups
		// return the same Class.
		return resultInfoClass != null ? resultInfoClass : (resultInfoClass = classForName("flux.ForEachAction$For_Each_Res"));
	}

	public abstract Object execute(FlowContext flowContext) throws Exception;

	static Class classForName(String className)
	{
		try
		{
			// A missing class is rethrown as NoClassDefFoundError, an Error, so callers need not
			// declare it.
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public ForEachActionImpl()
	{
		super();
	}

	public ForEachActionImpl(FlowChartImpl fc, String name)
	{
		super(fc, name);
	}
}
