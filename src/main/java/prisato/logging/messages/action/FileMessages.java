/*
 * Builds log text for local and remote file work: found files, connection attempts, stream and
 * file creation, copy or move outcomes, parser setup and failures. Most methods return a string;
 * buildFileList instead writes a fixed line to the given Logger at finer level. The failure
 * messages for listing, directory creation and date substitution put the path first and the error
 * text on a new line after it.
 */
package prisato.logging.messages.action;

import flux.logging.Logger;

import java.util.List;
import java.util.Set;

public class FileMessages {

  /**
   * There are two overloads, so a List or a Set of names can be logged without conversion; both
   * print through the collection's toString.
   */
  public static String filesFound(List fileNameList) {
    return new StringBuffer("Found the following files: ")
      .append(fileNameList)
    .toString();
  } // end filesFound()

  /**
   * Same text as the List form; the order of names follows the Set's own iteration order.
   */
  public static String filesFound(Set fileNameList) {
    return new StringBuffer("Found the following files: ")
      .append(fileNameList)
    .toString();
  } // end filesFound()

  public static void buildFileList(Logger log, Class clazz) {
    log.finer("Build file list for processing.");
  } // end buildFileList()

  /**
   * Example: host h, port 2100 and user u give "Logging into h:2100 with username u."
   */
  public static String connectMessage(String hostname, int port, String username) {
    return new StringBuffer()
      .append("Logging into ")
      .append(hostname)
      .append(":")
      .append(port)
      .append(" with username ")
      .append(username)
      .append(".")
    .toString();
  } // end connectMessage()

  public static String makingInputStream(String file) {
    return new StringBuffer("Creating input stream for file: ").append(file).toString();
  } // end makingInputStream()

  public static String makingOutputStream(String file) {
    return new StringBuffer("Creating output stream for file: ").append(file).toString();
  } // end makingOutputStream()

  public static String createFile(String absolutePath) {
    return new StringBuffer("Creating file: ").append(absolutePath).toString();
  } // end createFile()

  public static String failedToConnect(String cause) {
    return new StringBuffer("Failed to connect due to: ").append(cause).toString();
  } // end failedToConnect()

  /**
   * The directory is wrapped in quotes, so an empty or space-padded path still shows clearly in
   * the log.
   */
  public static String sourceBaseDirectory(String baseDirectory) {
    return new StringBuffer()
      .append("Source base directory: \"")
      .append(baseDirectory)
      .append("\"")
    .toString();
  } // end sourceBaseDirectory()

  public static String sourceIncludes(Set includes) {
    return new StringBuffer("Source includes: ").append(includes).toString();
  } // end sourceIncludes()

  /**
   * The flag prints as true or false.
   */
  public static String sourceIssueCDCommandsMode(boolean isIssueCdCommandsMode) {
    return new StringBuffer("Source issue CD commands mode: ")
      .append(isIssueCdCommandsMode)
    .toString();
  } // end sourceIssueCDCommandsMode()

  public static String sourcePassiveMode(boolean isPassiveMode) {
    return new StringBuffer("Source passive mode: ")
      .append(isPassiveMode)
    .toString();
  } // end sourcePassiveMode()

  public static String successfulCopyMove(String sourcePath, String targetPath) {
    return new StringBuffer()
      .append("Successfully copied/moved source: ")
      .append(sourcePath)
      .append(" to target: ")
      .append(targetPath)
    .toString();
  } // end successfulCopyMove()

  public static String unsuccessfulCopyMove(String sourcePath, String targetPath) {
    return new StringBuffer()
      .append("Unable to copy/move source: ")
      .append(sourcePath)
      .append(" to target: ")
      .append(targetPath)
    .toString();
  } // end unsuccessfulCopyMove()

  public static String targetCleanupFailed() {
    return "Target cleanup failed.";
  } // end targetCleanupFailed()

  public static String sourceCleanupFailed() {
    return "Source cleanup failed.";
  } // end sourceCleanupFailed()

  public static String creatingFileEntryParser() {
    return "Creating file entry parser.";
  } // end creatingFileEntryParser()

  public static String failedToCreateFileEntryParser(String exceptionMessage) {
    return new StringBuffer("Failed to create the file entry parser due to: ")
      .append(exceptionMessage)
    .toString();
  } // end failedToCreateFileEntryParser()

  /**
   * The parameters come as message then path, but the text puts the path first and the message on
   * the next line.
   */
  public static String failedToListDirectory(String exceptionMessage, String path) {
    return new StringBuffer()
      .append("Failed to list files in ")
      .append(path)
      .append(".")
      .append("\n")
      .append(exceptionMessage)
    .toString();
  } // end failedToListDirectory()

  /**
   * The date text comes before the format symbols in the message, although the parameters list
   * them the other way round.
   */
  public static String unableToParseDate(String formatSymbols, String dateMod) {
    return new StringBuffer()
      .append("Could not parse ")
      .append(dateMod)
      .append(" with the Date Format Symbols ")
      .append(formatSymbols)
      .append(".")
    .toString();
  } // end unableToParseDate()

  /**
   * Here the path comes first both in the parameters and in the text, followed by a newline and
   * the error message.
   */
  public static String failedToCreateDirectory(String pathname, String exceptionMessage) {
    return new StringBuffer()
      .append("Unable to create directory ")
      .append(pathname)
      .append(".")
      .append("\n")
      .append(exceptionMessage)
    .toString();
  } // end failedToCreateDirectory()

  public static String failedDateSubstitution(String formattedFile, String errorMessage) {
    return new StringBuffer()
      .append("Failed to substitute Date in ")
      .append(formattedFile)
      .append(".")
      .append("\n")
      .append(errorMessage)
    .toString();
  } // end failedDateSubstitution()

  private FileMessages() {
  } // end Constructor

} // end FileMessages
