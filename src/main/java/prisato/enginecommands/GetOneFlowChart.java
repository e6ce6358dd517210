/*
 * Loads a single flow chart by its exact name, optionally inside an explicitly named group.
 * precondition rejects names that end in a slash or hold wildcard characters. execute checks read
 * permission on the given name, builds the full stored name, and returns the store's flow chart.
 * An explicit group name requires security checks to be on, the group to exist in the group table,
 * and the caller to hold AdministratorPermission; otherwise the usual CommandUtil group prefix is
 * used.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChart;
import flux.logging.Logger;
import flux.security.AdministratorPermission;
import flux.security.NamespacePermission;

import prisato.ErrorMessages;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class GetOneFlowChart extends NamespaceCommand {
    private static final String METHOD_NAME = "flux.Engine.get";
    private String groupName = null;

    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException {

        if (this.performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(
                    FlowchartToNamespace.convert(this.namespace),
                    this.namespaceAction));
        }

        // The permission check above uses the bare name; only the store lookup sees the
        // group-prefixed one.
        final String newNamespace = addGroupNameToNamespace(con);
        this.result = this.master.getStore().getFlowChart(con, newNamespace,
                                                          log);
    }

    /**
     * Checks the group name, and adds it to the namespace if necessary.
     * 
     * @return Namespace with group name added, if necessary.
     */
    private final String addGroupNameToNamespace(final Connection con)
            throws EngineException, SQLException {
        if (this.groupName != null) {
            if (!this.performSecurityCheck) {
                throw new EngineException(ErrorMessages
                        .makeSecurityMustBeEnabledForThisMethodError(METHOD_NAME));
            }

            if (!this.master.getStore().getTableValidator().GROUP_TABLE.exists(
                                                                      con,
                                                                      this.groupName)) {
                throw new EngineException(ErrorMessages
                        .makeFailedToFindGroupOrRoleError(true,
                                                          this.groupName));
            }

            // Runs after the group is confirmed to exist, so an unknown group fails with a lookup
            // error even for a non-administrator.
            AccessController.checkPermission(new AdministratorPermission());

            // A leading slash is not doubled: group "g" with "/a/b" gives "/g/a/b", and with "a/b"
            // it also gives "/g/a/b".
            if (this.namespace.startsWith("/")) {
                return "/" + this.groupName + this.namespace;
            }
            return "/" + this.groupName + "/" + this.namespace;
        }
        return CommandUtil.addGroupName(this.master, con, this.namespace);
    }

    /**
     * Makes sure the namespace does not end with '/' and does not contain any
     * wildcard characters.
     */
    protected void precondition() throws EngineException {
        // This override does not call super.precondition(), so only these checks run, and a
        // failure raises IllegalArgumentException rather than EngineException.
        if (this.namespace.endsWith("/")
                || containsWildCardsExceptDollarSign(this.namespace)
                || containsDatabaseWildCards(this.namespace)) {
            throw new IllegalArgumentException(
                    ErrorMessages
                            .makeInvalidFlowChartNamespaceEndsWithSlashOrHasWildcardCharacter(this.namespace));
        }
    }

    public GetOneFlowChart(
            final Master master,
            final String flowChartName,
            final String groupName,
            final boolean accountForSubFlowChart) {
        super(
                master,
                METHOD_NAME,
                new Class[] { String.class },
                new Object[] { flowChartName },
                FlowChart.class,
                ClientNdcMessages.getNdc(flowChartName),
                flowChartName,
                "read",
                true);
        this.groupName = groupName;
    }
}
