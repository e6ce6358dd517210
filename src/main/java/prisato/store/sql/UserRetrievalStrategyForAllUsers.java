package prisato.store.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public class UserRetrievalStrategyForAllUsers implements NItemRetrievalStrategy {
  private SqlStore store;

  /**
   * Returns an iterator of next <code>N</code> items from a database
   * connection.
   */
  public Iterator getNextNItems(Connection con, String lastUserId)
      throws SQLException {

    // Paging continues after lastUserId, and the store decides N.
    return store.getNextNUsers(con, lastUserId);
  }

  public UserRetrievalStrategyForAllUsers(SqlStore store) {
    this.store = store;
  }
}
