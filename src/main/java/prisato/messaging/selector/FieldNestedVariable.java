/*
 * Reads a field with the given name from the current object by reflection, as one step of a nested
 * path. getField finds public fields only. An inaccessible or missing field yields UNKNOWN, and a
 * missing field also logs a warning.
 */
package prisato.messaging.selector;

import flux.logging.Logger;

public class FieldNestedVariable extends AbstractNestedVariable {
    protected Object doEvaluate(Object object, Logger log) {
        try {
            return object.getClass().getField(name).get(object);
        } catch (IllegalAccessException e) {
            return ThreeValuedLogic.UNKNOWN;
        } catch (NoSuchFieldException e) {
            log.warning(name + " is not a field in class " + object.getClass() + ". This term will be evaluated as UNKNOWN.");
            return ThreeValuedLogic.UNKNOWN;
        }
    }
    public FieldNestedVariable(String name) {
        super(name);
    }
}
