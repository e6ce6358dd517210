/*
 * Base for constant nodes: evaluate returns the stored value whatever map is passed, and the fixed
 * return type feeds parse-time type checks.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import java.util.Map;

abstract class Literal implements Selector {
	protected final Object value;

	private final ReturnType returnType;
	
	public ReturnType getReturnType() {
		return returnType;		
	}

	public String toString() {
		// Shows the raw stored value, so a string literal still shows its quotes.
		return value.toString();
	}

	public Object evaluate(final Map propertyGetter, Logger log) throws EngineException {
		return this.value;
	}

	public boolean containsSignal() {
		return false;
	}
	
	public void checkForSignal() {
		// Do nothing, since a literal can't be a signal condition.
	}

	public Literal(final Object value, final ReturnType returnType) {
		this.value = value;
		this.returnType = returnType;
	}
}
