/*
 * Chooses which outgoing flows of one action to follow next. The constructor sorts the action's
 * flows into an else flow, an error flow, signal flows keyed by signal name, and the remaining
 * conditional flows. findNextAction then tries raised signals, then conditions that evaluate true,
 * then the else flow, and stops at the first step that yields any flow. When the count map says a
 * raised signal is monitored by exactly one action, findSignalPaths also clears that signal
 * through the super state. The error flow is reached only through findErrorFlow, and the timeout
 * and any-signal checks search the union of action and flow signals.
 */
package prisato.core;

import flux.Flow;
import flux.FlowContext;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ConditionImpl;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.FlowImpl;
import prisato.Master;
import prisato.StringUtil;
import prisato.core.superstate.AbstractSuperState;
import prisato.core.superstate.ErrorResultFactory;
import prisato.dev.ActionDev;
import prisato.logging.Loggers;
import prisato.logging.messages.JobMessages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlowEvaluator {
	/**
	 * Holds the last flow whose condition is else. It is null when the action has none, and then
	 * findNextAction can return an empty set.
	 */
	private Flow elseFlow = null;
	private Flow errorFlow = null;
	/**
	 * Holds flows with ordinary conditions. Every one that evaluates true is returned, so several
	 * can be followed at once.
	 */
	private Set otherFlows = new HashSet();
	/**
	 * Maps a signal name to its flow. A second flow with the same name replaces the first.
	 */
	private Map signalFlows = new HashMap();
	private ActionDev currentAction;

	public Set getSignalsForFlows() {
		return signalFlows.keySet();
	}
	
	/**
	 * Returns every signal flow whose name is in raisedSignals. Only if none match does it fall
	 * back to the action's own monitored signals, yielding a single flow built on the current
	 * action with a TRUE condition for the first raised one.
	 */
	Set findSignalPaths(Set raisedSignals, Map signalCount, AbstractSuperState state, List signalOperations, long flowChartPk) {
		Set nextActions = new HashSet();

		// check the signal conditions
		Iterator it = signalFlows.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String signal = (String) entry.getKey();
			if (raisedSignals.contains(signal)) {
				nextActions.add(entry.getValue());
				// A signal is cleared only when its count is exactly 1. With a count of 2, or with
				// no entry, it is left raised in the state.
				if (signalIsMonitoredByOneAction(signalCount, signal))
					clearSignal(state, signalOperations, flowChartPk, signal);
			}
		}
		
		if (!nextActions.isEmpty())
			return nextActions;

		// check the action signal
		Iterator itOnActions = currentAction.getSignalsToMonitor().iterator();
		while (itOnActions.hasNext()) {
			String signal = (String) itOnActions.next();
			if (raisedSignals.contains(signal)) {
				nextActions.add(new FlowImpl(currentAction, null, new ConditionImpl("TRUE")));
				if (signalIsMonitoredByOneAction(signalCount, signal))
					clearSignal(state, signalOperations, flowChartPk, signal);
				break;// only one on the action level
			}
		}
		return nextActions;
	}

	private final void clearSignal(AbstractSuperState state, List signalOperations, long flowChartPk, String signal) {
		state.clearSignal(signalOperations, flowChartPk, signal);
	}

	/**
	 * For example, a map holding go=1 gives true for go, and go=2 gives false. A signal absent
	 * from the map gives false without unboxing a null.
	 */
	private final boolean signalIsMonitoredByOneAction(Map signalToCount, String signal) {
		if (!signalToCount.containsKey(signal)) 
			return false;
		
		int count = ((Integer) signalToCount.get(signal)).intValue(); 
		return count == 1; // if 1 then 1 action is monitoring signal
	}

	/**
	 * The result is never null. Signal flows win outright, then every other flow whose condition
	 * is true, then the else flow, and otherwise an empty set.
	 */
	Set findNextAction(Master master, AbstractSuperState state, FlowChartImpl flowChart, Assigned assigned, FlowContextImpl context, Shutdown shutdown, boolean updateTimeout,
			Set raisedSignals, Map signalCountMap, List signalOperations, Logger log, Loggers aLogger) {

		Set nextActions = new HashSet();
		log.fine(JobMessages.lookingForNextAction());
			
		// first lets go for signals
		nextActions = findSignalPaths(raisedSignals, signalCountMap, state, signalOperations, flowChart.getId());
		if (!nextActions.isEmpty()){
			return nextActions;
		}

		boolean condEval;
		Iterator iterator = otherFlows.iterator();
		while (iterator.hasNext()) {
			Flow flow = (Flow) iterator.next();

			// A condition that throws counts as false, so one broken flow does not stop the others
			// from being tried.
			condEval = evaluateCondition(flowChart, currentAction, flow, context, log);

			if (condEval == true) {
				log.fine(JobMessages.nextAction(flow.getTargetAction()));
				nextActions.add(flow);
			}
		}
		if (!nextActions.isEmpty())
			return nextActions;

		// maybe else
		if (elseFlow != null) {
			log.fine(JobMessages.nextAction(elseFlow.getTargetAction()));
			nextActions.add(elseFlow);
			return nextActions;
		} else {
			log.fine(JobMessages.noNextAction());
			return nextActions;
		}
	}

	/**
	 * Any condition whose expression StringUtil matches against the prefix signal is put in
	 * signalFlows by the constructor instead of being evaluated.
	 */
	private final boolean isSignalFlow(Flow flow) {
		return StringUtil.isCaseInsensitiveStartsWithMatchFor(flow.getCondition().getExpression(), "signal");
	}

	private final boolean evaluateCondition(FlowChartImpl flowChart, ActionDev currentAction, Flow f, FlowContext context, Logger log) {
		boolean condEval;
		try {
			log.finer(JobMessages.evaluatingCondition(f.getCondition()));
			condEval = f.getCondition().isTrue(context);
		} catch (Exception e) {
			String message = ErrorMessages.makeConditionEvalError(
					flowChart.getId(),
					currentAction.getName(),
					f.getCondition().toString()
					);
			log.log(Level.WARNING, message, e);
			condEval = false; // evaluation error - bypass to next flow(if it exists)
		}
		return condEval;
	}

	/**
	 * Takes the text between the first and last single quote. For signal 'go', indexOf gives 7 and
	 * lastIndexOf gives 10, so substring(7, 10) is 'go with its leading quote, which the next step
	 * drops. With no quote, indexOf returns -1 and the substring throws.
	 */
	private final String getSignalName(Flow flow) {
		String expression = flow.getCondition().getExpression(); // e.g signal '@bozo';
		String signalName = expression.substring(expression.indexOf("'"), expression.lastIndexOf("'")); // '@bozo'
		signalName = signalName.substring(1, signalName.length()); // @bozo
		return signalName;
	}
	
	public boolean isTimeout(Set raisedSignals) {
		return searchSignals(new IsTimeoutSignal(), raisedSignals);
	}

	public boolean isAnySignalRaised(Set raisedSignals) {
		return searchSignals(new AllSignals(), raisedSignals);
	}

	private interface IsSignalOfInterest {
		boolean isInteresting(String signal);
	}

	private static class IsTimeoutSignal implements IsSignalOfInterest {
		public boolean isInteresting(String signal) {
			// This is a case-insensitive prefix test, so TimeoutX and timeout both count.
			return signal.toLowerCase().startsWith("timeout");
		}
	}

	private static class AllSignals implements IsSignalOfInterest {
		public boolean isInteresting(String signal) {
			return true;
		}
	}
	
	/**
	 * Returns true as soon as one signal in the union is both raised and accepted by the filter.
	 * Membership uses raisedSignals.contains, so matching follows that set's own rules.
	 */
	private final boolean searchSignals(IsSignalOfInterest interest, Set raisedSignals) {
		Set signalsOfInterest = getSignalsOfInterest();

		Iterator it = signalsOfInterest.iterator();
		while (it.hasNext()) {
			String signal = (String) it.next();
			if (raisedSignals.contains(signal) && interest.isInteresting(signal))
				return true;
		}
		return false;
	}

	private final Set getSignalsOfInterest() {
		Set set = new CaseInsensitiveSet();
		set.addAll(currentAction.getSignalsToMonitor());
		set.addAll(signalFlows.keySet());
		return set;
	}

	/**
	 * Returns null and leaves the context untouched when there is no error flow. Otherwise
	 * ERROR_RESULT is overwritten before the flow is returned.
	 */
	public Flow findErrorFlow(FlowContext context, Throwable throwable, String throwingActionName) {
		if (errorFlow != null)
			context.put("ERROR_RESULT", ErrorResultFactory.makeErrorResult(throwable, throwingActionName));
		return errorFlow;
	}
	
	/**
	 * Each flow lands in exactly one bucket, checked in the order else, error, signal, other. If
	 * several else or error flows exist, the last one iterated wins.
	 */
	public FlowEvaluator(ActionDev currentAction, Logger log) {
		this.currentAction = currentAction;
		Iterator iterator = currentAction.getFlows().iterator();
		while (iterator.hasNext()) {
			Flow flow = (Flow) iterator.next();
			if (flow.getCondition().isElse()) {
				elseFlow = flow;
				log.finest(JobMessages.elseCondition((ActionDev) flow.getTargetAction()));
			} else if (flow.getCondition().isError()) {
				log.finest(JobMessages.skipErrorCondition());
				errorFlow = flow;
			} else if (isSignalFlow(flow)) {
				signalFlows.put(getSignalName(flow), flow);
			} else
				otherFlows.add(flow);
		}
	}

}
