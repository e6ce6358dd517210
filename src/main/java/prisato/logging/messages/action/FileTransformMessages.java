/*
 * Builds log text for file transforms: which transformer class runs, each source-to-target file
 * pair, and a summary of the successes and failures.
 */
package prisato.logging.messages.action;

import flux.transform.FileTransformAction;

import prisato.dev.transform.TransformDev;

public class FileTransformMessages {


  /**
   * Logs the runtime class of the transformer rather than its toString; a null transformer throws
   * NullPointerException.
   */
  public static String transformer(TransformDev transformer) {
    return new StringBuffer("Transforming files with transformer ")
      .append(transformer.getClass())
    .toString();
  } // end transformer()

  public static String transform(String sourceName, String tf) {
    return new StringBuffer()
      .append("Transform file ")
      .append(sourceName)
      .append(" to file ")
      .append(tf)
    .toString();
  } // end transform()

  /**
   * Reads the result's successes and failures fields directly and appends each one as its own
   * text.
   */
  public static String result(FileTransformAction.FileTransformActionResult result) {
    return new StringBuffer()
      .append("Succesfully transformed ")
      .append(result.successes)
      .append(".  Failed to transform ")
      .append(result.failures)
    .toString();
  } // end result()

  private FileTransformMessages() {
  } // end Constructor

} // end FileTransformMessages
