/*
 * String constant whose stored text may still carry SQL quoting; evaluation strips the outer
 * single quotes and turns each doubled quote back into one.
 */
package prisato.messaging.selector;

import flux.logging.Logger;

import java.util.Map;

public class StringLiteral extends Literal {
	
	public Object evaluate(final Map propertyGetter, Logger log) {
		return evaluate();
	}
	
	public String evaluate() {
		return processLiteralToRemoveTicks((String)this.value);
	}	
	
	
	private final String processLiteralToRemoveTicks(final String value) {
		// Text that does not both start and end with a quote is returned unchanged, e.g. abc.
		if (value.startsWith("'") && value.endsWith("'")) {
			String noTicks = removeOuterTicks(value);
			noTicks = replaceTwoSingleTicsWithOneSingleTick(noTicks);
			return noTicks;
		} else {
			return value;
		}		
	}
	
	
	private final String replaceTwoSingleTicsWithOneSingleTick(String noTicks) {
		final char[] chars = noTicks.toCharArray();
		final StringBuffer sb = new StringBuffer();		
		for (int i = 0; i < chars.length; i++) {
			char aChar = chars[i];
			// Example: 'it''s' becomes it''s once the outer quotes go; the first inner quote is
			// kept and the second skipped, giving it's.
			if (aChar == '\'') {
				sb.append("'");
				i++; // note: skipping over extra '
			} else {
				sb.append(aChar);
			}
		}
		return sb.toString();		
	}
	
	
	private final String removeOuterTicks(final String value) {
		return value.substring(1, value.length() - 1);
	}
	
	
	public StringLiteral(final String literal) {
		super(literal, ReturnType.String);		
	}
}
