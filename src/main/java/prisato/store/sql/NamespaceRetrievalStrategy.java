/*
 * Fixes a namespace and a SqlStore at construction and answers each request for the next flow
 * charts by asking the store for those in that namespace after the given last name; the
 * startingRow argument is not passed on.
 */
package prisato.store.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public class NamespaceRetrievalStrategy implements RetrievalStrategy {

    // Attributes
    private final String namespace;

    private final SqlStore sqlStore;

    // Constructors
    public NamespaceRetrievalStrategy(final SqlStore sqlStore, final String namespace) {
        this.sqlStore = sqlStore;
        this.namespace = namespace;
    }

    // Methods
    public Iterator getNextNFlowCharts(final Connection con, final String lastFlowChartName,
            final long startingRow) throws SQLException {
        return this.sqlStore.getNextNFlowChartsByNamespace(con, this.namespace, lastFlowChartName);
    }

}
