package prisato.enginecommands;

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

/**
 * Returns the number of flow chart runs in a namespace that did not finish successfully, optionally only the runs active
 * between two dates. This needs "read" permission.
 */
public class GetUnsuccessfulRunCount extends NamespaceCommand {
    private static final String METHOD_NAME = "flux.Engine.getUnsuccessfulRunCount";

    private final Date lowerBound;
    private final Date upperBound;

    protected void execute(final Connection con, final Logger log)
            throws SQLException, EngineException {
        if (this.performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(
                    FlowchartToNamespace.convert(this.namespace),
                    this.namespaceAction));
        }
        final String newNamespace =
                CommandUtil.addGroupName(this.master, con, this.namespace);
        this.result =
                new Long(this.master.getStore().getTableValidator().RUN_HISTORY_TABLE.getUnsuccessfulRunCount(
                        con,
                        newNamespace,
                        this.lowerBound,
                        this.upperBound));
    }

    public GetUnsuccessfulRunCount(final Master master, final String namespace) {
        super(
                master,
                METHOD_NAME,
                new Class[] { String.class },
                new Object[] { namespace },
                long.class,
                ClientNdcMessages.getRunCount(namespace),
                namespace,
                "read");
        this.lowerBound = null;
        this.upperBound = null;
    }

    public GetUnsuccessfulRunCount(
            final Master master,
            final String namespace,
            final Date lowerBound,
            final Date upperBound) {
        super(
                master,
                METHOD_NAME,
                new Class[] { String.class, Date.class, Date.class },
                new Object[] { namespace, lowerBound, upperBound },
                long.class,
                ClientNdcMessages.getRunCount(namespace, lowerBound, upperBound),
                namespace,
                "read");
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
