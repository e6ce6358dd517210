/*
 * Checked throwable with a message, declared when substitute meets unhandled element types.
 */
package prisato.util.substitution;

public class IllegalSubstitutionType extends Throwable {
  /**
   *
   * @param message String
   */
  public IllegalSubstitutionType(String message) {
    super(message);
  }
}
