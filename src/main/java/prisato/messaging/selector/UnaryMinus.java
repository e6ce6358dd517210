/*
 * Negates a number: floating types give a Double and others a Long, e.g. Integer 3 becomes Long
 * -3.
 */
package prisato.messaging.selector;

public class UnaryMinus extends NumericUnary { 
	
	protected Object evaluate(final Number term) {
		if (NumericTerm.isDouble(term)) {
			return new Double(term.doubleValue() * -1D);
		} else {			
			return new Long(term.longValue() * -1L);
		}
	}
	
	public ReturnType getReturnType() {
		NumericTerm.validateReturnType(this.child);
		return this.child.getReturnType();		
	}	
}
