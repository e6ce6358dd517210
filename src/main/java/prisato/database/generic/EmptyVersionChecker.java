package prisato.database.generic;

import prisato.database.VersionChecker;

/**
 * VersionChecker implementation that doesn't attempt to verify a JDBC driver's version in any way.
 *
 */

public class EmptyVersionChecker extends VersionChecker {

  /**
   * Accepts any version string, even null, and never throws.
   */
  public void checkVersion(String driverVersion) {
  }

}
