/*
 * Base for one-child nodes: it holds the child set through setChild and reports a signal whenever
 * the child contains one. Subclasses define evaluation, typing and the signal check.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import java.util.Map;

abstract class Unary implements Selector {
	
	protected Selector child;

	public void setChild(final Selector child) {
		this.child = child;
	}
	
	public boolean containsSignal() {
		return this.child.containsSignal();
	}
	
	public abstract Object evaluate(final Map propertyGetter, Logger log) throws EngineException;
	
	public abstract ReturnType getReturnType();
	
	public abstract void checkForSignal();
}
