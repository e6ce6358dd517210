/*
 * Inequality as the negation of an Equals result; UNKNOWN stays UNKNOWN.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

class NotEqual extends Operator {
	private Equals equals = new Equals();
	
	public ReturnType getReturnType() {
		// Overrides Operator.getReturnType, so string and boolean operands are not rejected here.
		return ReturnType.ThreeValuedLogic;
	}
	
	protected ThreeValuedLogic evaluate(final Object left, final Object right, Logger log) throws EngineException {
		return ThreeValuedLogic.not(this.equals.evaluate(left, right, log));
	}	
}
