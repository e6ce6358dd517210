package prisato.logging.messages.action;

/**
 * Message text logged before a file or directory is deleted.
 */
public class DeleteFileMessages {

  public static String deleteFile(String path) {
    return new StringBuffer("Deleting file or directory ").append(path).toString();
  } // end deleteFile()

  private DeleteFileMessages() {
  } // end Constructor

} // end DeleteFileMessages
