package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import java.util.Map;

/**
 * Contract for each node of a parsed selector: evaluation against a property map, type checking
 * and signal detection.
 */
public interface Selector {

	Object evaluate(final Map propertyGetter, Logger log) throws EngineException;

	ReturnType getReturnType();
	
    boolean containsSignal();
    
    void checkForSignal();
}
