/*
 * Carries out business-process operations for the currently logged-in user by building command
 * objects around the engine's master and running them, nearly all with security checks. Web
 * confirmation runs in three stages. WebConfirmPreconditions reads the flow chart name, trigger
 * name and external participant from the submitted form and can report a cancel. FindFormCommand
 * then turns the form into variable additions, and Confirm or ConfirmWithJoin acts on them. Find
 * methods build a participant set of user and role names and return the iterator the find command
 * produces. Construction fails unless the engine's BPM module is enabled.
 */
package prisato.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.BusinessProcessIterator;
import flux.bpm.BusinessProcessTrigger;
import flux.bpm.FileData;
import flux.security.User;

import prisato.EngineImpl;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.bpm.InternalBusinessProcessAdministrator;
import prisato.businessprocessmanagement.commands.CheckFormCommand;
import prisato.businessprocessmanagement.commands.Claim;
import prisato.businessprocessmanagement.commands.Confirm;
import prisato.businessprocessmanagement.commands.ConfirmWithJoin;
import prisato.businessprocessmanagement.commands.FindBusinessProccesses;
import prisato.businessprocessmanagement.commands.FindBusinessProcessesForOwner;
import prisato.businessprocessmanagement.commands.FindBusinessProcessesForTemplate;
import prisato.businessprocessmanagement.commands.FindFormCommand;
import prisato.businessprocessmanagement.commands.GetFileContents;
import prisato.businessprocessmanagement.commands.WebConfirmPreconditions;
import prisato.security.SubjectManager;
import prisato.security.commands.GetOneUser;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BusinessProcessAdministratorImpl implements InternalBusinessProcessAdministrator {
    public static final String FLOW_CHART_NAME="FLOW_CHART_NAME";
    public static final String TRIGGER_NAME="TRIGGER_NAME";
    public static final String EXTERNAL_PARTICIPANT="EXTERNAL_PARTICIPANT";
    /**
     * Supplies the security subject handed to the commands that take one.
     */
    private final SubjectManager subjects;

    private Master master;

    public void claim(String flowChartName, String businessProcessTriggerName) throws EngineException, RemoteException {
        (new Claim(master, flowChartName, businessProcessTriggerName, subjects.getSubject(),this.getCurrentlyLoggedInUsername())).runWithSecurityChecks();
    }

    public void confirm(String flowChartName, String businessProcessTriggerName) throws EngineException {
        // Confirming without data passes an empty map rather than null to both commands.
        confirm(flowChartName, businessProcessTriggerName, new HashMap());
    }

    /**
     * The form check runs first, so if it throws, Confirm never executes and nothing is confirmed.
     * The same processData map goes to both commands.
     */
    public void confirm(String flowChartName, String businessProcessTriggerName, Map processData) throws EngineException {
        (new CheckFormCommand(master, flowChartName, businessProcessTriggerName, subjects.getSubject(), processData)).runWithSecurityChecks();
        (new Confirm(master, flowChartName, businessProcessTriggerName, null, processData, subjects.getSubject())).runWithSecurityChecks();
    }

    private final WebConfirmPreconditions getWebConfirmCommand(Map form) throws EngineException {
        WebConfirmPreconditions command = new WebConfirmPreconditions(master, new Object[]{form});
        command.runWithSecurityChecks();
		return command;
	}

	private final FindFormCommand getFindFormCommand(WebConfirmPreconditions command, Map form) throws EngineException {
		FindFormCommand findForm=new FindFormCommand(master, command.getFlowChartName(), command.getTriggerName(), command.getExternalParticipant(), subjects.getSubject(), form);
		findForm.runWithSecurityChecks();
		return findForm;
	}

    /**
     * A cancel reported by the preconditions ends the call quietly, without finding the form or
     * confirming.
     */
    public void confirm(Map form) throws EngineException, RemoteException {
        WebConfirmPreconditions command = getWebConfirmCommand(form);
        if (command.isCancel())
            return;
		FindFormCommand findForm=getFindFormCommand(command, form);
		
        (new Confirm(master, command.getFlowChartName(), command.getTriggerName(), command.getExternalParticipant(), findForm.getVariableManagerAdditions(), subjects.getSubject())).runWithSecurityChecks();
    }

    /**
     * Participants are the username plus every role the role membership adapter reports for that
     * user, so the search covers work assigned directly or through any role.
     */
    public BusinessProcessIterator find(String namespace) throws EngineException, RemoteException {
        Set participants=new HashSet();
        participants.add(this.getCurrentlyLoggedInUsername());
        participants.addAll(master.getRoleMembershipAdapter().getRoles(getCurrentlyLoggedInUsername()));
        return this.getBusinessProcessIterator(namespace, participants);
    }

    /**
     * Each requested role must be non-empty and must be one the current user belongs to; otherwise
     * an EngineException names the offending role before any search runs. When userIncluded is
     * true, the username is added to the caller's own set, so that set must be mutable and keeps
     * the new entry.
     */
    public BusinessProcessIterator find(String namespace, Set roles, boolean userIncluded) throws EngineException, RemoteException {
        Set usersRoles=this.getCurrentlyLoggedInUser().getRoles();
        for (Iterator iterator = roles.iterator(); iterator.hasNext();)
        {
            String role= (String) iterator.next();
            if (role==null || role.equals(""))
            {
                throw new EngineException(ErrorMessages.makeNullOrEmptyError("role"));
            }
            else if (!usersRoles.contains(role))
            {
                throw new EngineException(ErrorMessages.makeUserDoesNotBelongToRoleError(role));
            }
        }
        if (userIncluded)
        {
            roles.add(getCurrentlyLoggedInUsername());
        }
        return getBusinessProcessIterator(namespace, roles);
    }

    public BusinessProcessIterator findByTemplateName(String templateName) throws EngineException, RemoteException
    {
        FindBusinessProcessesForTemplate find=new FindBusinessProcessesForTemplate(master, templateName);
        find.runWithSecurityChecks();
        return (BusinessProcessIterator) find.getCommandResult();
    }

    public BusinessProcessIterator findByOwner() throws EngineException, RemoteException
    {
        FindBusinessProcessesForOwner find=new FindBusinessProcessesForOwner(master);
        find.runWithSecurityChecks();
        return (BusinessProcessIterator) find.getCommandResult();
    }

    public byte[] getFileContents(FileData fileData) throws EngineException {
	    GetFileContents command=new GetFileContents(master, new Object[]{fileData});
	    command.runWithSecurityChecks();
        return command.getContents();
	}

	/**
	 * Returns null without running any command when the engine has no chooser, and also on cancel.
	 * Otherwise ConfirmWithJoin produces a BPTJoinResult, and marking it ready releases a thread
	 * waiting in waitUntilReady. getBpt(true) then blocks for up to about five seconds for a
	 * trigger and returns null if none arrives.
	 */
	public BusinessProcessTrigger confirmWithJoin(Map form) throws EngineException, RemoteException {
		if ( master.getEngine().getChooser()==null ) return null;
		WebConfirmPreconditions command = getWebConfirmCommand(form);
	    if (command.isCancel())
			return null;
		FindFormCommand findForm=getFindFormCommand(command, form);
		ConfirmWithJoin confirmWithJoin= new ConfirmWithJoin(master, command.getFlowChartName(), command.getTriggerName(), command.getExternalParticipant(), findForm.getVariableManagerAdditions(), subjects.getSubject());
		confirmWithJoin.runWithSecurityChecks();
		BPTJoinResult result = (BPTJoinResult)confirmWithJoin.getCommandResult();
		result.setReady();
		return result.getBpt(true);
	}

    /**
     * Loads the current user's record by name, skipping security checks. find uses this record's
     * roles to validate the requested roles.
     */
    private final User getCurrentlyLoggedInUser() throws EngineException
    {
        GetOneUser getOneUser=new GetOneUser(master, this.getCurrentlyLoggedInUsername());
        getOneUser.runWithoutSecurityChecks();
        return (User)getOneUser.getCommandResult();
    }

    /**
     * Reads the username from the engine's subject manager rather than from the subjects field
     * given to the constructor.
     */
    private final String getCurrentlyLoggedInUsername()
    {
        return master.getEngine().getSubjectManager().getUsername();
    }

    private final BusinessProcessIterator getBusinessProcessIterator(String namespace, Set participants)
            throws EngineException {
        FindBusinessProccesses find=new FindBusinessProccesses(master, subjects.getSubject(), namespace, participants);
        find.runWithSecurityChecks();
        return (BusinessProcessIterator) find.getCommandResult();
    }

    /**
     * Throws before any field is assigned when the BPM module is off, so no instance exists
     * without a master.
     */
    public BusinessProcessAdministratorImpl(EngineImpl engine, SubjectManager subjects) throws EngineException
    {
        if (!engine.isBpmModuleEnabled())
            throw new EngineException("The business process administrator is not available because Flux's BPM Module is not enabled. To enable Flux BPM, contact Flux Sales at sales@vendor.example or +1 (555) 010-0199.");
        master=engine.getMaster();
        this.subjects=subjects;
    }
}
