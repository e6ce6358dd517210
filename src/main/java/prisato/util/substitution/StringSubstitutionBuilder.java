/*
 * Supplies AbstractSubstitutionBuilder an empty String array of the given length.
 */
package prisato.util.substitution;

import flux.logging.Logger;

public class StringSubstitutionBuilder extends AbstractSubstitutionBuilder {
  public StringSubstitutionBuilder(int length,Logger log) {
    super(new String[length], log);
  }
}
