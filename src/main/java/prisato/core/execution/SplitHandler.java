package prisato.core.execution;

import flux.Flow;
import flux.FlowChart;
import flux.FlowContext;
import flux.SubState;
import flux.logging.Logger;

import prisato.FlowImpl;
import prisato.Master;
import prisato.core.Assigned;
import prisato.core.superstate.AbstractSuperState;
import prisato.dev.ActionDev;
import prisato.logging.messages.JobMessages;

/**
 * Spawns an extra branch. It does not continue the current path itself.
 */
public class SplitHandler extends AbstractExecutionHandler {

  public SplitHandler(ActionDev currentAction, ActionDev nextAction,
                      FlowContext currentFlowContext, FlowContext lastFlowContext, Flow currentFlow, FlowChart flowChart,
                      Assigned assigned, AbstractSuperState superState, Master master, Logger log) {
    super(currentAction, nextAction, currentFlowContext, lastFlowContext, currentFlow, flowChart, assigned, superState,
      master, log);
  }

  public ExecutionResult execute() throws Exception {
    /**
     * Split Scenario:
     * 1- Create New Flow Context and Map Data
     * 2- Add new Ready Table Row for the next Action
     * 3- Add new Ready to call Stack if needed
     */
    FlowContext newContext = makeNewFlowContext(flowChart, flowContext.getId(), flowContext, log);

    doFlowDataMapping((FlowImpl) flow, currentAction, nextAction, flowContext, newContext);

    // The branch is queued as WAITING under its own copy of the context. This lets it run
    // independently of the parent.
    long newReadyPk = addActionToReadyTable(nextAction, newContext, superState, SubState.WAITING.toString());

    // This links the new ready row to the parent's row on the call stack when one is needed.
    addCallStackEntryIfNeeded(assigned.getReadyPk(), newReadyPk);

    log.fine(JobMessages.splitedAction(nextAction.getName()));

    //no next action to return
    return new ExecutionResult(false, null, null, flowContext, superState);
  }
}
