/*
 * Keeps named owners linked to a flow chart by its key; deleteByFlowChartPk queues a delete of
 * every owner of that flow chart onto the given DatabaseScript rather than executing it.
 */
package prisato.store.sql;

import flux.logging.Logger;

import java.sql.Connection;
import java.sql.Types;

public class BusinessProcessOwnerTable extends Table {
    public final Column flowChartPk;
    public final Column name;

    public void deleteByFlowChartPk(Connection con, DatabaseScript script, long flowChartPk) {
        Statement s = new Statement(dbInfo, "DELETE FROM " + toString() + " WHERE " + this.flowChartPk + " = ?");
        s.setLong(1, flowChartPk);
        script.add(s);
    }

    public BusinessProcessOwnerTable(DatabaseInfo dbInfo, String prefix, Logger log) {
        super(dbInfo, "BIZ_PROC_OWNR", prefix, log);
        this.flowChartPk = makeColumn(dbInfo, "FK_FLOW_CHART_PK", Types.BIGINT, TableValidator.NOT_NULL, log);
        this.name = makeColumn(dbInfo, "NAME", Types.VARCHAR, TableValidator.NOT_NULL, log);
    }
}
