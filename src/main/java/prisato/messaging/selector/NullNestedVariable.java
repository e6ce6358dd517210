package prisato.messaging.selector;

import flux.logging.Logger;

/**
 * End of a nested lookup chain; returns its input as the final value.
 */
public class NullNestedVariable implements NestedVariable {
	public Object evaluate(final Object mapOrIndexedConnector, Logger log) {
		return mapOrIndexedConnector;
	}

	public void setChild(final NestedVariable child) {
		// do nothing, this is the end
	}
}
