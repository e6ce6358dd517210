/*
 * Resolves one step of a nested lookup by reading this.name from a map; a target of any other type
 * logs a warning and yields UNKNOWN.
 */
package prisato.messaging.selector;

import flux.logging.Logger;

import java.util.Map;

public class MapNestedVariable extends AbstractNestedVariable {
	
	protected Object doEvaluate(final Object object, Logger log) {
		if (object instanceof Map) {
			return ((Map)object).get(this.name);
		} else {
			log.warning("The target of " + this.name + " look up was not a map.  It was of type " + object.getClass().getName());
			return ThreeValuedLogic.UNKNOWN;			
		}
	}
	
	public MapNestedVariable(StringLiteral name) {
		// The key is the literal without its ticks, e.g. 'price' becomes price.
		super(name.evaluate());
	}
}
