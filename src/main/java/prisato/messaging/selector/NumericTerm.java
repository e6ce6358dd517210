/*
 * Base for binary arithmetic. The left and right selectors are set after construction, and each
 * evaluated value is converted to a Number. The subclass supplies the long and double forms of the
 * operation. A value that cannot be converted logs two warnings and counts as 0, so evaluation
 * continues instead of failing.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Binary arithmetic node; the result is Double if either operand is Float, Double or BigDecimal, otherwise
 * Long.
 */
public abstract class NumericTerm implements Selector {
	/**
	 * Must be set through setLeft before evaluate, getReturnType or containsSignal is called; the
	 * same holds for right.
	 */
	private Selector left;
	private Selector right;
	
	public void setLeft(final Selector left) {
		this.left = left;
	}
	
	public void setRight(final Selector right) {
		this.right = right;
	}
	
	public ReturnType getReturnType() {
		validateReturnType(this.left);
		validateReturnType(this.right);
		return ReturnType.Number;
	}
	
	public Object evaluate(final Map propertyGetter, Logger log) throws EngineException {		
		final Number left = evaluateAndVerifyResult(propertyGetter, this.left, log);
		final Number right = evaluateAndVerifyResult(propertyGetter, this.right, log);
		return evaluate(left, right);
	}
	

	protected abstract long doOperationForLong(long left, long right);	
	
	
	protected abstract double doOperationForDouble(double left, double right);
		
	
	public boolean containsSignal() {
		return this.left.containsSignal() || this.right.containsSignal();
	}
		
	
	public void checkForSignal() {
		if (containsSignal()) {
			throw new IllegalArgumentException(ErrorMessages.makeSignalConditionParseError());
		}
	}
	
	
	/**
	 * Shared with NumericUnary; for example, a string "abc" fails to parse and yields Integer 0,
	 * so "abc" + 1 gives Long 1.
	 */
	public static Number evaluateAndVerifyResult(final Map propertyGetter, final Selector term, Logger log) throws EngineException {		
		try {
			return TypeConversion.toNumber(term.evaluate(propertyGetter, log), term);
		} catch (TypeConversion.ConversionException e) {
			log.warning(e.getMessage());
			log.warning("0 is being used instead.");
			return new Integer(0);
		}
	}
	
	
	/**
	 * BigDecimal is counted here as well, so it takes the double path and keeps its fraction, e.g. 2.5
	 * stays 2.5.
	 */
	static boolean isDouble(final Number number) {
		return number instanceof Double || number instanceof Float || number instanceof BigDecimal;
	}
	
	
	static void validateReturnType(final Selector term) {
		 // Number and Unknown types pass; only String and ThreeValuedLogic are refused.
		 final ReturnType returnType = term.getReturnType();
		 
		 if (returnType == ReturnType.String) {
			throw new IllegalArgumentException(ErrorMessages.makeStringComparisonError());
		 }
		 
		 if (returnType == ReturnType.ThreeValuedLogic) {
			 throw new IllegalArgumentException(ErrorMessages.makeBooleanComparisonError());
		 }
	}
	
	
	private final Object evaluate(final Number left, final Number right) {
		// Example: Integer 7 minus Long 2 gives Long 5, while Integer 7 minus Double 0.5 gives
		// Double 6.5.
		if (isDouble(left) || isDouble(right)) {			
			return new Double(doOperationForDouble(left.doubleValue(), right.doubleValue()));
		} else {
			return new Long(doOperationForLong(left.longValue(), right.longValue()));
		}
	}	
}
