/*
 * Single-method contract returning an Iterator from a connection, last flow chart name and count.
 */
package prisato.store.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public interface RetrievalStrategy {
    public Iterator getNextNFlowCharts(Connection con, String lastFlowChartName,long count) throws SQLException;
}
