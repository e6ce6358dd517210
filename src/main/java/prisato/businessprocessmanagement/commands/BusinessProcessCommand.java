/*
 * Base for commands that act on one business process trigger of a flow chart for a logged-in user
 * or an external participant. precondition checks the login and the shape of the names. The final
 * execute(Connection, Logger) may check write permission, then resolves the stored chart name and
 * loads the chart. It confirms the named action is a trigger the caller may act on and is the
 * current action in the right state. Only then does it call the subclass's execute with the loaded
 * chart and trigger. The constructor sets the fields and execute rewrites flowChartName, so
 * subclasses see the resolved name.
 */
package prisato.businessprocessmanagement.commands;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcessTrigger;
import flux.file.FileActionException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.StringUtil;
import prisato.businessprocessmanagement.BusinessProcessTriggerImpl;
import prisato.enginecommands.CommandUtil;
import prisato.enginecommands.TransactionalCommand;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

public abstract class BusinessProcessCommand extends TransactionalCommand {
	/**
	 * The name as the caller gave it, before any group name is added; used in error messages and
	 * as the loaded chart's name.
	 */
	protected String flowChartNameWithoutGroup;
	protected String flowChartName;
	protected String bPTriggerName;
	protected String externalParticipant;
	protected Subject subject;
	protected FlowChart flowChart;
	/**
	 * Off unless a subclass calls performSecurityChecks before execute runs.
	 */
	private boolean performSecurityCheck;

	/**
	 * Example: "/a/b" passes, "a/b" fails for the missing leading slash, and "/a/" fails as a
	 * namespace rather than a chart.
	 */
	protected void precondition() throws EngineException, FileActionException {
		super.precondition();
		verifyLogin();
		StringUtil.verifyString(flowChartName, "flowChartName");
		StringUtil.verifyString(bPTriggerName, "businessProcessTriggerName");
		if (!flowChartName.startsWith("/"))
			throw new EngineException(ErrorMessages
					.makeFlowChartNameMustStartWithSlash());
		if (flowChartName.endsWith("/"))
			throw new EngineException(ErrorMessages
					.makeFlowChartNotNamespaceError());
	}

	private final void verifyLogin() throws EngineException {

		if (subject == null)
			throw new EngineException(ErrorMessages.makeNotLoggedInError());
	}

	protected void performSecurityChecks() {
		this.performSecurityCheck = true;
	}

	protected final void execute(Connection con, Logger log)
			throws SQLException, EngineException {
		// Captured before getFlowChartName replaces flowChartName; the permission check uses the
		// caller's name, not the resolved one.
		flowChartNameWithoutGroup = flowChartName;
		if (performSecurityCheck)
			AccessController.checkPermission(new NamespacePermission(
					FlowchartToNamespace.convert(flowChartName),
					"write"));
		flowChartName = getFlowChartName(con);
		flowChart = master.getStore().getOneFlowChart(con, flowChartName, true,
				true, log);
		// A missing chart is reported under the caller's name. A found chart is renamed to that
		// name, so later code sees it without the added group part.
		if (flowChart == null)
			throw new EngineException(ErrorMessages
					.makeFlowChartDoesNotExistError(flowChartNameWithoutGroup));
		((FlowChartImpl) flowChart)
				.setNameWithoutCheckingForDollarSign(flowChartNameWithoutGroup);
		BusinessProcessTriggerImpl bpt = verifyAction(flowChart
				.getAction(bPTriggerName), con);
		// Even a permitted trigger is refused unless the store says it is the chart's current
		// action in the correct state.
		if (master.getStore().isBpTriggerCurrentActionAndInCorrectState(con,
				flowChartName, bpt.getId()) == false) {
			throw new EngineException(ErrorMessages
					.makeSpecifiedBpTriggerIsNotCurrentAction(bPTriggerName));
		}
		execute(con, flowChart, bpt, log);
	}

	private final String getFlowChartName(Connection con) throws SQLException, EngineException {
		// The text "null" counts as no external participant, the same as a null reference.
		// Internal users get the group name added; an external participant's name is used as
		// given.
		if (externalParticipant == null || "null".equals(externalParticipant)) // need to check the string
												// null
			return CommandUtil.addGroupName(master, con, flowChartName);
		// external participants have to specify the full flowchart including
		// the group name.
		return flowChartName;
	}

	protected abstract void execute(Connection con, FlowChart flowChart,
			BusinessProcessTriggerImpl bpt, Logger log) throws SQLException,
			EngineException;

	/**
	 * An external participant must be in the trigger's external participant list. Otherwise the
	 * claimer, when set and not already listed, is appended to the list from getParticipants, and
	 * verifyParticipant checks the current user against it.
	 */
	private final BusinessProcessTriggerImpl verifyAction(Action action,
			Connection con) throws EngineException, SQLException {
		if (!(action instanceof BusinessProcessTrigger))
			throw new EngineException(ErrorMessages
					.makeSpecifiedActionNotABusinessProcessTrigger(bPTriggerName));
		BusinessProcessTriggerImpl businessProcessTrigger = (BusinessProcessTriggerImpl) action;
		if (externalParticipant != null && !"null".equals(externalParticipant)) { // note - the
												// external
												// participant
												// is passed
												// in as
												// string
												// null
			if (!businessProcessTrigger.getExternalParticipants().contains(
					externalParticipant))
				throw new EngineException(
						ErrorMessages
								.makeExternalParticipantNotParticipant(
										bPTriggerName, externalParticipant));
		} else {
			List participants = businessProcessTrigger.getParticipants();
			String claimer = businessProcessTrigger.getClaimer();
			if (claimer != null && !claimer.equalsIgnoreCase("")
					&& !participants.contains(claimer))
				participants.add(claimer);
			verifyParticipant(participants, con);
		}
		return businessProcessTrigger;
	}

	/**
	 * The store expands the participants into user names for the group. The current user passes on
	 * the first case-insensitive match, for example ADMIN against admin; no match throws.
	 */
	protected void verifyParticipant(List participants, Connection con)
			throws EngineException, SQLException {
		Set allParticipantUserNames = master.getStore()
				.getAllParticipantUserNames(participants, con,
						CommandUtil.getGroupName(master));

		String username = master.getEngine().getSubjectManager().getUsername();
		Iterator it = allParticipantUserNames.iterator();
		while (it.hasNext()) {
			String participantsUsername = (String) it.next();
			if (participantsUsername.equalsIgnoreCase(username)) {
				return;
			}
		}
		throw new EngineException(ErrorMessages.makeCurrentUserNotParticipant(
				bPTriggerName, username));
	}

	/**
	 * Turns a ClassNotFoundException into NoClassDefFoundError.
	 */
	static Class classForName(java.lang.String className) {
		try {
			return java.lang.Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new java.lang.NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * String class cached on first constructor use.
	 */
	static private Class stringClass;

	/**
	 * Runs with no external participant.
	 */
	public BusinessProcessCommand(Master master, String flowChartName,
			String businessProcessTrigger, Subject subject, String methodName,
			String ndc) {
		this(master, flowChartName, businessProcessTrigger, null, subject,
				methodName, ndc);
	}

	public BusinessProcessCommand(Master master, String flowChartName,
			String businessProcessTrigger, String externalParticipant,
			Subject subject, String methodName, String ndc) {
		// The method name is prefixed with the administrator's qualified name, for example "claim"
		// becomes "flux.businessprocessmanagement.BusinessProcessAdministrator.claim". It is
		// described as taking two String arguments, the chart name and trigger name.
		super(master, new StringBuffer(
				"flux.businessprocessmanagement.BusinessProcessAdministrator.")
				.append(methodName).toString(), new Class[] {
				stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
				stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) }, new Object[] {
				flowChartName, businessProcessTrigger }, null, ndc);
		this.flowChartName = flowChartName;
		this.bPTriggerName = businessProcessTrigger;
		this.externalParticipant = externalParticipant;
		this.subject = subject;
	}

}
