/*
 * Builds log text while reading the rows of a delimited text file: the current row number, the
 * header list, and the raw data of the row.
 */
package prisato.logging.messages.action;

import java.util.List;

public class ForEachDelimitedTextFileMessages {

  public static String currentRowInFile(long currentRow) {
    return new StringBuffer("Current row number in file is ").append(currentRow).toString();
  } // end currentRowInFile()

  /**
   * The headers print through the list's toString, after the fixed lead text.
   */
  public static String headerRow(List headers) {
    return new StringBuffer("Headers for file are  ").append(headers).toString();
  } // end headerRow()

  public static String currentRow(String data) {
    return new StringBuffer("Current row ").append(data).toString();
  } // end currentRow()

  private ForEachDelimitedTextFileMessages() {
  } // end Constructor

} // end ForEachDelimitedTextFileMessages
