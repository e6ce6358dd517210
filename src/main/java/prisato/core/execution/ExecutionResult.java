/*
 * Carries the outcome of one handler step back to its caller: whether the flow must wait for a
 * join, the flow and next action to continue with, the flow context to use, and the super state.
 * Values are stored as interface types and handed back cast to the engine's implementation
 * classes.
 */
package prisato.core.execution;

import flux.Action;
import flux.Flow;
import flux.FlowContext;

import prisato.FlowContextImpl;
import prisato.FlowImpl;
import prisato.core.superstate.AbstractSuperState;
import prisato.dev.ActionDev;

public class ExecutionResult {

  /**
   * True when this flow stops until the other flows reach the join.
   */
  private boolean isWaitingForJoin;
  private Flow currentFlow;
  private Action nextAction;
  private FlowContext flowContext;
  private AbstractSuperState superState;

  /**
   * Not set by the constructor, so it defaults to false; JoinHandler sets it true when the joining
   * flow arrives late.
   */
  private boolean changeShutDownPolicyToLatePolicy;

  public boolean isChangeShutDownPolicyToLatePolicy() {
    return changeShutDownPolicyToLatePolicy;
  }

  public void setChangeShutDownPolicyToLatePolicy(boolean changeShutDownPolicyToLatePolicy) {
    this.changeShutDownPolicyToLatePolicy = changeShutDownPolicyToLatePolicy;
  }

  public boolean isWaitingForJoin() {
    return isWaitingForJoin;
  }

  /**
   * The split handlers pass null here, and the cast lets null through; a non-FlowImpl value would
   * throw ClassCastException.
   */
  public FlowImpl getCurrentFlow() {
    return (FlowImpl) currentFlow;
  }

  public ActionDev getNextAction() {
    return (ActionDev) nextAction;
  }

  public FlowContextImpl getFlowContext() {
    return (FlowContextImpl) flowContext;
  }

  public AbstractSuperState getSuperState() {
    return superState;
  }

  public ExecutionResult(boolean isWaitingForJoin, Flow currentFlow, Action nextAction, FlowContext flowContext, AbstractSuperState superState) {
    this.isWaitingForJoin = isWaitingForJoin;
    this.currentFlow = currentFlow;
    this.nextAction = nextAction;
    this.flowContext = flowContext;
    this.superState = superState;
  }
}
