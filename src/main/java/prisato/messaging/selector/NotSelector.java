/*
 * Logical NOT under three-valued logic. The child's value is first converted by
 * ThreeValuedLogicSelector's rules and then negated. For example, Integer 0 becomes FALSE and then
 * TRUE, while null stays UNKNOWN.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.util.Map;

public class NotSelector implements Selector {
	
	private final Selector selector;
	
	public Object evaluate(final Map propertyGetter, Logger log) throws EngineException {
		return ThreeValuedLogic.not(ThreeValuedLogicSelector.evaluateAndConvertToThreeValuedLogic(this.selector, propertyGetter, log));		
	}
	
	public ReturnType getReturnType() {
		// The child's type is validated before a boolean result is reported.
		AbstractBooleanSelector.validateReturnType(selector);
		return ReturnType.ThreeValuedLogic;	
	}
	
	public boolean containsSignal() {
		return selector.containsSignal();
	}
	
	
	public void checkForSignal() {
		if (containsSignal()) {
			throw new IllegalArgumentException(ErrorMessages.makeSignalConditionParseError());
		}
	}

   

	public NotSelector(final Selector selector) {
		this.selector = selector;
	}

}
