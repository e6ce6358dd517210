package prisato.core.execution;

import flux.Flow;
import flux.FlowChart;
import flux.FlowContext;
import flux.FlowContextStatus;
import flux.SubState;
import flux.logging.Logger;

import prisato.ConditionImpl;
import prisato.FlowContextStatusImpl;
import prisato.FlowImpl;
import prisato.Master;
import prisato.core.Assigned;
import prisato.core.superstate.AbstractSuperState;
import prisato.dev.ActionDev;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.messages.JobMessages;

import java.util.Set;

public class JoinHandler extends AbstractJoinHandler {

  public JoinHandler(ActionDev currentAction, ActionDev nextAction,
                     FlowContext currentFlowContext, FlowContext lastFlowContext, Flow currentFlow, FlowChart flowChart,
                     Assigned assigned, AbstractSuperState superState, Master master, Logger log) {
    super(currentAction, nextAction, currentFlowContext, lastFlowContext, currentFlow, flowChart, assigned, superState,
      master, log);
  }

  /**
   * Handles a flow that arrives at a join. The first arrival sets up the join. Later arrivals
   * either merge into the joined context or, if late, drop out. The table lock is taken first, so
   * concurrent arrivals see a consistent joining row.
   */
  public ExecutionResult execute() throws Exception {

    boolean waitForJoin = false;
    boolean changeShutDownPolicyToLatePolicy = false;
    long inFlowPk = ((FlowImpl) flow).getId();

    //lock tables
    Number joiningReadyPk = lockTablesAndGetJoiningReadyPk(inFlowPk);
    // This flow's own ready row. When a join already exists, it may differ from joiningReadyPk,
    // which is the row that holds the joined context.
    long readyPk = assigned.getReadyPk();

    // Stays the incoming context unless a merge produces a new one. A late flow returns it
    // unchanged.
    FlowContext contextToReturn = flowContext;

    //Join is not setup
    if (joiningReadyPk == null) {
      log.fine(JobMessages.setupJoin(nextAction.getName()));
      // The join is keyed on this flow's ready row, so this row becomes the joining row that later
      // arrivals merge into.
      setupJoin(readyPk, nextAction, inFlowPk);

      //joining data and insert it
      FlowContext newContext = makeNewFlowContext();
      doFlowDataMapping((FlowImpl) flow, currentAction, nextAction, lastFlowContext, newContext);
      //update old records and inserted new ones with new data of ready table and call table.
      assigned.setFlowContextPk(newContext.getId());
      // The new context replaces the old one. Assigned, the ready row and the call stack are all
      // repointed to the new id, so none of them keeps referencing the removed context.
      removeFlowContext(lastFlowContext.getId());
      updateFlowContextInReady(readyPk, newContext);
      updateCallStackForJoin(assigned.getReadyPk(), newContext.getId());
      contextToReturn = newContext;
      // This is true on first arrival when this flow is the only one expected at the join.
      if (isJoinFinished(readyPk)) {
        updateForLateJoiningFlows(readyPk); 
        //the join table should be already properly updated!
        waitForJoin = false;

        log.fine(JobMessages.flowsJoined(nextAction.getName()));
        // no more actions in queue, flows has joined
        //Add to Audit trail
        AuditTrailUtils.auditStartingJobExecutionFlow(master.getAuditTrailLogger(), flowChart.getNameWithGroup(),
          contextToReturn, master.getTransactionId(), master.getEngineName());

      } else {
        waitForJoin = true;
      }
    } else { //there is a joining table entry
      long joiningReadyPkAslong = joiningReadyPk.longValue();
      // A late flow does not merge. Its joining entry, its late actions and its call stack entry
      // are removed, and a null next action ends this flow's path.
      if (isJoiningLate(joiningReadyPkAslong , inFlowPk)) { //This flow is late!
        //change shutdown policy
        changeShutDownPolicyToLatePolicy = true;

        //remove current flow from joining table
        removeFlowFromJoiningTable(joiningReadyPk.longValue(), inFlowPk);

        //remove late action(s)
        removeLate(joiningReadyPkAslong, inFlowPk);

        //remove this flow from call stack
        removeFromCallStack(readyPk);

        waitForJoin = false;
        log.fine(JobMessages.flowIsLate(currentAction.getName(), nextAction.getName()));
        // The JOIN flow built for the result also receives this null.
        nextAction = null;

      } else { //not late
        //remove current flow from joining table
        removeFlowFromJoiningTable(joiningReadyPk.longValue(), inFlowPk);
        //get the joined context from ready
        Number contextToUsePk = getFlowContextFromReady(joiningReadyPkAslong);

        //join data and insert it
        FlowContext newContext = makeNewFlowContext(flowChart, contextToUsePk.longValue(), null, log);
        // The new context is seeded from the context already stored on the joining row. This
        // flow's data is then mapped on top of it, so the result accumulates every arrival's data.
        updateCallStackForJoin(assigned.getReadyPk(), newContext.getId());
        doFlowDataMapping((FlowImpl) flow, currentAction, nextAction, lastFlowContext, newContext);

        // This flow completed the join. Its own ready row carries on with the merged context, and
        // the joining row is removed.
        if (isJoinFinished(joiningReadyPkAslong)) {
          //update old records and inserted new ones with new data of ready table and call table.
          assigned.setFlowContextPk(newContext.getId());
          removeFlowContext(lastFlowContext.getId());
          updateFlowContextInReady(readyPk, newContext);
          contextToReturn = newContext;
          updateForLateJoiningFlows(joiningReadyPkAslong);
          waitForJoin = false;

          //remove old row in ready table
          removeFromReadyTable(joiningReadyPkAslong);
          
          log.fine(JobMessages.flowsJoined(nextAction.getName()));
          // no more actions in queue, flows has joined
          //Add to Audit trail
          AuditTrailUtils.auditStartingJobExecutionFlow(master.getAuditTrailLogger(), flowChart.getNameWithGroup(),
            contextToReturn, master.getTransactionId(), master.getEngineName());

          Set flowContextStatuses = flowChart.getFlowContextStatuses();
          FlowContextStatus fcsOld = flowChart.getFlowContextStatus();
          // Registers a FIRING status for the next action under the merged context. The priorities
          // are copied from the chart's current status.
          FlowContextStatusImpl fcs = new FlowContextStatusImpl(nextAction.getName(), fcsOld.getPriority(),
            fcsOld.getEffectivePriority(), superState.toString(), SubState.FIRING.toString(), contextToReturn.getId(), null);
          flowContextStatuses.add(fcs);

        } else { // Join is not finished
          //remove old data in ready table
          Number contextToRemove = getFlowContextFromReady(joiningReadyPkAslong);
          // The joining row's previous context is superseded by newContext, so it is deleted
          // before the row is repointed.
          if (contextToRemove != null) {
            removeFlowContext(contextToRemove.longValue());
          }
          //update ready row and remove the ready row of this flow

          updateFlowContextInReady(joiningReadyPkAslong, newContext);
          // The join is still pending, so this flow's own row is dropped. Only the joining row
          // survives to collect the remaining arrivals.
          removeFromReadyTable(readyPk);
          waitForJoin = true;
          log.fine(JobMessages.pendingJoin(nextAction.getName()));
        }
      }

    }

    // The returned flow is always a synthetic JOIN flow with condition TRUE that leads to
    // nextAction.
    ExecutionResult result = new ExecutionResult(waitForJoin,
      new FlowImpl(FlowImpl.FlowType.JOIN_TYPE, null, nextAction, new ConditionImpl("TRUE")),
      nextAction, contextToReturn, superState);
    result.setChangeShutDownPolicyToLatePolicy(changeShutDownPolicyToLatePolicy);

    return result;
  }
}
