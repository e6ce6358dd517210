/*
 * Implements signal storage on top of SignalTable and SqlStore. Monitor, raise and clear lists are
 * written by queuing statements in a DatabaseScript, each name getting its own key from
 * store.getNextPk(). A list is replaced by deleting all rows for its owner key and then inserting
 * the new set. Raised signals are written, cleared and read on a live Connection, and raising one
 * also updates the store's ready table for the flow chart by name.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.dev.ActionDev;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SignalsEnabled implements Signal {

   private SignalTable signalTable;
   private SqlStore store;

   /**
    * Signals to monitor are inserted by the ActionDev id.
    */
   public void insertSignalsToMonitor(DatabaseScript script, long actionPk, Set signalsToListenFor) throws SQLException {
      insertSignal(script, signalTable.monitor, actionPk, signalsToListenFor);
   }

   /**
    * Signals to raise are inserted by the FlowChart id.
    */
   public void insertSignalsToRaise(DatabaseScript script, long flowPk, Set signalsToRaise) throws SQLException {
      insertSignal(script, signalTable.raise, flowPk, signalsToRaise);
   }

   /**
    * Signals to clear are inserted by the FlowChart id.
    */
   public void insertSignalsToClear(DatabaseScript script, long flowPk, Set signalsToClear) throws SQLException {
      insertSignal(script, signalTable.clear, flowPk, signalsToClear);
   }

   /**
    * Signals to monitor are loaded by the ActionDev id.
    */
   public Set loadSignalsToMonitor(Connection con, long actionPk) throws SQLException {
      return signalTable.findSignals(con, signalTable.monitor, actionPk);
   }

   /**
    * Signals to raise are loaded by the FlowChart id.
    */
   public Set loadSignalsToRaise(Connection con, long flowPk) throws SQLException {
      return signalTable.findSignals(con, signalTable.raise, flowPk);
   }

   /**
    * Signals to clear are loaded by the FlowChart id.
    */
   public Set loadSignalsToClear(Connection con, long flowPk) throws SQLException {
      return signalTable.findSignals(con, signalTable.clear, flowPk);
   }

   public void modifySignalsToMonitor(DatabaseScript script, ActionDev action) throws SQLException {
      // The action's own id is the owner key, and its current monitor set replaces whatever was
      // stored under that id.
      modifySignals(script, signalTable.monitor, action.getId(), action.getSignalsToMonitor());
   }

   public void modifySignalsToClear(DatabaseScript script, Connection con,
                                    long flowId, Set signalsToClear) throws SQLException {
      modifySignals(script, signalTable.clear, flowId, signalsToClear);

   }

   public void modifySignalsToRaise(DatabaseScript script, Connection con,
                                    long flowId, Set signalsToRaise) throws SQLException {
      modifySignals(script, signalTable.raise, flowId, signalsToRaise);
   }


   public void deleteSignalsToMonitor(DatabaseScript script, List actionPks, SqlFlowChartDeleter deleter) {
      // Removes the monitor rows for every key in the list through one store call.
      store.delete(script, signalTable, signalTable.monitor, actionPks);
   }

   public void deleteSignalsToRaise(DatabaseScript script, List flowPks, SqlFlowChartDeleter deleter) {
      store.delete(script, signalTable, signalTable.raise, flowPks);
   }

   public void deleteSignalsToClear(DatabaseScript script, List flowPks, SqlFlowChartDeleter deleter) {
      store.delete(script, signalTable, signalTable.clear, flowPks);
   }

   public void deleteRaisedSignals(Connection con, long flowChartPk) throws SQLException {
      signalTable.delete(con, signalTable.raisedSignals, flowChartPk);
   }

   public void raiseSignal(Connection con, long pk, String flowChartName, long flowChartPk, String signal) throws SQLException {
      // The signal row is inserted before the ready table update, both on the same connection.
      signalTable.raiseSignal(con, pk, flowChartPk, signal);
      store.updateReadyTableForRaisedSignal(con, flowChartName);
   }


   private final void insertSignal(DatabaseScript script,
                                   Column column,
                                   long fk,
                                   Set signalsToListenFor) throws SQLException {

      // An empty set adds nothing; each element is cast to String, so the set must hold only
      // strings.
      for (Iterator it = signalsToListenFor.iterator(); it.hasNext();) {
         String s = (String) it.next();
         signalTable.insertSignal(script, store.getNextPk(), column, fk, s);
      }
   }

   private final void modifySignals(DatabaseScript script,
                                    Column foriegnKeyColumn,
                                    long foriegnKey,
                                    Set newSignals) throws SQLException {
      // The delete is queued before the inserts, so the old rows for this key are dropped and the
      // new set remains. For example, replacing {x} with {x, y} for key 5 queues one delete for
      // key 5 and two inserts. An empty new set simply clears the key.
      signalTable.delete(script, foriegnKeyColumn, foriegnKey);
      insertSignal(script, foriegnKeyColumn, foriegnKey, newSignals);
   }


   public void clearSignal(Connection con, long flowChartPk, String signal) throws SQLException {
      signalTable.clearSignals(con, flowChartPk, signal);
   }

   public void clearSignals(Connection con, long flowChartPk) throws SQLException {
      // Removes every raised signal of the flow chart, unlike clearSignal, which removes rows for
      // a single name.
      signalTable.delete(con, signalTable.raisedSignals, flowChartPk);
   }

   public Set findRaisedSignals(long flowChartPk, Logger log) throws EngineException {
      return store.findRaisedSignals(flowChartPk, log);
   }

   public SignalsEnabled(SqlStore store) {
      this.store = store;
      // The table is taken from the store's table validator, so the store must provide it before
      // this constructor runs.
      signalTable = this.store.getTableValidator().SIGNAL_TABLE;
   }
}
