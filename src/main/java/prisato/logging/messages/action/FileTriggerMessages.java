/*
 * Writes log lines about files that a trigger found: plain sets at finer and fine levels, and FTP
 * files as a comma-separated list of their paths.
 */
package prisato.logging.messages.action;

import flux.logging.Logger;

import prisato.file.FtpFile;

import java.util.Iterator;
import java.util.Set;

public class FileTriggerMessages {

  public static void foundFiles(Logger log, Class clazz, Set searchedFiles) {
    log.finer(new StringBuffer("Found files ").append(searchedFiles).toString());
  } // end foundFiles()

  public static void newFiles(Logger log, Class clazz, Set searchedFiles) {
    log.fine(new StringBuffer("New files ").append(searchedFiles).toString());
  } // end newFiles()

  /**
   * Builds the path list by hand: the first path goes in with no separator, and each later path
   * with a leading ", ". Paths a and b give "a, b", and an empty set logs "New FTP files: " with
   * nothing after it.
   */
  public static void foundFtpFiles(Logger log, Set searchedFiles) {
    String files = new String();

    Iterator iter = searchedFiles.iterator();
    if (iter.hasNext()) {
      Object firstFile = iter.next();
      files = new StringBuffer()
        .append(files)
        .append(((FtpFile) firstFile).getPath())
      .toString();
    } // end if

    while (iter.hasNext()) {
      // Each element is cast to FtpFile, so any other type in the set throws ClassCastException.
      FtpFile info = (FtpFile) iter.next();
      files = new StringBuffer()
        .append(files)
        .append(", ")
        .append(info.getPath())
      .toString();
    } // end while
    log.fine(new StringBuffer("New FTP files: ").append(files).toString());
  } // end foundFtpFiles()

  private FileTriggerMessages() {
  } // end Constructor

} // end FileTriggerMessages
