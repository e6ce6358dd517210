/*
 * Builds log text for a numeric loop: the step, the current and previous counts, and why the loop
 * ended.
 */
package prisato.logging.messages.action;

public class ForEachNumberActionMessages {

  public static String increment(double stepping) {
    return new StringBuffer("Increment is ").append(stepping).toString();
  } // end increment()

  public static String changeCurrentCount(double current_count) {
    return new StringBuffer("Current count is ").append(current_count).toString();
  } // end changeCurrentCount()

  public static String oldCount(double current_count) {
    return new StringBuffer("Last count is ").append(current_count).toString();
  } // end oldCount()

  /**
   * Reports the current count against both bounds without saying which one it crossed. Doubles
   * print in Java's default form, so start 1, end 10 and count 11 give "11.0 is less than start
   * value of 1.0 or greater than end value of 10.0".
   */
  public static String finished(double start_number,
                                        double end_number,
                                        double current_count) {
    return new StringBuffer()
      .append(current_count).append(" is less than start value of ")
      .append(start_number).append(" or greater than end value of ")
      .append(end_number)
    .toString();
  } // end finished()

  private ForEachNumberActionMessages() {
  } // end Constructor

} // end ForEachNumberActionMessages
