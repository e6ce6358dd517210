package prisato.logging.messages.action;

/**
 * Message text logged before a file or directory is created.
 */
public class FileCreateMessages {

  public static String createFile(String targetStr) {
    return new StringBuffer("Creating file or directory ").append(targetStr).toString();
  } // end createFile()

  private FileCreateMessages() {
  } // end Constructor

} // end FileCreateMessages
