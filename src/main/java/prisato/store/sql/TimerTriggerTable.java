/*
 * Maps timer trigger records to the TIMER_TRIGGER table. The constructor declares nine columns
 * besides the inherited key column, getInsertStatement builds a parameterized insert for one
 * record, and find reads one row back into a TimerTriggerImpl.Timer_Trigger. Values are bound by
 * position on insert and read by column name.
 */
package prisato.store.sql;

import flux.logging.Logger;

import prisato.TimerTriggerImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class TimerTriggerTable extends Table {

  public final Column lateTimeWindow,
      scheduledTriggerDate, endDate, endTimeExpression, totalCount,
      runningCount, actualTriggerDate, timeExpression, makeupFiring;

  /**
   * The parameters shadow the column fields, so the SQL refers to columns through this;
   * placeholders are bound in column-list order, and timeExpressionPk goes into the timeExpression
   * column.
   */
  public Statement getInsertStatement(long pk,  String lateTimeWindow,
                        long scheduledTriggerDate, long endDate,
                        String endTimeExpression, long totalCount,
                        long runningCount, long actualTriggerDate,
                        long timeExpressionPk, boolean makeupFiring)
       throws SQLException {

    // Ten columns and ten placeholders; adding a column means changing both lists and the bindings
    // below together.
    Statement s = new Statement(dbInfo,
        "INSERT INTO " +toString() +" (" +this.pk + "," + this.lateTimeWindow +
        "," +this.scheduledTriggerDate +"," +this.endDate +"," +
        this.endTimeExpression +"," +this.totalCount +"," +this.runningCount +
        "," +this.actualTriggerDate +"," +timeExpression + "," +
        this.makeupFiring + ") VALUES(?,?,?,?,?,?,?,?,?,?)"
    );

    s.setLong(1, pk);
    s.setString(2, lateTimeWindow);
    s.setLong(3, scheduledTriggerDate);
    s.setLong(4, endDate);
    s.setString(5, endTimeExpression);
    s.setLong(6, totalCount);
    s.setLong(7, runningCount);
    s.setLong(8, actualTriggerDate);
    s.setLong(9, timeExpressionPk);
    s.setBoolean(10, makeupFiring);

    return s;
  }

  /**
   * Returns null when no row has the given key; only the first matching row is read.
   */
  public TimerTriggerImpl.Timer_Trigger find(Connection con, long pk) throws SQLException {
    PreparedStatement ps = con.prepareStatement(
        "SELECT * FROM " +toString() + " WHERE " + this.pk + " = ?"
    );

    ps.setLong(1, pk);
    ResultSet rs = ps.executeQuery();
    TimerTriggerImpl.Timer_Trigger tt = null;

    if (rs.next()) {
      tt = new TimerTriggerImpl.Timer_Trigger();
      tt.late_time_window = rs.getString(lateTimeWindow.toString());
      tt.scheduled_trigger_date = rs.getLong(scheduledTriggerDate.toString());
      tt.end_date = rs.getLong(endDate.toString());
      tt.end_time_expression = rs.getString(endTimeExpression.toString());
      tt.total_count = rs.getLong(totalCount.toString());
      tt.running_count = rs.getLong(runningCount.toString());
      tt.actual_trigger_date = rs.getLong(actualTriggerDate.toString());
      tt.makeup_firing = rs.getBoolean(makeupFiring.toString());
    }

    ps.close();
    return tt;
  }

  public TimerTriggerTable(DatabaseInfo dbInfo, String prefix, Logger log) {
    super(dbInfo, "TIMER_TRIGGER", prefix, log);

    // late_time_window, end_time_exp and abstract_timexp are declared with null where the other
    // columns pass TableValidator.NOT_NULL.
    lateTimeWindow = makeColumn(dbInfo, "late_time_window", Types.VARCHAR, null, log);
    scheduledTriggerDate = makeColumn(dbInfo, "scheduled_t_date", Types.BIGINT,
                                      TableValidator.NOT_NULL, log);
    endDate = makeColumn(dbInfo, "end_date", Types.BIGINT,
                                      TableValidator.NOT_NULL, log);
    endTimeExpression = makeColumn(dbInfo, "end_time_exp", Types.VARCHAR, null, log);
    totalCount = makeColumn(dbInfo, "total_count", Types.BIGINT,
                                      TableValidator.NOT_NULL, log);
    // The runningCount field is backed by a column named remaining_count, so generated SQL and
    // result-set lookups use that name.
    runningCount = makeColumn(dbInfo, "remaining_count", Types.BIGINT,
                                      TableValidator.NOT_NULL, log);
    actualTriggerDate = makeColumn(dbInfo, "actual_t_date", Types.BIGINT,
                                      TableValidator.NOT_NULL, log);
    timeExpression = makeColumn(dbInfo, "abstract_timexp", Types.BIGINT, null, log);
    makeupFiring = makeColumn(dbInfo, "makeup_firing", Types.BIT,
                                      TableValidator.NOT_NULL, log);
  }
}
