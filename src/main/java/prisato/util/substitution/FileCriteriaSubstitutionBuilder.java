package prisato.util.substitution;

import flux.file.FileCriteria;
import flux.logging.Logger;

/**
 * Substitution builder for the FileCriteria object type.
 *
 */
public class FileCriteriaSubstitutionBuilder
        extends AbstractSubstitutionBuilder
{
	/**
	 * sets up array info in superclass by building array in this class. Passes to
	 * superclass to take care of the rest.
	 * @param size
	 */
	public FileCriteriaSubstitutionBuilder(int size, Logger log)
	{
		// The array length matches the number of elements the caller will add. For a single object
		// it is 0.
		super(new FileCriteria[size], log);
	}
}
