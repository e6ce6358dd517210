/*
 * Returns the child's number unchanged, so an Integer stays an Integer.
 */
package prisato.messaging.selector;

public class UnaryPlus extends NumericUnary { 
	
	protected Object evaluate(final Number term) {
		return term;
	}
	
	public ReturnType getReturnType() {
		NumericTerm.validateReturnType(this.child);
		return this.child.getReturnType();		
	}	
}
