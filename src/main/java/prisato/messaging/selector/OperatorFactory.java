/*
 * Maps a comparison symbol to a new operator instance, one per call.
 */
package prisato.messaging.selector;

public class OperatorFactory {
	
	public static Operator makeOperator(final String operatorSymbol) {		
		if (operatorSymbol.equals("=")) {
			return new Equals();
		} else if (operatorSymbol.equals(">")) {
			return new GreaterThan();
		} else if (operatorSymbol.equals(">=")) {
			return new GreaterThanEqual();
		} else if (operatorSymbol.equals("<")) {
			return new LessThan();
		} else if (operatorSymbol.equals("<=")) {
			return new LessThanEqual();
		} else if (operatorSymbol.equals("<>")) {
			return new NotEqual();
		} else {
			// Any other symbol, such as "!=" or "==", is rejected.
			throw new IllegalStateException();
		}		
	}
	
	/**
	 * Private, so only the static factory method is used.
	 */
	private OperatorFactory() {
		super();
	}
}
