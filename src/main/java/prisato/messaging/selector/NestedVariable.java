/*
 * One step in a lookup chain, applied to the map or indexed value reached so far.
 */
package prisato.messaging.selector;

import flux.logging.Logger;

public interface NestedVariable extends Nestable {
	Object evaluate(final Object mapOrIndexedConnector, Logger log);
}
