/*
 * Builds log text for running an external process: sync or async mode, the environment, the
 * command line with its working directory, the stdin source, and the stdout and stderr files.
 */
package prisato.logging.messages.action;

import java.io.File;
import java.util.Arrays;

public class ProcessActionMessages {

  public static String runAsync() {
    return "Run asynchronous";
  } // end runAsync()

  public static String runSync() {
    return "Run synchronous";
  } // end runSync()

  /**
   * Arrays.toString prints the entries in brackets, or null for a null array.
   */
  public static String environmentVariables(String[] environment) {
    return new StringBuffer("Environment varibles ").append(Arrays.toString(environment)).toString();
  } // end environmentVariables()

  public static String forkingProcess(String[] process, File directory) {
    StringBuffer result = new StringBuffer("Forking process \"");

    // Each command part is appended with a trailing space, and that last space is removed
    // afterwards, so ["ls", "-l"] gives "ls -l" inside the quotes.
    for (int i = 0; i < process.length; i++) {
      result.append(new StringBuffer().append(process[i]).append(" ").toString());
    } // end for

    // With an empty command array, the character removed is the opening quote from the prefix
    // instead.
    result.deleteCharAt(result.length() - 1);
    result.append("\"");

    // The directory clause is added only when a directory is given, and it prints the File's path.
    if (directory != null) {
      result.append(
        new StringBuffer()
          .append(" in directory \"")
          .append(directory)
          .append("\"")
        .toString()
      );
    } // end if

    result.append(".");

    return result.toString();
  } // end forkingProcess()

  public static String standardinFromFile(String stdin) {
    return new StringBuffer("Read standard in from file ").append(stdin).toString();
  } // end standardinFromFile()

  public static String redirectStreams() {
    return "Redirecting process streams.";
  } // end redirectStreams()

  public static String writingStdOut(String stdout) {
    return new StringBuffer("Writing to standard out file ").append(stdout).toString();
  } // end writingStdOut()

  public static String writingStdErr(String stderr) {
    return new StringBuffer("Writing to standard error file ").append(stderr).toString();
  } // end writingStdErr()

  private ProcessActionMessages() {
  } // end Constructor

} // end ProcessActionMessages
