package prisato.enginecommands;

import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;
import prisato.store.sql.RunHistoryTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Returns the number of flow chart runs in a namespace that did not finish successfully, optionally only the runs active
 * between two dates. This needs "read" permission.
 */
public class GetUnsuccessfulRunCount extends RunCountCommand {
    private static final String METHOD_NAME = "flux.Engine.getUnsuccessfulRunCount";

    protected long count(
            final RunHistoryTable table,
            final Connection con,
            final String namespace,
            final Date lowerBound,
            final Date upperBound) throws SQLException {
        // The namespace already has the group name, and the bounds may be null.
        return table.getUnsuccessfulRunCount(con, namespace, lowerBound, upperBound);
    }

    /**
     * This form has no bounds, so it passes null for both and records only the String parameter
     * type.
     */
    public GetUnsuccessfulRunCount(final Master master, final String namespace) {
        super(
                master,
                METHOD_NAME,
                new Class[] { String.class },
                new Object[] { namespace },
                ClientNdcMessages.getRunCount(namespace),
                namespace,
                null,
                null);
    }

    /**
     * Both overloads share METHOD_NAME. The recorded parameter types tell the two calls apart in
     * the audit record.
     */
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
                ClientNdcMessages.getRunCount(namespace, lowerBound, upperBound),
                namespace,
                lowerBound,
                upperBound);
    }
}
