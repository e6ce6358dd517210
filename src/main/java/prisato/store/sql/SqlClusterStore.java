/*
 * Wraps the cluster table from the TableValidator with operations keyed by engine instance. These
 * add an entry under a new key from the store, read or set an entry's state, refresh its
 * heartbeat, remove it, and switch all entries to start or stop. Times written here come from
 * System.currentTimeMillis().
 */
package prisato.store.sql;

import flux.Configuration;

import java.sql.Connection;
import java.sql.SQLException;

public class SqlClusterStore {

   private TableValidator tv;
   private SqlStore store;

   public SqlClusterStore(SqlStore store, TableValidator tv) {
      this.tv = tv;
      this.store = store;
   }

   public void addClusterEntry(Connection con, long instance, PossibleState state, Configuration config) throws SQLException {
      tv.CLUSTER_TABLE.insert(con, store.getNextPk(), instance, state, System.currentTimeMillis(), config);
   }

   public void failOverClusterTable(Connection con, long lastGoodDate) throws SQLException {
      // Removes entries by comparing their heartbeat with lastGoodDate, a millisecond time of the
      // kind written by updateHeartbeatForCluster.
      tv.CLUSTER_TABLE.deleteByHeartbeat(con, lastGoodDate);
   }

   public PossibleState getClusterCommand(Connection con, long engineInstance) throws SQLException {
      return tv.CLUSTER_TABLE.findState(con, engineInstance);
   }

   public void removeClusterEntry(Connection con, long engineInstance) throws SQLException {
      tv.CLUSTER_TABLE.deleteByInstance(con, engineInstance);
   }

   public void setClusterState(Connection con, long engineInstance, PossibleState state) throws SQLException {
      tv.CLUSTER_TABLE.updateStateForOneInstance(con, engineInstance, state);
   }

   public void startCluster(Connection con) throws SQLException {
      tv.CLUSTER_TABLE.updateStateToStart(con);
   }

   public void stopCluster(Connection con) throws SQLException {
      tv.CLUSTER_TABLE.updateStateToStop(con);
   }

   public void updateHeartbeatForCluster(Connection con, long engineInstance) throws SQLException {
      tv.CLUSTER_TABLE.updateHeartbeat(con, engineInstance, System.currentTimeMillis());
   }
}
