/*
 * Checks submitted form data against the required fields of a trigger's form after the base
 * command has checked access to the trigger. The base execute passes the loaded trigger to
 * execute, which only stores it. postcondition then checks the stored data map, skipping triggers
 * without a form.
 */
package prisato.businessprocessmanagement.commands;

import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcessTrigger;
import flux.logging.Logger;

import prisato.Master;
import prisato.businessprocessmanagement.BusinessProcessTriggerImpl;
import prisato.businessprocessmanagement.XhtmlRendererImpl;
import prisato.logging.messages.BusinessProcess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.security.auth.Subject;

public class CheckFormCommand extends BusinessProcessCommand {
	private BusinessProcessTrigger bpt;
	private Map data;

	protected void execute(Connection con, FlowChart flowChart,
			BusinessProcessTriggerImpl bpt, Logger log) throws SQLException, EngineException {
		this.bpt = bpt;
	}
	/**
	 * Repeats the store step using the chart and trigger already held in fields.
	 */
	protected void executeWithConnection(Connection con, Logger log)
	throws EngineException, SQLException {
		execute(con, flowChart, (BusinessProcessTriggerImpl) bpt, log);
	}

	protected void postcondition() throws EngineException {
		super.postcondition();
		if(bpt.getForm() == null) return;
		(new XhtmlRendererImpl()).verifyRequiredFields(bpt.getForm().getFormComponent(), data);
	}

	public CheckFormCommand(Master master, String flowChartName,
			String businessProcessTrigger, Subject subject, Map data) {
		super(master, flowChartName, businessProcessTrigger, subject, "confirm",
				BusinessProcess.confirmNdc(flowChartName,
						businessProcessTrigger));
		// Kept until postcondition.
		this.data = data;
	}
}
