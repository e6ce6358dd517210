/*
 * Records a participant's confirmation of a business process trigger and, once the confirmation
 * rule is met, asks the store to expedite the trigger. execute first checks required form fields,
 * attaches variable-cache listeners to the active transaction, then merges the submitted process
 * data into the flow chart's variables. The confirmer is either the current user or a supplied
 * external participant, and that choice also changes how the group name is derived. precondition
 * rejects null process data, and postcondition wakes threads waiting on the master.
 */
package prisato.businessprocessmanagement.commands;

import flux.EngineException;
import flux.FlowChart;
import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.Master;
import prisato.VariableManagerImpl;
import prisato.businessprocessmanagement.BusinessProcessTriggerImpl;
import prisato.businessprocessmanagement.XhtmlRendererImpl;
import prisato.enginecommands.CommandUtil;
import prisato.logging.messages.BusinessProcess;
import prisato.store.sql.VariableCacheListener;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

/**
 *
 * @command-name confirm
 */
public class Confirm extends BusinessProcessCommand {
    /**
     * Submitted values keyed by variable name, merged into the flow chart's variable manager and
     * checked against the form's required fields; precondition rejects null.
     */
    private final Map processData;

    protected void execute(
        Connection con,
        FlowChart flowChart,
        BusinessProcessTriggerImpl bpt,
        Logger log)
        throws SQLException, EngineException {
        // Required-field checking happens only when the trigger carries a form; a trigger without
        // a form accepts any process data.
        if (bpt.getForm() != null) {
            new XhtmlRendererImpl().verifyRequiredFields(
                bpt.getForm().getFormComponent(),
                processData);
        }

        // Listeners for the flow chart's and the trigger's variable caches are attached to the
        // current transaction before any variable is changed below; the casts require the engine's
        // own implementation classes.
        master.getTransactionManager().getActiveTransaction().addListener(
            new VariableCacheListener(
                ((VariableManagerImpl) flowChart.getVariableManager())
                    .getVariableCache(),
                ((FlowChartImpl) flowChart).getId(),
                flowChart.getName()));
        master.getTransactionManager().getActiveTransaction().addListener(
            new VariableCacheListener(
                ((VariableManagerImpl) bpt.getVariableManager())
                    .getVariableCache(),
                bpt.getId(),
                bpt.getName()));
        // Process data overwrites existing flow chart variables that have the same names.
        flowChart.getVariableManager().putAll(processData);

        String confirmer =
            master.getEngine().getSubjectManager().getUsername();
        String groupName;
        boolean isExternalParticipant = false;

        // The literal string "null" is treated the same as a missing external participant, so the
        // current user confirms and the group comes from CommandUtil.
        if (null == externalParticipant || "null".equals(externalParticipant)) {
            groupName = CommandUtil.getGroupName(master);
        } else {
            confirmer = externalParticipant;
            // The group is the first path segment of the flow chart name: "/sales/orders/approve"
            // becomes "sales/orders/approve", whose first slash is at index 5, giving "sales"; a
            // name without a second slash makes indexOf return -1 and substring throw.
            String flowChartNameWithoutLeadingSlash =
                flowChart.getName().substring(1);
            groupName =
                flowChartNameWithoutLeadingSlash.substring(
                    0,
                    flowChartNameWithoutLeadingSlash.indexOf("/"));
            isExternalParticipant = true;
        }

        // In wait-for-all mode the confirmer is added to the stored confirmation list, and the
        // flow continues only once every participant appears in it; confirmed names are
        // lowercased, so "Bob" matches participant "bob".
        if (bpt.getWaitForAllToConfirm()) {
            Set lowerCaseConfirmedUserNames =
                getLowerCaseConfirmedUserNamesSet(
                    con,
                    bpt,
                    confirmer,
                    isExternalParticipant,
                    log);
            Set allParticipants = getAllParticipantsSet(groupName, bpt, con);
            // Not everyone has confirmed yet, so return without expediting and leave the trigger
            // waiting for the rest.
            if (lowerCaseConfirmedUserNames.containsAll(allParticipants) ==
                false) {
                return;
            }
        } else {
            List confirmedSoFar = bpt.getConfirmedParticipants();

            // Otherwise one confirmation is enough; only the first confirmer is recorded, and
            // later confirmers leave the list unchanged.
            if (true == confirmedSoFar.isEmpty()) {
                confirmedSoFar.add(confirmer);
                bpt.setConfirmedParticipants(confirmedSoFar);
            }
        }
        continueFlow(con, bpt);
    }

    /**
     * Combines the group's participant user names from the store with the trigger's external
     * participants, lowercasing the external ones so they match the lowercased confirmation set.
     */
    private final Set getAllParticipantsSet(
        String groupName,
        BusinessProcessTriggerImpl bpt,
        Connection con)
        throws SQLException, EngineException {
        Set allParticipants =
            master.getStore().getAllParticipantUserNames(
                bpt.getParticipants(),
                con,
                groupName);
        Iterator it = bpt.getExternalParticipants().iterator();

        while (it.hasNext()) {
            String externalParticipant = (String) it.next();
            allParticipants.add(externalParticipant.toLowerCase());
        }

        return allParticipants;
    }

    /**
     * Adds the confirmer to the persisted confirmation list for this trigger and returns all
     * confirmed names lowercased, so names differing only in case collapse to one entry.
     */
    private final Set getLowerCaseConfirmedUserNamesSet(
        Connection con,
        BusinessProcessTriggerImpl bpt,
        String confirmer,
        boolean externalParticipant,
        Logger log)
        throws SQLException {
        Set lowerCaseConfirmedUserNames = new HashSet();
        Set confirmedUserNames =
            master.getStore().addPrincipalNameToConfirmationList(
                con,
                flowChartName,
                bpt.getId(),
                confirmer,
                externalParticipant,
                log);
        Iterator iterator = confirmedUserNames.iterator();

        while (iterator.hasNext()) {
            String s = (String) iterator.next();
            lowerCaseConfirmedUserNames.add(s.toLowerCase());
        }

        return lowerCaseConfirmedUserNames;
    }

    /**
     * Both confirmation paths end here; the store expedites the trigger identified by the flow
     * chart name and trigger id.
     */
    private final void continueFlow(Connection con, BusinessProcessTriggerImpl bpt)
        throws SQLException {
        master.getStore().expediteForConfirm(
            con,
            flowChartName,
            bpt.getId());
    }

    protected void precondition() throws EngineException, FileActionException {
        super.precondition();

        if (processData == null) {
            throw new EngineException(ErrorMessages.makeNullError("map"));
        }
    }

    /**
     * notifyAll wakes threads waiting on the master's monitor, and this happens before the
     * superclass's own postcondition runs.
     */
    protected void postcondition() throws EngineException {
        synchronized (master) {
            master.notifyAll();
        }

        super.postcondition();
    }

    /**
     * Routes the connection-based entry point to the execute(Connection, Logger) inherited from
     * the superclass.
     */
    protected void executeWithConnection(Connection con, Logger log)
        throws EngineException, SQLException {
        execute(con, log);
    }

    /**
     * Constructor for Confirm.
     */
    public Confirm(Master master, String flowChartName, String businessProcessTrigger, String externalParticipant, Map processData, Subject subject) {
        super(
            master,
            flowChartName,
            businessProcessTrigger,
            externalParticipant,
            subject,
            "confirm",
            BusinessProcess.confirmNdc(flowChartName, businessProcessTrigger));
        this.processData = processData;
    }
}
