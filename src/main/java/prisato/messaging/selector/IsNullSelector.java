/*
 * Implements IS NULL. The term is evaluated against the map, and the result is TRUE only for a
 * null value and FALSE otherwise, never UNKNOWN. Signal checks are passed on to the wrapped term.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.util.Map;

public class IsNullSelector implements Selector {
    private final Selector term;

    public Object evaluate(Map map, Logger log) throws EngineException {
        // Only a Java null counts. A ThreeValuedLogic.UNKNOWN value returned by the term is not
        // null, so it gives FALSE.
        if (term.evaluate(map, log) == null) {
            return ThreeValuedLogic.TRUE;
        } else {
            return ThreeValuedLogic.FALSE;
        }
    }

    public ReturnType getReturnType() {
        return ReturnType.ThreeValuedLogic;
    }

    public boolean containsSignal() {
        return term.containsSignal();
    }

    public void checkForSignal() {
        if (containsSignal()) {
            throw new IllegalArgumentException(ErrorMessages.makeSignalConditionParseError());
        }
    }

    public IsNullSelector(Selector identifier) {
        term = identifier;
    }
}
