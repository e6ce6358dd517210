/*
 * Formats log text for file copies and, in two methods, writes it straight to the given Logger: a
 * setup line at finer level and a warning listing the files that failed. The source and target
 * sets print through their toString.
 */
package prisato.logging.messages.action;

import flux.logging.Logger;

import java.util.Set;

public class FileCopyMessages {

  public static void setup(Logger log, Class clazz, String name) {
    log.finer(new StringBuffer("Setup ").append(name).toString());
  } // end setup()

  public static String sourceFiles(Set fileSet) {
    return new StringBuffer("Source files ").append(fileSet).toString();
  } // end sourceFiles()

  public static String targetFiles(Set targetFileSet) {
    return new StringBuffer("Target files ").append(targetFileSet).toString();
  } // end targetFiles()

  /**
   * Logs nothing when the failed set is empty, so a copy with no failures adds no warning;
   * otherwise the set's toString lists the files.
   */
  public static void failedFiles(Logger log, Class clazz, Set result) {
    if (!result.isEmpty()) {
      log.warning(new StringBuffer("These files failed to copy ")
                    .append(result)
                  .toString());
    } // end if
  } // end failedFiles()

  private FileCopyMessages() {
  } // end Constructor

} // end FileCopyMessages
