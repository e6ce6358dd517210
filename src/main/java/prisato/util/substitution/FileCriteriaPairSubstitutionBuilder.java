package prisato.util.substitution;

import flux.file.FileCriteriaPair;
import flux.logging.Logger;

/**
 * Substitution builder for the FileCriteriaPair object type.
 *
 */
public class FileCriteriaPairSubstitutionBuilder
        extends AbstractSubstitutionBuilder
{
	/**
	 * sets the size of the array being built and gives everything
	 * to the superclass for further processing.
	 * @param size
	 */
	public FileCriteriaPairSubstitutionBuilder(int size, Logger log)
	{
		// The array length matches the number of elements the caller will add. For a single object
		// it is 0.
		super(new FileCriteriaPair[size], log);
	}
}
