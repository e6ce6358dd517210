package prisato.traversal;

import flux.Action;
import flux.FlowChart;

import prisato.ActionImpl;
import prisato.FlowChartImpl;
import prisato.FlowImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class AbstractFlowChartTraversal
{
	protected Map visited = new HashMap ();

	protected static final String WHITE = "WHITE";	//unseen
	protected static final String GREY = "GREY";	//visited but not completely processed
	protected static final String BLACK = "BLACK";	//fully processed

	public List traverse(FlowChart flowChart, Action startAction)
	{
		//have to re-init the map
		initializeVisitedMap(flowChart);

		//this is the iteration order
		List listOfActions = new LinkedList ();

		//the item at the head of the list is the current working item
		List queue = new LinkedList ();
		queue.add (startAction);
		visited.put (startAction, GREY);

		//while the queue isnt empty
		SortedSet set;
		Iterator flowIter;
		ActionImpl current;
		ActionImpl targetAct;
		Iterator targetActIter;

		while (!queue.isEmpty())
		{
			//pop it off
			current = (ActionImpl)queue.remove(0);

			//the targets of the out flows, in reverse alphabetical order
			set = new TreeSet (new ReverseAlphabeticalOrder());

			//only follow the flows if the traversal does not stop at this node
			if (!stopTraversingFlowChart(current))
			{
				flowIter = getFlows(current).iterator();

				while (flowIter.hasNext())
				{
					FlowImpl flow = (FlowImpl)flowIter.next();
					targetAct = (ActionImpl)getNextAction(flow);

					//if the state is white, then get the targetActions and add
					//them to the list in sorted order
					if (visited.get(targetAct).equals(WHITE))
					{
						visited.put (targetAct, GREY);
						set.add(targetAct);
					}
				}

				targetActIter = set.iterator();

				//now we need to put everything in the queue so the order is top down
				while (targetActIter.hasNext())
				{
					queue.add (targetActIter.next());
				}
			}

			//when pushed down - set state to black
			visited.put (current, BLACK);

			//AFTER adding the children, add the current to the iteration list
			if (isCurrentActionAddedToList(current))
			{
				listOfActions.add(current);
			}
		}

		return listOfActions;
	}

	/**
	 * This checks for special cases that should be stopped during the traversal.
	 * @param current Action
	 * @return boolean
	 */
	protected abstract boolean stopTraversingFlowChart(ActionImpl current);

	protected abstract Set getFlows(ActionImpl current);

	protected abstract Action getNextAction(FlowImpl flow);

	protected abstract boolean isCurrentActionAddedToList(ActionImpl current);

	/**
	 * Sets all actions on the graph to white to start search.
	 * @param flowChart FlowChart
	 */
	private final void initializeVisitedMap(FlowChart flowChart)
	{
		visited.clear();

			//get all actions and set them all to white
			Iterator allActIter = flowChart.getActions().iterator();
			Action action;

			while (allActIter.hasNext())
			{
				action = (Action)allActIter.next();
				visited.put (action, WHITE);
			}
	}

	private static class ReverseAlphabeticalOrder extends FlowChartImpl.ActionNameComparator
	{
		public int compare (Object o1, Object o2)
		{
			return super.compare(o2, o1);
		}
	}


}
