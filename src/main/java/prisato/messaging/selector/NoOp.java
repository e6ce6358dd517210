/*
 * Transparent wrapper that passes evaluation, return type and text straight to its child.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import java.util.Map;

public class NoOp extends Unary {
	
	public Object evaluate(final Map propertyGetter, Logger log) throws EngineException {
		return this.child.evaluate(propertyGetter, log);
	}

	public ReturnType getReturnType() {
		// The child's type passes through unchecked.
		return child.getReturnType();
	}
	
	
	public String toString() {
		return this.child.toString();
	}
	

	public void checkForSignal() {
		// Nothing to do.
	}
}
