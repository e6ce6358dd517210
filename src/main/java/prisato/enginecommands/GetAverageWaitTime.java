package prisato.enginecommands;

import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Returns the average time, in milliseconds, that a flow chart or one of its actions waited before it started, or -1 when there is none.
 * Both bounds null means all runs. This needs "read" permission.
 */
public class GetAverageWaitTime extends RuntimeCommand {
    protected long read(
            final SqlStore store,
            final Connection con,
            final String namespace,
            final String actionName,
            final Date lowerBound,
            final Date upperBound) throws SQLException {
        // The store's value is returned unchanged. Null bounds are passed on as they are, and the
        // class comment takes that to mean all runs.
        return store.getAverageWaitTime(con, namespace, actionName, lowerBound, upperBound);
    }

    /**
     * The method name comes from the caller rather than a constant, so this class can be recorded
     * under different engine method names.
     */
    public GetAverageWaitTime(
            final Master master,
            final String methodName,
            final String namespace,
            final String actionName,
            final Date lowerBound,
            final Date upperBound) {
        super(
                master,
                methodName,
                namespace,
                actionName,
                lowerBound,
                upperBound,
                ClientNdcMessages.getAverageRuntime(namespace, actionName, lowerBound, upperBound));
    }
}
