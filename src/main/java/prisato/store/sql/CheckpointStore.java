/*
 * Persists checkpoints, each linking a flow or flow chart to a publisher and a stored message
 * definition, on top of CheckpointTable and SqlMessageDefinition. Deletes and inserts are queued
 * on a caller-supplied DatabaseScript, with the owned message definition removed or stored through
 * the same script. The update methods execute a delete script and then a separate insert script,
 * so an update replaces the old checkpoint. find reads the row, resolves the publisher name
 * through the messaging store and loads the message definition before setting both on the flow or
 * flow chart.
 */
package prisato.store.sql;

import flux.Flow;
import flux.messaging.RuntimeMessageDefinition;

import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.messaging.PublisherImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CheckpointStore {

	/**
	 * Stores and removes the message definitions that checkpoint rows point to; built from the
	 * same SqlStore.
	 */
	private SqlMessageDefinition messageDefStore;
	private SqlStore store;

	// delete
	public void deleteByFlow(Connection con, DatabaseScript script, long flowPk)
			throws SQLException {
		CheckpointTable table = this.store.getTableValidator().CHECKPOINT_TABLE;
		// The lookup of the referenced message definition runs now, while the checkpoint row still
		// exists; the row delete is queued after its removal in the same script.
		deleteMessageDefinition(con, script, table.flow, flowPk);
		script.add(table.getDeleteByFlowStatement(flowPk));
	}

	public void deleteByFlowChart(Connection con, DatabaseScript script,
			long flowChartPk) throws SQLException {
		CheckpointTable table = this.store.getTableValidator().CHECKPOINT_TABLE;
		deleteMessageDefinition(con, script, table.flowChart, flowChartPk);
		script.add(table.getDeleteByFlowChartStatement(flowChartPk));
	}

	// find
	public void find(Connection con, Flow flow, long ownerPk)
			throws SQLException {
		CheckpointDo cp = this.store.getTableValidator().CHECKPOINT_TABLE
				.findByFlow(con, ownerPk);
		// Without a checkpoint row the flow is left unchanged.
		if (cp != null) {
			flow.setCheckpoint(getPublisherName(con, cp.publisherPk),
					this.messageDefStore.get(con, cp.messageDef));
		}
	}

	public void find(Connection con, FlowChartImpl fc, long ownerPk)
			throws SQLException {
		CheckpointDo cp = this.store.getTableValidator().CHECKPOINT_TABLE
				.findByFlowChart(con, ownerPk);
		if (cp != null) {
			fc.setFinalCheckpoint(getPublisherName(con, cp.publisherPk),
					this.messageDefStore.get(con, cp.messageDef));
		}
	}

	// insert
	public void insertOnFlow(Connection con, DatabaseScript script,
			long flowPk, String publisherName,
			RuntimeMessageDefinition messageDef) throws SQLException {
		// A flow checkpoint passes a null flow chart pk and a flow chart checkpoint a null flow
		// pk, so only one owner column is filled.
		insert(con, script, null, new Long(flowPk), publisherName, messageDef);
	}

	public void insertOnFlowChart(Connection con, DatabaseScript script,
			long flowChartPk, String publisherName,
			RuntimeMessageDefinition messageDef) throws SQLException {
		insert(con, script, new Long(flowChartPk), null, publisherName,
				messageDef);
	}

	// update
	public void updateOnFlow(Connection con, long flowPk,
			String publisherName, RuntimeMessageDefinition messageDefinition)
			throws SQLException {
		DatabaseScript script = new DatabaseScript();
		deleteByFlow(con, script, flowPk);
		// The delete script runs before the insert script is built, so the old row and its message
		// definition are gone before the new ones are queued.
		script.execute(con);
		script = new DatabaseScript();
		insertOnFlow(con, script, flowPk, publisherName, messageDefinition);
		script.execute(con);
	}

	public void updateOnFlowChart(Connection con, long flowChartPk,
			String publisherName, RuntimeMessageDefinition messageDefinition)
			throws SQLException {
		DatabaseScript script = new DatabaseScript();
		deleteByFlowChart(con, script, flowChartPk);
		script.execute(con);
		script = new DatabaseScript();
		insertOnFlowChart(con, script, flowChartPk, publisherName,
				messageDefinition);
		script.execute(con);
	}

	// private stuff
	private final void deleteMessageDefinition(Connection con,
			DatabaseScript script, Column ownerColumn, long ownerPk)
			throws SQLException {
		CheckpointTable table = this.store.getTableValidator().CHECKPOINT_TABLE;
		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT ")
				.append(table.messageDef).append(" FROM ").append(table)
				.append(" WHERE ").append(ownerColumn).append(" = ?").append(
						this.store.getUpdateText()).toString());
		ps.setLong(1, ownerPk);
		ResultSet rs = ps.executeQuery();
		// Only the first matching row's message definition is removed.
		if (rs.next()) {
			this.messageDefStore.remove(con, script, rs.getLong(1));
		}
		ps.close();
	}

	private final void insert(Connection con, DatabaseScript script,
			Long flowChartPk, Long flowPk, String publisherName,
			RuntimeMessageDefinition messageDef) throws SQLException {
		// A missing publisher name or message definition means no checkpoint, so nothing is
		// queued.
		if (publisherName == null || messageDef == null) {
			return;
		}
		// The publisher is resolved first, so an unknown name throws SQLException before any
		// message definition is put on the script.
		long publisherPk = getPublisherPk(con, publisherName);
		// put returns the pk of the stored definition, which the new checkpoint row references.
		long messageDefPk = this.messageDefStore.put(con, script, messageDef);
		script
				.add(this.store.getTableValidator().CHECKPOINT_TABLE
						.getInsertStatement(script, this.store.getNextPk(),
								flowChartPk, flowPk, publisherPk, messageDefPk));
	}

	private final String getPublisherName(Connection con, long publisherPk)
			throws SQLException {
		PublisherImpl p = this.store.getMessagingStore().getByPk(con,
				publisherPk);
		return p.getName();
	}

	private final long getPublisherPk(Connection con, String publisherName)
			throws SQLException {
		PublisherImpl p = this.store.getMessagingStore().get(con, publisherName);
		if (p == null) {
			throw new SQLException(ErrorMessages
					.makePublisherDoesNotExists(publisherName));
		}
		return p.PK;
	}

	public CheckpointStore(SqlStore store) {
		this.store = store;
		this.messageDefStore = new SqlMessageDefinition(store);
	}

}
