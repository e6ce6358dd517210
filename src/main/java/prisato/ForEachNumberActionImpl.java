/*
 * Counts from a start value toward an end value by a fixed stepping, one step per execute call,
 * and keeps start, end, stepping and current count in a For_Each_Num record in the variable
 * manager. Each call checks the count against the inclusive range, which may run forwards or
 * backwards. While the count is in range, the call exposes its value under the loop index,
 * advances it and returns true; otherwise it resets the count to the start and returns false.
 * Setters reject a zero stepping and write every change back through setVariable.
 */
package prisato;

import flux.Action;
import flux.EngineException;
import flux.Flow;
import flux.FlowContext;
import flux.ForEachAction;
import flux.ForEachNumberAction;
import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.logging.messages.action.ForEachNumberActionMessages;
import prisato.variables.For_Each;
import prisato.variables.For_Each_Num;

import java.util.Set;

public class ForEachNumberActionImpl extends ForEachActionImpl implements
	ForEachNumberAction
{
	public Flow addFlow(Action action)
	{
		return addFlow(action, "RESULT.result");
	}

	protected For_Each getVariable()
	{
		return getVarPrivate();
	}

	public Set getHiddenVariableNames()
	{
		Set set = super.getHiddenVariableNames();
		set.add("FOR_EACH_NUM");
		return set;
	}

	private final For_Each_Num getVarPrivate()
	{
		For_Each_Num variable =
			(For_Each_Num)getVariableManager().get(
				"FOR_EACH_NUM");

		// A missing record yields a fresh For_Each_Num that is not stored, so each setter makes
		// its change persist by calling setVariable.
		if(variable == null)
			return new For_Each_Num();

		return variable;
	}

	/**
	 * Advances the counter by the stepping value while it is within the range and puts the
	 * previous count into the flow context under the loop index. Once the counter leaves the
	 * range, it is reset to start_number and an expired result is returned.
	 */
	public Object execute(final FlowContext flowContext) throws Exception
	{

		For_Each_Num variable = getVarPrivate();
		Logger log = flowContext.getLogger();

		//evaluate whether we are still in the range
		if(variable.start_number <= variable.end_number) //forward case
		{
			// Bounds are inclusive. With start 1, end 3 and stepping 1, three calls expose 1, 2
			// and 3 and leave the count at 4; the fourth call sees 4 > 3, expires and resets the
			// count to 1.
			if(variable.current_count < variable.start_number
				|| variable.current_count > variable.end_number)
			{
				log.fine(ForEachNumberActionMessages.finished(
					variable.start_number, variable.end_number, variable.current_count));
				return makeExpiredResult();
			}
		}
		else
		//backwards case
		{
			// Going backwards with start 5, end 1 and stepping -2, the calls expose 5, 3 and 1,
			// then -1 < 1 expires. If the stepping's sign points away from the end, the count
			// leaves the range after one value.
			if(variable.current_count < variable.end_number
				|| variable.current_count > variable.start_number)
			{
				log.fine(ForEachNumberActionMessages.finished(
					variable.start_number, variable.end_number, variable.current_count));
				return makeExpiredResult();
			}
		}

		//set some variables to output
		double counter = variable.current_count;

		log.finest(ForEachNumberActionMessages.oldCount(variable.current_count));

		//within range, so advance the counter
		log.finer(ForEachNumberActionMessages.increment(variable.stepping));
		// The value taken before this step is the one exposed under the loop index, so the first
		// call exposes the start value.
		variable.current_count += variable.stepping;

		log.fine(ForEachNumberActionMessages.changeCurrentCount(variable.current_count));

		setVariable(variable);

		ForEachAction.ForEachResult result = new ForEachAction.ForEachResult();
		result.result = true;

		//expose the current count through the loop index
		flowContext.put(getVarPrivate().loop_index, counter);

		return result;
	}

	private final ForEachAction.ForEachResult makeExpiredResult()
	{
		ForEachAction.ForEachResult result = new ForEachAction.ForEachResult();
		result.result = false;

		For_Each_Num variable = getVarPrivate();
		// Resetting to start_number lets the same action run the range again the next time it is
		// reached.
		variable.current_count = variable.start_number;
		setVariable(variable);

		return result;
	}

	public double getStartOfRange() throws EngineException
	{
		return getVarPrivate().start_number;
	}

	protected void setVariable(For_Each variable)
	{
		getVariableManager().put(
			"FOR_EACH_NUM", variable);
	}

	public double getEndOfRange()
	{
		return getVarPrivate().end_number;
	}

	public double getStepping()
	{
		return getVarPrivate().stepping;
	}

	public void setStartOfRange(double start)
	{
		For_Each_Num variable = getVarPrivate();
		variable.start_number = start;
		// Setting the start also moves the current count there, which restarts the loop;
		// setEndOfRange leaves the count alone.
		variable.current_count = start;
		setVariable(variable);
	}

	public void setStartOfRange(final long start)
	{
		// long values larger than 2^53 in magnitude may lose precision when widened to double.
		setStartOfRange((double)start);
	}

	public void setEndOfRange(final double end)
	{
		For_Each_Num variable = getVarPrivate();
		variable.end_number = end;
		setVariable(variable);
	}

	public void setEndOfRange(final long end)
	{
		setEndOfRange((double)end);
	}

	/**
	 * Stepping must be nonzero
	 */
	public void setStepping(final double stepping)
	{
		// With a stepping of zero the count would never move, and execute would return true
		// forever.
		if(stepping == 0)
			throw new IllegalArgumentException(ErrorMessages
				.makeInvalidSteppingValueError(stepping));

		For_Each_Num variable = getVarPrivate();
		variable.stepping = stepping;
		setVariable(variable);
	}

	public void setStepping(final long stepping)
	{
		setStepping((double)stepping);
	}

	public void verify() throws EngineException, FileActionException
	{
		super.verify();
		// Catches a zero stepping that reached the stored record without going through
		// setStepping.
		if(getVarPrivate().stepping == 0)
			throw new EngineException(ActionError.makeZeroSteppingError(this.getName()));
	}

	public ForEachNumberActionImpl()
	{
		super(new FlowChartImpl(), "For Each Number Action");
	}

	public ForEachNumberActionImpl(FlowChartImpl fc, String name)
	{
		super(fc, name);
	}

}
