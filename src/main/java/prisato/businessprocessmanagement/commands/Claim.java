/*
 * Records a user name as the claimer of a business process trigger. The base command checks login,
 * names and access to the trigger before execute runs. execute then requires the current user to
 * be a listed participant, the trigger not to wait for all to confirm, and no existing claimer. It
 * then writes the claim through the store.
 */
package prisato.businessprocessmanagement.commands;

import flux.EngineException;
import flux.FlowChart;
import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.StringUtil;
import prisato.businessprocessmanagement.BusinessProcessTriggerImpl;
import prisato.logging.messages.BusinessProcess;

import java.sql.Connection;
import java.sql.SQLException;

import javax.security.auth.Subject;

public class Claim extends BusinessProcessCommand {
	private final String nameToClaimAs;

	protected void execute(Connection con, FlowChart flowChart,
			BusinessProcessTriggerImpl bpt, Logger log) throws SQLException, EngineException {
		verifyParticipant(bpt.getParticipants(), con);
		if (bpt.getWaitForAllToConfirm()) {
			// These refusals are raised as SQLException, not EngineException.
			throw new SQLException(ErrorMessages.makeCannotClaimWaitForAllBPError());
		}
		if (bpt.getClaimer() != null) {
			throw new SQLException(ErrorMessages.makeAlreadyClaimedError(bpt
					.getClaimer()));
		}
		// flowChartName here is the resolved name the base execute stored, including any group
		// name.
		master.getStore().claimBPTrigger(con, flowChartName, bpt.getId(), nameToClaimAs);
	}
	protected void precondition() throws EngineException, FileActionException {
		super.precondition();
		nullParticipantCheck();
	}

	/**
	 * A null or empty claim name is rejected.
	 */
	private final void nullParticipantCheck() throws EngineException {
		if(StringUtil.isNullOrEmpty(nameToClaimAs))
			throw new EngineException(ErrorMessages.makeNullOrEmptyError("participant"));
	}
	public Claim(Master master, String flowChartName,
			String businessProcessTrigger, Subject subject, String nameToClaimAs) {
		super(master, flowChartName, businessProcessTrigger, subject, "claim",
				BusinessProcess.claimNdc(flowChartName,
						businessProcessTrigger));
		this.nameToClaimAs = nameToClaimAs;
	}
}
