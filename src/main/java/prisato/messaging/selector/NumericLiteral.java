/*
 * Constant number node whose return type is always Number.
 */
package prisato.messaging.selector;

public class NumericLiteral extends Literal {
	
	public NumericLiteral(final Number value) {
		super(value, ReturnType.Number);
	}	
}
