package prisato.database.generic;

import prisato.database.ConnectionGovernor;

/**
 * ConnectionGovernor that doesn't attempt to restrict access to a database
 * connection in any way.
 *
 */

public class EmptyGovernor implements ConnectionGovernor {

  /**
   * Returns immediately, so any number of threads may hold connections at once.
   */
  public void requestConnection() {
  }

  public void releaseConnection() {
  }

}
