/*
 * Base for one-operand arithmetic. The child's value is converted to a Number, and a failed
 * conversion logs warnings and becomes 0; the subclass then maps that number to the result.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.util.Map;

abstract class NumericUnary extends Unary {
	protected abstract Object evaluate(final Number term);
	public abstract ReturnType getReturnType();

	
	public Object evaluate(final Map propertyGetter, Logger log) throws EngineException {
		return evaluate(NumericTerm.evaluateAndVerifyResult(propertyGetter, this.child, log));
	}
	

	public void checkForSignal() {
		if (containsSignal()) {
			throw new IllegalArgumentException(ErrorMessages.makeSignalConditionParseError());
		}
	}
}
