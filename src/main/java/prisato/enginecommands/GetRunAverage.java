/*
 * Returns the average run time in milliseconds recorded for a namespace, read from the run-average
 * table through the store's table validator. It rejects an empty namespace after the inherited
 * preconditions. It then checks read permission on the namespace when enabled, queries with the
 * group-prefixed namespace, and boxes the long answer.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.file.FileActionException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.StringUtil;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class GetRunAverage extends NamespaceCommand {
    private static final String METHOD_NAME = "flux.Engine.getRunAverage";

    protected void precondition() throws EngineException, FileActionException {
        super.precondition();
        StringUtil.verifyNotEmtpy(this.namespace, "namespace");
    }

    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException {

        if (this.performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(
                    FlowchartToNamespace.convert(this.namespace),
                    this.namespaceAction));
        }

        final String newNamespace =
                CommandUtil.addGroupName(this.master, con, this.namespace);
        // Boxed in a Long because the result field holds an object, while the return type handed
        // to the superclass is the primitive long.
        this.result =
                new Long(this.master.getStore().getTableValidator().RUN_AVERAGE_TABLE.getNamespaceRunAverageInMillis(
                                                                    con,
                                                                    newNamespace));
    }

    public GetRunAverage(final Master master, final String namespace) {
        super(
                master,
                METHOD_NAME,
                new Class[] { String.class },
                new Object[] { namespace },
                long.class,
                ClientNdcMessages.getRunAverage(namespace),
                namespace,
                "read",
                true);
    }
}
