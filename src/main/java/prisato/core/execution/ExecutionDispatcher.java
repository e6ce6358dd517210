/*
 * Chooses the handlers for the flows that leave the current action and merges their results into
 * one. When there are several flows, init picks a split handler per flow. When there is one flow,
 * it picks a join handler or a default handler. When there are none, it builds a default handler
 * that carries only the flow context and the super state. execute then runs each handler in list
 * order and folds the results together.
 */
package prisato.core.execution;

import flux.Action;
import flux.Flow;
import flux.FlowChart;
import flux.FlowContext;
import flux.Trigger;
import flux.logging.Logger;

import prisato.FlowChartImpl;
import prisato.FlowImpl;
import prisato.Master;
import prisato.core.Assigned;
import prisato.core.superstate.AbstractSuperState;
import prisato.dev.ActionDev;
import prisato.logging.audittrail.AuditTrailUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ExecutionDispatcher implements ExecutionHandler {
    
    private ActionDev currentAction;
    private FlowContext flowContext;
    private FlowContext lastFlowContext;
    private FlowChartImpl flowChart;
    /**
     * Each element is cast to a Flow, and that flow's target action becomes a handler's next
     * action.
     */
    private Set nextActions;
    private Master master;
    private Logger log;
    private Assigned assigned;
    private AbstractSuperState superState;
    
    /**
     * waitForJoin is true if any handler waits, and the late policy is asked for if any handler
     * asks for it. The other result values come from the last handler run, so their order follows
     * the Set's iteration order.
     */
    public ExecutionResult execute() throws Exception {
        final List executions = init();
        boolean waitForJoin = false;
        boolean changeShutDownPolicyToLatePolicy = false;
        Action nextAct = null;
        Flow currentFlow = null;
        FlowContext context = flowContext;
        for(Iterator iterator = executions.iterator(); iterator.hasNext();) {
            final ExecutionHandler splitJoinHandler = (ExecutionHandler) iterator.next();
            // init built all the handlers before this loop, so reassigning superState below
            // changes only the returned result, not the super state the later handlers were given.
            final ExecutionResult result = splitJoinHandler.execute();
            waitForJoin |= result.isWaitingForJoin();
            changeShutDownPolicyToLatePolicy |= result.isChangeShutDownPolicyToLatePolicy();
            nextAct = result.getNextAction();
            currentFlow = result.getCurrentFlow();
            context = result.getFlowContext();
            superState = result.getSuperState();
        }
        final ExecutionResult dispatched = new ExecutionResult(waitForJoin, currentFlow, nextAct, context, superState);
        dispatched.setChangeShutDownPolicyToLatePolicy(changeShutDownPolicyToLatePolicy);
        return dispatched;
    }
    
    private final List init() {
        List executions = new ArrayList();
        // Several outgoing flows mean a split. Each flow gets its own handler, the join-aware
        // split handler when its target is a join point.
        if(nextActions.size() > 1) {
            for(Iterator iterator = nextActions.iterator(); iterator.hasNext();) {
                final Flow currentFlow = (Flow) iterator.next();
                ActionDev splitedAction = (ActionDev) currentFlow.getTargetAction();
                ExecutionHandler handler;
                if(splitedAction.isJoinPoint())
                    handler = new SplitThanJoinHandler(currentAction, splitedAction, flowContext, lastFlowContext, currentFlow, flowChart, assigned, superState, master, log);
                else
                    handler = new SplitHandler(currentAction, splitedAction, flowContext, lastFlowContext, currentFlow, flowChart, assigned, superState, master, log);
                executions.add(handler);
            }
        } else {
            if(nextActions.size() == 1) {
                final FlowImpl currentFlow = (FlowImpl) nextActions.iterator().next();
                ActionDev nextAction = (ActionDev) currentFlow.getTargetAction();
                ExecutionHandler handler = null;
                // A join point still gets a DefaultHandler when the current action is a Trigger
                // with the same name as the target, or when the flow is not of the default type.
                // Only a default-type flow that is not from a same-named trigger goes to
                // JoinHandler.
                if(nextAction != null && nextAction.isJoinPoint() && ((currentAction.getName().equals(nextAction.getName()) && currentAction instanceof Trigger) || !currentFlow.getType().equals(FlowImpl.FlowType.DEFAULT_TYPE))) {
                    handler = new DefaultHandler(currentAction, nextAction, flowContext, lastFlowContext, currentFlow, flowChart, assigned, superState, master, log);
                } else if(nextAction != null && nextAction.isJoinPoint()) {
                    // The audit trail entry is written here, while the handler is being chosen,
                    // before the JoinHandler has run.
                    AuditTrailUtils.auditFinishingJobExecutionFlow(master.getAuditTrailLogger(), flowChart.getNameWithGroup(), flowContext, master.getTransactionId(), master.getEngineName());
                    handler = new JoinHandler(currentAction, nextAction, flowContext, lastFlowContext, currentFlow, flowChart, assigned, superState, master, log);
                } else
                    handler = new DefaultHandler(currentAction, nextAction, flowContext, lastFlowContext, currentFlow, flowChart, assigned, superState, master, log);
                // A null target action falls through to the plain DefaultHandler, whose result
                // then carries a null next action.
                executions.add(handler);
            } else {
                // With no outgoing flows, only the flow context and the super state are passed.
                // The result then has no flow and no next action.
                executions.add(new DefaultHandler(null, null, flowContext, null, null, null, null, superState, null, null));
            }
        }
        return executions;
    }
    
    public ExecutionDispatcher(final FlowChart fChart, final ActionDev currentAction, final FlowContext currentContext, final FlowContext lastContext, final Set nextActions, final Assigned assigned, final Master master, final AbstractSuperState superState, final Logger log) {
        // The cast requires a FlowChartImpl, which every handler built by init receives.
        this.flowChart = (FlowChartImpl) fChart;
        this.currentAction = currentAction;
        this.flowContext = currentContext;
        this.lastFlowContext = lastContext;
        this.nextActions = nextActions;
        this.master = master;
        this.log = log;
        this.assigned = assigned;
        this.superState = superState;
    }
}
