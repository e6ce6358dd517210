/*
 * Extends the common event data with the flow chart name and the deadline, both fixed at
 * construction and exposed through the DeadlineExceededEvent getters; the Date is kept as passed.
 */
package prisato.logging.audittrail;

import flux.audittrail.server.DeadlineExceededEvent;

import java.util.Date;

public class  AbstractDeadlineEventImpl 
    extends AbstractAuditTrailEventImpl implements DeadlineExceededEvent {
        
    private String flowChartName;
    private Date deadline;
    
    public Date getDeadline() { return deadline; }
    public String getFlowChartName() { return flowChartName; }

    public AbstractDeadlineEventImpl( String name, String engineName,
    		String transactionId, String flowChartName, Date deadline ) {
    	super(name, engineName, transactionId);
    	this.flowChartName = flowChartName;
    	this.deadline = deadline;
    }
}
