package prisato.util.substitution;

import flux.logging.Logger;

import java.util.Map;

/**
 * <p>Description: An Object substitution builder that creates
 * an Map array and populates it contents after a substitution has
 * taken place.</p>
 */
public class MapSubstitutionBuilder extends AbstractSubstitutionBuilder {
  protected MapSubstitutionBuilder(int size, Logger log) {
    // The array has exactly `size` slots, one per element that will be rebuilt after substitution.
    super(new Map[size] , log);
  }

}
