/*
 * A constant true or false in a selector, typed as ThreeValuedLogic and returned unchanged
 * whatever the map holds.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import java.util.Map;

public class BooleanLiteral extends Literal {
    public Object evaluate(Map map, Logger log) throws EngineException {
        return value;
    }

    public BooleanLiteral(Boolean value) {
        super(value, ReturnType.ThreeValuedLogic);
    }
}
