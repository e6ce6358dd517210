/*
 * Maps the CHKPT table, where a row names its owner through the nullable FLOW or FLOW_CHART column
 * and holds NOT NULL PUBLISHER and MESSAGE_DEFINITION pks. The by-flow and by-flow-chart methods
 * pass the matching owner column to one private find or to the inherited delete helper, and
 * sizeByPublisher to the inherited size helper. Insert and delete come back as Statements for a
 * DatabaseScript, while find runs at once on the connection.
 */
package prisato.store.sql;

import flux.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CheckpointTable extends Table {

	public final Column flow;
	public final Column flowChart;
	public final Column messageDef;
	public final Column publisher;

	public Statement getDeleteByFlowChartStatement(long flowChart)
			throws SQLException {
		return getDeleteStatement(this.flowChart, flowChart);
	}

	public Statement getDeleteByFlowStatement(long flow) throws SQLException {
		return getDeleteStatement(this.flow, flow);
	}

	public CheckpointDo findByFlowChart(Connection con, long flowChartPk)
			throws SQLException {
		return find(con, this.flowChart, flowChartPk);
	}

	public CheckpointDo findByFlow(Connection con, long flowChartPk)
			throws SQLException {
		return find(con, this.flow, flowChartPk);
	}

	/**
	 * Returns the publisher and message definition pks of the first row whose owner column equals
	 * ownerPk, or null when none does.
	 */
	private final CheckpointDo find(Connection con, Column owner, long ownerPk)
			throws SQLException {
		PreparedStatement ps = con.prepareStatement(new StringBuffer(
				"SELECT * FROM ").append(this.toString()).append(
				" WHERE ").append(owner).append(" = ?").toString());
		ps.setLong(1, ownerPk);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			return new CheckpointDo(rs.getLong(this.publisher.toString()), rs
					.getLong(this.messageDef.toString()));
		}
		return null;
	}

	/**
	 * Binds pk, flow chart, flow, publisher and message definition in that order; a null owner pk
	 * goes through DatabaseUtils.setPossibleNullLong. The script argument is not used.
	 */
	public Statement getInsertStatement(DatabaseScript script, long pk,
			Long flowChartPk, Long flowPk, long publisherPk, long messageDefPk) {
		Statement ps = new Statement(this.dbInfo, new StringBuffer(
				"INSERT INTO ").append(this.toString()).append(" (").append(
				this.pk).append(",").append(this.flowChart).append(",").append(
				this.flow).append(",").append(this.publisher).append(",")
				.append(this.messageDef).append(") VALUES(?,?,?,?,?)")
				.toString());
		ps.setLong(1, pk);
		DatabaseUtils.setPossibleNullLong(this.dbInfo, ps, 2, flowChartPk);
		DatabaseUtils.setPossibleNullLong(this.dbInfo, ps, 3, flowPk);
		ps.setLong(4, publisherPk);
		ps.setLong(5, messageDefPk);

		return ps;
	}

	/**
	 * Counts the checkpoint rows that reference the given publisher pk.
	 */
	public long sizeByPublisher(Connection con, long publisher)
			throws SQLException {
		return super.size(con, this.publisher, publisher);
	}

	public CheckpointTable(DatabaseInfo dbInfo, String prefix, Logger log) {
		super(dbInfo, "CHKPT", prefix, log);
		this.flow = makeColumn(dbInfo, "FLOW", -5, null, log);
		this.flowChart = makeColumn(dbInfo, "FLOW_CHART", -5, null, log);
		this.messageDef = makeColumn(dbInfo, "MESSAGE_DEFINITION", -5,
				TableValidator.NOT_NULL, log);
		this.publisher = makeColumn(dbInfo, "PUBLISHER", -5,
				TableValidator.NOT_NULL, log);
	}

}
