package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.Split;

import java.util.HashSet;
import java.util.Set;

/**
 * Splits a flow chart's path into parallel branches: every outbound flow is followed. It does
 * nothing itself.
 */
public class SplitImpl extends ActionImpl implements Split {

  /**
   * A new empty set is returned each call, so callers may modify it.
   */
  public Set getHiddenVariableNames() {
    return new HashSet();
  }

  /**
   * A split has at most one inbound and at least two outbound flows, and is no join point.
   */
  public void verify() throws EngineException {
    // Checked first, so a split that is a join point is reported as such even when its flow counts
    // are also wrong.
    if (isJoinPoint()) {
      throw new EngineException(ActionError.makeSplitActionIsJoinPointError(getName()));
    }

    if (getInFlows().size() > 1) {
      throw new EngineException(ActionError.makeTooManyInFlowsError(getName()));
    }

    // With fewer than two outbound flows there would be nothing to branch.
    if (getFlows().size() < 2) {
      throw new EngineException(ActionError.makeTooFewOutFlowsError(getName()));
    }
  }

  public Object execute(FlowContext flowContext) throws Exception {
    // Returns no result; the split has no work of its own.
    return null;
  }

  public SplitImpl(FlowChartImpl fc, String name) {
    super(fc, name);
  }

  public SplitImpl() {
    // The no-argument form binds the split to a new, empty flow chart under the name "Split".
    super(new FlowChartImpl(), "Split");
  }
}
