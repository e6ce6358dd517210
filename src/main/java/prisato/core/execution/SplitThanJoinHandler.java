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
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.messages.JobMessages;

/**
 * A branch that is split off and then joined. Every arrival ends its own path, and only the joined
 * action is queued, as a ready row.
 */
public class SplitThanJoinHandler extends AbstractJoinHandler {

  public SplitThanJoinHandler(ActionDev currentAction, ActionDev nextAction, FlowContext currentFlowContext,
                              FlowContext lastFlowContext, Flow currentFlow, FlowChart flowChart,
                              Assigned assigned, AbstractSuperState superState, Master master, Logger log) {
    super(currentAction, nextAction, currentFlowContext, lastFlowContext, currentFlow, flowChart, assigned, superState,
      master, log);
  }

  public ExecutionResult execute() throws Exception {
    long inFlowPk = ((FlowImpl) flow).getId();
    /**
     * SplitThanJoin Scenario:
       1- checks if join is setup for the next action in this flow
       2- if join is not setup: add the next action to ready as JOINING and set up the join
       3- if join is setup:
            a- if this flow is late: remove it from the joining table
            b- else: remove it from the joining table, merge its data into the joined context
               and release the next action once the join is finished
     */

    String splittedActionName = nextAction.getName();
    // The lock is taken before the join is looked up, so two arriving flows cannot both see a null
    // and each set up a join.
    Number joiningReadyPk = lockTablesAndGetJoiningReadyPk(inFlowPk);

    // join is not set up
    if (joiningReadyPk == null) {
      log.fine(JobMessages.setupJoin(splittedActionName));
      //joining data and insert it
      FlowContext newContext = makeNewFlowContext();
      doFlowDataMapping((FlowImpl) flow, currentAction, nextAction, flowContext, newContext);

      // The action is queued in state JOINING, so it does not run until the join completes. Its
      // ready row then becomes the join key.
      long splittedPk = addActionToReadyTable(nextAction, newContext, superState, SubState.JOINING.toString());
      //init joining info
      setupJoin(splittedPk, nextAction, inFlowPk);
      // This is only true when just one flow is expected. The row is then switched to WAITING at
      // once, so it can run.
      if (isJoinFinished(splittedPk)) { //this can't happen except if it was simple (only one flow is spawned),
        //this is the case of split than loop without joining in loop(s)
        //the join table should be already properly updated!
        updateForLateJoiningFlows(splittedPk);
        //update the state to WAITING
        updateReadyTableState(splittedPk, SubState.WAITING.toString());

        log.info(JobMessages.flowsJoined(splittedActionName));
        // no more actions in queue, flows has joined
        //Add to Audit trail
        AuditTrailUtils.auditStartingJobExecutionFlow(master.getAuditTrailLogger(), flowChart.getNameWithGroup(),
          newContext, master.getTransactionId(), master.getEngineName());

      }

    } else {  //there is a joining table entry
      // A late flow only leaves the joining table. Its data is not merged, and nothing is queued.
      if (isJoiningLate(joiningReadyPk.longValue(), inFlowPk)) { //This flow is late!
        //remove this flow from joining table (will never conform again)
        removeFlowFromJoiningTable(joiningReadyPk.longValue(), inFlowPk);

        log.info(JobMessages.flowIsLate(currentAction.getName(), nextAction.getName()));

      //Join is valid!
      } else {
        //remove this flow from joining table (will never conform again)
        removeFlowFromJoiningTable(joiningReadyPk.longValue(), inFlowPk);

        //join contexts and insert it
        Number existingFlowContextPk = getFlowContextFromReady(joiningReadyPk.longValue());
        // This merges onto the context held by the joining row. The old context is then deleted,
        // because newContext replaces it.
        FlowContext newContext = makeNewFlowContext(flowChart, existingFlowContextPk.longValue(), null, log);
        doFlowDataMapping((FlowImpl) flow, currentAction, nextAction, flowContext, newContext);
        //cleanup old record
        if (existingFlowContextPk != null) {
          removeFlowContext(existingFlowContextPk.longValue());
        }

        // On completion, a fresh WAITING row is queued with the merged context and the JOINING row
        // is removed. This means the action runs once.
        if (isJoinFinished(joiningReadyPk.longValue())) {
          log.info(JobMessages.flowsJoined(splittedActionName));
          // no more actions in queue, flows has joined
          addActionToReadyTable(nextAction, newContext, superState, SubState.WAITING.toString());
          updateForLateJoiningFlows(joiningReadyPk.longValue());
          //remove old joining row from ready table
          removeFromReadyTable(joiningReadyPk.longValue());

          //Add to Audit trail
          AuditTrailUtils.auditStartingJobExecutionFlow(master.getAuditTrailLogger(), flowChart.getNameWithGroup(),
            newContext, master.getTransactionId(), master.getEngineName());

        } else { //have more upcoming flow for this Join
          // The join is still pending, so the merged context is stored on the JOINING row for the
          // next arrival to build on.
          log.fine(JobMessages.pendingJoin(splittedActionName));
          //replace the old flowcontextpk with new context
          updateFlowContextInReady(joiningReadyPk.longValue(), newContext);
        }
      }

    }

    //this flow should be the end of the flow
    return new ExecutionResult(false, null, null, flowContext, superState);
  }
}
