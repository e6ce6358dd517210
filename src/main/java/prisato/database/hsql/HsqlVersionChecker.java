/*
 * Rejects HSQLDB driver versions below 1.7.2 by comparing the first three dot-separated numbers in
 * order, treating missing parts as zero.
 */
package prisato.database.hsql;

import prisato.ErrorMessages;
import prisato.database.VersionChecker;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class HsqlVersionChecker extends VersionChecker {

  private static final int[] MINIMUM_VERSION = {1, 7, 2};

  /**
   * For "1.7.1" the array is [1,7,1], and the third part is lower, so it throws. "1.8" becomes
   * [1,8,0] and returns on the second part. "1.7.2" passes the loop without throwing.
   */
  public void checkVersion(String version) throws SQLException {
    int[] versionAsArray = convertVersion(version);
    for (int i = 0; i < versionAsArray.length; i++) {
      if (versionAsArray[i] < MINIMUM_VERSION[i]) {
        throw new SQLException(ErrorMessages.makeHsqlVersionError(version));
      }
      if (versionAsArray[i] > MINIMUM_VERSION[i]) {
        return;
      }
    }
  }

  private final int[] convertVersion(String version) {
    int[] array = initializeArray();
    StringTokenizer st = new StringTokenizer(version, ".");
    copyVersionToArray(st, array);
    return array;
  }

  private final void copyVersionToArray(StringTokenizer st, int[] array) {
    // Tokens after the third are ignored. A non-numeric token makes Integer.valueOf throw
    // NumberFormatException.
    int max = getMaxNumberOfTokens(st);
    for (int i = 0; i < max; i++) {
      array[i] = Integer.valueOf(st.nextToken()).intValue();
    }
  }

  private final int getMaxNumberOfTokens(StringTokenizer st) {
    int max = MINIMUM_VERSION.length;
    if (st.countTokens() < max) {
      max = st.countTokens();
    }
    return max;
  }

  private final int[] initializeArray() {
    int[] array = new int[MINIMUM_VERSION.length];
    for (int i = 0; i < array.length; i++) {
      array[i] = 0;
    }
    return array;
  }

}
