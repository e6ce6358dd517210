/*
 * Passes execution straight on with no store work. The result reports no join wait and carries the
 * flow, next action, flow context and super state given to the constructor.
 */
package prisato.core.execution;

import flux.Flow;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;

import prisato.Master;
import prisato.core.Assigned;
import prisato.core.superstate.AbstractSuperState;
import prisato.dev.ActionDev;

public class DefaultHandler extends AbstractExecutionHandler {
    
    public ExecutionResult execute() {
        return new ExecutionResult(false, flow, nextAction, flowContext, superState);
    }
    
    public DefaultHandler(final ActionDev currentAction, final ActionDev nextAction, final FlowContext currentFlowContext, final FlowContext lastFlowContext, final Flow flow, final FlowChart flowChart, final Assigned assigned, final AbstractSuperState superState, final Master master, final Logger log) {
        super(currentAction, nextAction, currentFlowContext, lastFlowContext, flow, flowChart, assigned, superState, master, log);
    }
}
