/*
 * Maps the JOINING table, whose rows tie a flow to a ready row in queue order and track whether
 * that join has fired, and runs SQL over it on a caller's connection. Rows are inserted with fired
 * false; setFiredToTrue flips every row of a ready pk. Other methods look rows up by flow, by
 * ready pk or by the pair, lock a flow's rows with a no-op update, and delete by the pair.
 */
package prisato.store.sql;

import flux.logging.Logger;

import prisato.ErrorMessages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JoiningTable extends Table {

    public Column flow;
    public Column queue;
    public Column ready;
    private Column fired;
 
    /**
     * Returns the ready pk of the row with the lowest queue value for this flow, or null when the
     * flow has no rows. Only flow is matched.
     */
    public Number getReadyPkForThisJoin(Connection con,
                                      long flowChartPk, long flowPk)
        throws SQLException {
        // First ready row queued for this flow
        PreparedStatement ps = con.prepareStatement(
            "SELECT "+ready+" FROM "+this+" WHERE "+flow+" = ? ORDER BY "+queue+" ASC");
        ps.setLong(1, flowPk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return (Number)rs.getObject(1);
        }
        return null;
    }

    /**
     * Setting queue to itself changes no data but writes to, and so locks, every row of the flow.
     * Returns how many rows it touched.
     */
    public int sealFlowRowsForFlow(Connection con, long flowPk) throws SQLException {
        // No-op update that locks the rows of this flow
        PreparedStatement ps =
            con.prepareStatement("UPDATE "+this+" SET "+queue+" = "+queue+
                                 " WHERE "+flow+" = ?");
        ps.setLong(1, flowPk);
        return ps.executeUpdate();
    }

    public long deleteFlowForReadyPk(Connection con, 
                                     long readyPk,
                                     long flowPk)
        throws SQLException {
        PreparedStatement deletePs = con.prepareStatement(
            "DELETE FROM "+this+" WHERE "+
            ready+" = ? AND "+
            flow+" = ?");
        deletePs.setLong(1, readyPk);
        deletePs.setLong(2, flowPk);
        return deletePs.executeUpdate();
    }

    /**
     * Returns false both when no row exists for the pair and when the row's fired value is false.
     */
    public boolean hasJoinAlreadyFired(Connection con, long readyPk, long flowPk)
        throws SQLException {
        PreparedStatement ps = con.prepareStatement(
                                "SELECT "+fired+" FROM "+this+
                                " WHERE "+ready+"=?"+
                                " AND "+flow+"=?");
        ps.setLong(1, readyPk);
        ps.setLong(2, flowPk);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs.getBoolean(1);
        }
        return false;
    }


    /**
     * Counts rows for the ready pk across all flows. flowChartPk plays no part in the query.
     */
    public int getCount(Connection con,
                        long flowChartPk, long readyPk)
        throws SQLException {
        PreparedStatement ps = con.prepareStatement(
        "SELECT COUNT("+pk+")"+
        " FROM "+this+
        " WHERE "+ready+" = ? ");

       ps.setLong(1, readyPk);

       ResultSet rs = ps.executeQuery();

       int count = 0;
       if(rs.next()) {
           count = rs.getInt(1);
       }
        ps.close();

        return count;
    }

    /**
     * Marks every row of the ready pk as fired, whatever its flow.
     */
    public void setFiredToTrue(Connection con, long readyPk) throws SQLException {
        PreparedStatement ps = con.prepareStatement(
            "UPDATE "+this+" SET "+
            fired+"=?"+
            " WHERE "+ready+"=?");
        ps.setBoolean(1, true);
        ps.setLong(2, readyPk);
        ps.executeUpdate();
    }
    
    /**
     * The generated insert must take its values in the order pk, flow, ready, queue, fired. Any
     * row count other than 1 raises an SQLException.
     */
    public void insert(Connection con, long pk, long readyPk, 
                       long inFlowPk, long queueNum)
        throws SQLException {
        /* Insert into the table */
        PreparedStatement prepstmt = con.prepareStatement(makeInsertIntoTableSql());
        prepstmt.setLong(1, pk);
        prepstmt.setLong(2, inFlowPk);
        prepstmt.setLong(3, readyPk);
        prepstmt.setLong(4, queueNum);
        setFiredValue(prepstmt);
        int rows = prepstmt.executeUpdate();
        if (rows != 1) {
            throw new SQLException(ErrorMessages.makeSqlUpdateError(1, rows));
        }
        
    }

    /**
     * New rows always start with fired false, bound at index 5.
     */
    private final void setFiredValue(PreparedStatement prepstmt) throws SQLException {
        prepstmt.setBoolean(5, false);   
    }

    /**
     * All four added columns are NOT NULL, and fired is stored as a BIT.
     */
    public JoiningTable(DatabaseInfo dbInfo, String prefix, Logger log) {
        super(dbInfo, "JOINING", prefix, log);
        this.flow = makeColumn(dbInfo, "FLOW", Types.BIGINT, TableValidator.NOT_NULL, log);
        this.ready = makeColumn(dbInfo, "READY", Types.BIGINT, TableValidator.NOT_NULL, log);
        this.queue = makeColumn(dbInfo, "QUEUE", Types.BIGINT, TableValidator.NOT_NULL, log);
        this.fired = makeColumn(dbInfo, "FIRED", Types.BIT, TableValidator.NOT_NULL, log);
    }
}
