/*
 * Marks a point where at least two incoming flows merge into at most one outgoing flow. Both
 * constructors make it a transaction break and join point, verify rejects any other shape, and
 * execute does nothing and returns null.
 */
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.Join;

import java.util.HashSet;
import java.util.Set;

public class JoinImpl extends ActionImpl implements Join {

  public Set getHiddenVariableNames() {
    return new HashSet();
  }

  public void verify() throws EngineException {
    if (!isJoinPoint()) {
       throw new EngineException(ActionError.makeJoinActionNotJoinPointError(getName()));
    }

    if (getInFlows().size() < 2) {
      throw new EngineException(ActionError.makeTooFewInFlowsError(getName()));
    }

    if (getFlows().size() > 1) {
      throw new EngineException(ActionError.makeTooManyOutFlowsError(getName()));
    }
  }

  public Object execute(FlowContext flowContext) throws Exception {
    return null;
  }

  public JoinImpl(FlowChartImpl fc,String name) {
    super(fc,name);
    this.setTransactionBreak(true);
    this.setJoinPoint(true);
  }

  public JoinImpl() {
    super(new FlowChartImpl(),"Join");
    this.setTransactionBreak(true);
    this.setJoinPoint(true);
  }
}
