/*
 * Hands AbstractSubstitutionBuilder an empty StringMapEntry array, of the caller's length, to
 * fill.
 */
package prisato.util.substitution;

import flux.StringMapEntry;
import flux.logging.Logger;

public class StringMapEntrySubstitutionBuilder extends AbstractSubstitutionBuilder{
  public StringMapEntrySubstitutionBuilder(int length, Logger log) {
    super(new StringMapEntry[length],log);
  }
}
