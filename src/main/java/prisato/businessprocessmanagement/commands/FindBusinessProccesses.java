/*
 * Looks up pending business process triggers in a namespace for a set of participants and wraps
 * them, together with the open connection, in a BusinessProcessResultImpl that becomes the command
 * result. precondition normalizes the namespace and validates each participant.
 * performSecurityChecks turns on a read-permission check. execute performs that check, then adds
 * the group name to the namespace and queries the store.
 */
package prisato.businessprocessmanagement.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.ErrorMessages;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.StringUtil;
import prisato.businessprocessmanagement.BusinessProcessResultImpl;
import prisato.enginecommands.CommandUtil;
import prisato.enginecommands.NamespaceCommand;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.BusinessProcess;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

/**
 *
 * @command-name findBusinesssProcesses
 * @command-return flux.bpm.BusinessProcessIterator
 */
public class FindBusinessProccesses extends TransactionalCommand {
    /**
     * Replaced twice: first by the verified form in precondition, then by the group-qualified form
     * in execute.
     */
    private String namespace;
    private final Set participants;
    private final Subject subject;
    /**
     * False unless performSecurityChecks is called; when true, execute requires read permission on
     * the namespace.
     */
    private boolean performSecurityCheck;

    /**
     * The connection is handed to the result object, so the command does not close it after
     * execute.
     */
    protected boolean closeConnection() {
        return false;
    }

    protected void execute(Connection con, Logger log)
        throws SQLException, EngineException {
        if (performSecurityCheck) {
            // Permission is checked against the namespace before CommandUtil adds the group name
            // to it.
            AccessController.checkPermission(
                new NamespacePermission(
                    FlowchartToNamespace.convert(namespace),
                    "read"));
        }

        this.namespace = CommandUtil.addGroupName(master, con, namespace);

        result = new BusinessProcessResultImpl(
            participants,
            master,
            con,
            master.getStore().findPendingBusinessProcessTriggers(
                con,
                subject,
                namespace,
                participants,
                log));
    }

    protected void performSecurityChecks() {
        performSecurityCheck = true;
    }

    protected void precondition() throws EngineException {
        super.precondition();
        namespace = NamespaceCommand.verifyNamespaceThrowEngineException(
                        namespace);

        // Participants must be present and non-empty; a null or empty set raises
        // IllegalArgumentException rather than EngineException.
        if (participants != null && !participants.isEmpty()) {
            Iterator it = participants.iterator();

            while (it.hasNext()) {
                String s = (String) it.next();
                StringUtil.verifyString(s, "participant");
            }

            // The verified namespace must be absolute: "/orders" passes and "orders" fails.
            if (!namespace.startsWith("/")) {
                throw new EngineException(
                    ErrorMessages.makeFlowChartNameMustStartWithSlash());
            }
        } else {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("participant"));
        }
    }

    /**
     * Constructor for FindBusinessProccesses.
     */
    public FindBusinessProccesses(
        Master master,
        Subject subject,
        String namespace,
        Set participants) {
        // Registers the administrator method name, the argument values and the iterator return
        // type with the base command.
        super(master,
            "flux.businessprocessmanagement.BusinessProcessAdministrator.findBusinesssProcesses",
            new Class[] {
                java.lang.String.class, java.lang.String.class
            },
            new Object[] { namespace, participants },
            flux.bpm.BusinessProcessIterator.class,
            BusinessProcess.findNdc(
                namespace,
                master.getEngine().getSubjectManager().getUsername()));
        this.namespace = namespace;
        this.participants = participants;
        this.subject = subject;
    }
}
