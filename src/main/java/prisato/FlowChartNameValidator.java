package prisato;

import prisato.enginecommands.NamespaceCommand;

/**
 * Validates several different kinds of names that we use, such as flow chart names and folder names.
 */
public class FlowChartNameValidator {
	// not instantiable
	private FlowChartNameValidator() {
	}
	
	/**
	 * Validate a folder name.
	 */
	public static void validateFolderNameNoWildcardCharacters(String folder) {
		// Only wildcards are rejected here. A null or empty folder name is not checked in this
		// method.
		validateNameNoWildcardCharacters(folder, "folder"); //$NON-NLS-1$
	}
	
	/**
	 * Validates a flow chart name.
	 * @throws IllegalArgumentException when we get a bad character.
	 */
	public static void validateFlowChartNameNoWildcardCharacters(String fcName) {
		final String whatIsTheNameFor = "flow chart"; //$NON-NLS-1$
		// Null or empty flow chart names fail before the wildcard check, with the same
		// illegal-name message as a wildcard.
		if (StringUtil.isNullOrEmpty(fcName))
			throw new IllegalArgumentException(ErrorMessages.makeIllegalName(whatIsTheNameFor));

		validateNameNoWildcardCharacters(fcName, whatIsTheNameFor);
	}
	
	/**
	 * Allow the character '$' in a name.
	 * @param fcName The name to validate.
	 * @throws IllegalArgumentException If a bad character occurs in the name.
	 */
	public static void validateFlowChartNameNoWildcardCharactersExceptDollarSign(String fcName) {
		final String whatIsTheNameFor = "flow chart"; //$NON-NLS-1$
		// Unlike validateFlowChartNameNoWildcardCharacters, this path does no null-or-empty check
		// before the wildcard test.
		validateNameNoWildcardCharactersExceptDollarSign(fcName, whatIsTheNameFor);
	}

	/**
	 * Validate a name
	 * @param name The thing to test
	 * @param whatIsTheNameFor Description of what this is
	 */
	public static void validateNameNoWildcardCharacters(final String name, final String whatIsTheNameFor) {
		// first, check if the name has any database wildcards in it
		if (NamespaceCommand.containsDatabaseWildCards(name) || NamespaceCommand.containsWildCards(name)) {
			// A name is rejected if either the database wildcard check or the general wildcard
			// check matches.
			throw new IllegalArgumentException(ErrorMessages.makeIllegalName(whatIsTheNameFor));			
		}
	}
	
	/**
	 * Validate a name
	 * 
	 * @param name
	 *            The thing to test.
	 * @param whatIsTheNameFor
	 *            Description of what this is.
	 */
	public static void validateNameNoWildcardCharactersExceptDollarSign(
			final String name, final String whatIsTheNameFor) {
		// first, check if the name has any database wildcards in it
		if ((NamespaceCommand.containsDatabaseWildCards(name))
				|| (NamespaceCommand.containsWildCardsExceptDollarSign(name))) {
			// Database wildcards are still rejected. Only the general check is swapped for
			// containsWildCardsExceptDollarSign.
			throw new IllegalArgumentException(ErrorMessages
					.makeIllegalName(whatIsTheNameFor));
		}
	}
}
