/*
 * Base for binary comparisons. Both operands are evaluated, and a null on either side
 * short-circuits to UNKNOWN; otherwise the subclass compares the two values. The left and right
 * selectors are set after construction and must be present before use.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.math.BigDecimal;
import java.util.Map;

abstract class Operator implements Selector {

	protected Selector left;
	protected Selector right;

	public Object evaluate(final Map propertyGetter, Logger log) throws EngineException {
		final Object leftValue = this.left.evaluate(propertyGetter, log);
		// Both sides are evaluated before the null check, so the right operand runs even when the
		// left is null.
		final Object rightValue = this.right.evaluate(propertyGetter, log);
		
		if (leftValue == null || rightValue == null) {
			return ThreeValuedLogic.UNKNOWN;
		}
		
		return evaluate(leftValue, rightValue, log);
	}

	public ReturnType getReturnType() {
		NumericTerm.validateReturnType(left);
		NumericTerm.validateReturnType(right);
		return ReturnType.ThreeValuedLogic;
	}
	
    public boolean containsSignal() {
        return this.left.containsSignal() || this.right.containsSignal();
    }		
	

	public void checkForSignal() {
		if (containsSignal()) {
			throw new IllegalArgumentException(ErrorMessages.makeSignalConditionParseError());
		}
	}

	
	protected abstract ThreeValuedLogic evaluate(final Object left, final Object right, Logger log) throws EngineException;
	
	void setLeft(final Selector left) {
		this.left = left;
	}
	
	void setRight(final Selector right) {
		this.right = right;
	}
	

	/**
	 * Same floating types as NumericTerm.isDouble; any other Number, such as Integer or
	 * BigInteger, counts as integral.
	 */
	static boolean isFloatingPoint(final Number propertyValue) {
		return ((propertyValue instanceof BigDecimal) || 
				(propertyValue instanceof Float) ||
				(propertyValue instanceof Double));
	}	
}
