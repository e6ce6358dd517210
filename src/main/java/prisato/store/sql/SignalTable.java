/*
 * Maps the SIGNAL table, where each row holds one signal name and links it through one of four
 * BIGINT key columns: monitor, raise, clear or raised. Definition rows are written by appending
 * statements to a DatabaseScript, while raised signals are inserted and cleared at once on a live
 * Connection. Queries splice the string form of the table and column objects into SQL and bind
 * keys and names as parameters.
 */
package prisato.store.sql;

import flux.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

public class SignalTable extends Table {

   public final Column monitor, raise, clear, raisedSignals;
   private final Column name;

   /**
    * This table has four uses.
    * 1. Store the names of signals to monitor, associated with an ActionDev
    * 2. Store the names of signals to raise, associated with a FlowChart
    * 3. Store the names of signals to clear, associated with a FlowChart
    * 4. Store names of raised signals, associated with a FlowChart
    */
   public SignalTable(DatabaseInfo dbInfo, String prefix, Logger log) {
      super(dbInfo, "SIGNAL", prefix, log);

      monitor =
            makeColumn(dbInfo, "MONITOR", Types.BIGINT, null, log);

      raise = makeColumn(dbInfo, "RAISE", Types.BIGINT, null, log);
      clear = makeColumn(dbInfo, "CLEAR", Types.BIGINT, null, log);

      raisedSignals =
            makeColumn(dbInfo, "RAISED", Types.BIGINT, null, log);

      // Only the name is NOT NULL; the key columns a row does not use are left out of its insert.
      name = makeColumn(dbInfo, "NAME", Types.VARCHAR, TableValidator.NOT_NULL, log);
   }


   public void insertSignal(DatabaseScript script,
                            long signalPk,
                            Column foreignKeyColumn,
                            long fk,
                            String signal) {
      // The statement is only queued in the script, so nothing reaches the database until that
      // script is run.
      Statement statement = new Statement(dbInfo, "INSERT INTO " + this + "  (" + pk + "," +
                                          foreignKeyColumn + "," + name + ") VALUES(?,?,?)");
      statement.setLong(1, signalPk);
      statement.setLong(2, fk);
      statement.setString(3, signal);
      script.add(statement);
   }

   /**
    * Returns the names linked through the given column as a set, so repeated names collapse to one
    * entry, and a key with no rows gives an empty set.
    */
   public Set findSignals(Connection con, Column foreignKeyColumn, long actionPk) throws SQLException {
      PreparedStatement ps =
            con.prepareStatement("SELECT " + name + " FROM " + this +
                                 " WHERE " + foreignKeyColumn + " = ?");
      ps.setLong(1, actionPk);
      ResultSet rs = ps.executeQuery();
      Set signals = new HashSet();
      while (rs.next())
         signals.add(rs.getString(1));
      ps.close();
      rs.close();
      return signals;
   }

   public void delete(DatabaseScript script, Column foriegnKeyColumn, long actionPk) throws SQLException {
      script.add(getDeleteStatement(foriegnKeyColumn, actionPk));
   }

   public void raiseSignal(Connection con, long pk, long flowChartPk, String signal) throws SQLException {
      // this.pk names the table's key column, because the pk parameter shadows that field.
      PreparedStatement ps = con.prepareStatement("INSERT INTO " + this + "  (" + this.pk + "," +
                                                  raisedSignals + "," + name + ") VALUES(?,?,?)");
      ps.setLong(1, pk);
      ps.setLong(2, flowChartPk);
      ps.setString(3, signal);
      ps.executeUpdate();

   }

   public void clearSignals(Connection con, long flowChartPk, String signal) throws SQLException {
      // Only rows matching both flow chart and name are removed; for flow chart 7 with raised
      // names a and b, clearing a leaves b.
      PreparedStatement ps = con.prepareStatement("DELETE FROM " + this + " WHERE " + raisedSignals + " = ? AND "
                                                  + name + " = ?");
      ps.setLong(1, flowChartPk);
      ps.setString(2, signal);
      ps.executeUpdate();
   }

}
