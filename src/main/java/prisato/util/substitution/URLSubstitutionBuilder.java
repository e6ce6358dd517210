/*
 * Gives AbstractSubstitutionBuilder an empty URL array, sized by the caller, to fill.
 */
package prisato.util.substitution;

import flux.logging.Logger;

import java.net.URL;

public class URLSubstitutionBuilder extends AbstractSubstitutionBuilder {
  public URLSubstitutionBuilder(int size, Logger log ) {
    super(new URL[size],  log);
  }
}
