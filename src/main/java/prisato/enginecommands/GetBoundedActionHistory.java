/*
 * Returns an iterator over the action history under a namespace, filtered by a date range and
 * optionally by action name, once the caller holds read permission. The namespace gets the
 * caller's group prefix before it reaches the store. The bounds are passed to the store unchanged,
 * and null bounds are the store's to interpret.
 */
package prisato.enginecommands;

import flux.ActionHistoryIterator;
import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

public class GetBoundedActionHistory extends NamespaceCommand {

    private static final String METHOD_NAME = "flux.Engine.getActionHistory";

    private Date upperBound;

    private Date lowerBound;

    private String actionName;

    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        if (performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(FlowchartToNamespace.convert(namespace), namespaceAction));
        }
        String newNamespace = CommandUtil.addGroupName(master, con, namespace);
        // A null action name picks the store overload without an action filter, so history for
        // every action in the namespace is returned.
        if (actionName != null) {
            result = master.getStore().getActionHistoryIterator(con, newNamespace, actionName, lowerBound, upperBound);
        } else {
            result = master.getStore().getActionHistoryIterator(con, newNamespace, lowerBound, upperBound);
        }
    }

    public GetBoundedActionHistory(Master master, String namespace, String actionName, Date lowerBound, Date upperBound) {
        super(master, METHOD_NAME, new Class[] { String.class }, new Object[] { namespace }, ActionHistoryIterator.class,
                ClientNdcMessages.getActionHistory(namespace, actionName, lowerBound, upperBound), namespace, "read");
        this.actionName = actionName;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

}
