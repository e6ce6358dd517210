/*
 * Base for server-side job events. It forwards name, engine name and transaction id to
 * AbstractAuditTrailEventImpl and wraps the given FlowContext in an AuditTrailFlowContextImpl.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.AuditTrailFlowContext;
import flux.audittrail.server.AbstractServerEvent;

import prisato.logging.audittrail.AbstractAuditTrailEventImpl;
import prisato.logging.audittrail.AuditTrailFlowContextImpl;

public abstract class AbstractJobEventImpl extends AbstractAuditTrailEventImpl implements AbstractServerEvent{
  private AuditTrailFlowContext  flowContext;

  /** access method for the flowContext property.
   *
   * @return   the current value of the flowContext property
   */
  public AuditTrailFlowContext getFlowContext() {
    return flowContext;
  }

  public void setFlowContext(FlowContext _flowContext){
    flowContext = _flowContext;
  }

  @Override
  public Long getFlowContextId(){
    // Needs the field to hold an AuditTrailFlowContextImpl, which the constructor ensures. An
    // object of another type stored through setFlowContext makes this cast throw
    // ClassCastException.
    return new Long(((AuditTrailFlowContextImpl)flowContext).getFlowContextId());
  }

  public AbstractJobEventImpl(String name, FlowContext flowContext, String transactionId, String engineName) {
    // The parent takes engine name before transaction id, the reverse of this constructor's order.
    super(name, engineName, transactionId);
    this.flowContext = new AuditTrailFlowContextImpl(flowContext);
  }
}
