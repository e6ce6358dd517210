/*
 * Fetches the next batch of users matching a fixed pattern by passing the stored pattern and the
 * caller's lastUserId to the store's getNextNUsersByPattern.
 */
package prisato.store.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public class UserRetrievalStrategyForPattern implements NItemRetrievalStrategy {
  private SqlStore store;
  private String pattern;

  /**
   * Returns an iterator of next <code>N</code> items from a database
   * connection.
   */
  public Iterator getNextNItems(Connection con, String lastUserId)
      throws SQLException {

    return store.getNextNUsersByPattern(con, pattern, lastUserId);
  }

  public UserRetrievalStrategyForPattern(SqlStore store, String pattern) {
    this.store = store;
    this.pattern = pattern;
  }
}
