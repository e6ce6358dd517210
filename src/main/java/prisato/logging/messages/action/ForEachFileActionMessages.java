/*
 * Writes log lines while looping over files: the current count and file name at fine level,
 * skipped files at finer level, and a line when no more files match.
 */
package prisato.logging.messages.action;

import flux.logging.Logger;

public class ForEachFileActionMessages {

  /**
   * totalCount is a long and prints in plain decimal.
   */
  public static void currentCount(Logger log, Class clazz, long totalCount) {
    log.fine(new StringBuffer("Current file number is ").append(totalCount).toString());
  } // end currentCount()

  public static void skipFile(Logger log, Class clazz, String name) {
    log.finer(new StringBuffer()
        .append("Skip file")
        .append(name)
        .append(" because it was previously processes.")
      .toString()
    );
  } // end skipFile()

  public static void currentFile(Logger log, Class clazz, String fileName) {
    log.fine(new StringBuffer("Current file ").append(fileName).toString());
  } // end currentFile()

  public static void noMoreFiles(Logger log, Class clazz) {
    log.fine("No more file match.");
  } // end noMoreFiles()

  private ForEachFileActionMessages() {
  } // end Constructor

} // end ForEachFileActionMessages
