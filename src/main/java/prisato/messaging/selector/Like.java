/*
 * Evaluates a SQL-style LIKE test in which "_" stands for one character and "%" for any run. An
 * optional escape character makes either wildcard literal. The pattern is turned into a Java
 * regular expression with its literal runs quoted, matched through a RegexpMatcher, and the
 * outcome is one of the ThreeValuedLogic constants.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.oss.ant.regexp.Jdk14RegexpMatcher;
import prisato.oss.ant.regexp.RegexpMatcher;

import java.util.Map;
import java.util.regex.Pattern;

public class Like implements Selector {

	private final Selector toMatch;
	private final Selector dbRegularExpression;	
	/**
	 * Null until setEscapeCharacter is called; while it is null, every "_" and "%" in the pattern
	 * acts as a wildcard.
	 */
	private Character escapeCharacter;

	public Like(final Selector toMatch, Selector dbRegularExpression) {
		this.toMatch = toMatch;
		this.dbRegularExpression = dbRegularExpression;
	}
		

	/**
	 * A null operand gives UNKNOWN before the pattern is evaluated; otherwise both values are cast
	 * to String, so a non-string value fails with ClassCastException.
	 */
	public Object evaluate(final Map propertyGetter, Logger log) throws EngineException {
		final Object argument = toMatch.evaluate(propertyGetter, log);
		if (argument == null) {
			return ThreeValuedLogic.UNKNOWN;
		}
		
		if (match((String)argument, (String)dbRegularExpression.evaluate(propertyGetter, log))) {
			return ThreeValuedLogic.TRUE;
		} else {
			return ThreeValuedLogic.FALSE;
		}
	}

	public ReturnType getReturnType() {
		// Only the matched operand's type is checked, not the pattern's.
		InSelector.validateReturnType(toMatch);		
		return ReturnType.ThreeValuedLogic;
	}
	
	private final boolean match(String argument, String sqlRegularExpression) {
		argument = StringUtil.escapeJava(argument, false);
		final String regExp = convertToRegularExpression(sqlRegularExpression);
		// A fresh matcher is built on each call, so no compiled pattern is kept between
		// evaluations.
		final RegexpMatcher matcher = new Jdk14RegexpMatcher();
		matcher.setPattern(regExp);		
		return matcher.matches(argument);		
	}
	

	/**
	 * Literal runs are escaped like the argument and then quoted, so only the "." and ".*"
	 * inserted for wildcards act as regular expression syntax.
	 */
	private final String convertToRegularExpression(final String sqlRegularExpression) {
		final StringBuffer regExp = new StringBuffer();
		final StringBuffer literal = new StringBuffer();
		final char[] source = sqlRegularExpression.toCharArray();
		// Example with escape '!': pattern "a_!%%" yields quoted "a", then ".", then quoted "%",
		// then ".*".
		for (int i = 0; i < source.length; i++) {
			final char current = source[i];
			// An escape character followed by anything else, or standing last, falls through and
			// is kept as a literal character.
			if (isEscape(current) && !isLastCharacter(i, source) && (source[i+1] == '_' || source[i+1] == '%')) {
				literal.append(source[++i]);
			} else if (current == '_' || current == '%') {
				appendQuoted(regExp, literal);
				regExp.append(current == '_' ? "." : ".*");
			} else {
				literal.append(current);
			}
		}
		appendQuoted(regExp, literal);
		return regExp.toString();
	}

	private final void appendQuoted(final StringBuffer regExp, final StringBuffer literal) {
		// Skipping empty runs means "%%" gives just ".*.*"; clearing the shared buffer afterwards
		// starts the next run empty.
		if (literal.length() > 0) {
			regExp.append(Pattern.quote(StringUtil.escapeJava(literal.toString(), false)));
			literal.setLength(0);
		}
	}
	

	private final String replace(String sourceString, final char delim, final String replacement) {
		if (!isSubstring(sourceString, String.valueOf(delim))) {
			return sourceString;
		}

		final StringBuffer sb = new StringBuffer();
		final char[] source = sourceString.toCharArray();
		char current;
		
		
		for (int i = 0; i < source.length; i++) {
			current = source[i];
			if (isEscape(current) && !isLastCharacter(i, source)) {
				if (source[i+1] == delim) {
					sb.append(delim);
					i++;
				} else {
					sb.append(current);
				}
			} else if (current == delim) {
				sb.append(replacement);
			} else {
				sb.append(current);
			}
		}
		
		return sb.toString();
	}
	

	private final boolean isLastCharacter(final int index, final char[] array) {
		return (index == array.length - 1);
	}
	

	private final boolean isEscape(final char character) {
		return escapeCharacter != null && escapeCharacter.charValue() == character;
	}
	

	private final boolean isSubstring(final String string, final String string2) {
		return string.indexOf(string2) != -1;
	}
	
	
	public void setEscapeCharacter(final char escapeCharacter) {
		this.escapeCharacter = new Character(escapeCharacter);
	}	
	
	
	public boolean containsSignal() {
		// Only the matched operand is checked for a signal, not the pattern.
		return toMatch.containsSignal();
	}
	
	
	public void checkForSignal() {
		if (containsSignal()) {
			throw new IllegalArgumentException(ErrorMessages.makeSignalConditionParseError());
		}
	}
}
