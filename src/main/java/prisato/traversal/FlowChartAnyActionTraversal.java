package prisato.traversal;

import flux.Action;

import prisato.ActionImpl;
import prisato.FlowImpl;

import java.util.Set;

public class FlowChartAnyActionTraversal extends AbstractFlowChartTraversal
{

	/**
	 * The traversal stops at join points, at actions that are already fully
	 * processed, and at actions without outgoing flows.
	 */
	protected boolean stopTraversingFlowChart (ActionImpl current)
	{
		if (current.isJoinPoint() || visited.get(current).equals(BLACK) || current.getFlows().size() < 1)
		{
			return true;
		}

		return false;
	}

	protected Set getFlows(ActionImpl current)
	{
		return current.getFlows();
	}

	protected Action getNextAction(FlowImpl flow)
	{
		return flow.getTargetAction();
	}

	protected boolean isCurrentActionAddedToList(ActionImpl current)
	{
		if (current.isJoinPoint())
		{
			return false;
		}

		return true;
	}
}
