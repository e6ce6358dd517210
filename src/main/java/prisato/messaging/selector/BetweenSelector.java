/*
 * Evaluates name BETWEEN lower AND upper. The named value is first converted to a number, and a
 * failed conversion logs a warning and gives UNKNOWN. Then two comparisons, name >= lower and name
 * <= upper, are built and joined with ThreeValuedLogic.and. getReturnType requires all three
 * operands to pass NumericTerm's type check.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.util.Map;

public class BetweenSelector implements Selector {
    private final Selector name;
    private final Selector lower;
    private final Selector upper;

    public Object evaluate(Map map, Logger log) throws EngineException {
        // The converted property serves only to reject non-numeric values early; the comparisons
        // below evaluate name again from the map.
        Object property = name.evaluate(map, log);

        try {
            property = TypeConversion.toNumber(property, name);
        } catch (TypeConversion.ConversionException e) {
            log.warning(e.getMessage());
            return ThreeValuedLogic.UNKNOWN;
        }

        // Fresh operator objects are built on every call, so evaluations share no state. Bounds
        // are inclusive: for 5 BETWEEN 1 AND 5, both 5 >= 1 and 5 <= 5 hold, giving TRUE.
        Operator lowerBound = new GreaterThanEqual();
        lowerBound.setLeft(name);
        lowerBound.setRight(lower);
        Operator upperBound = new LessThanEqual();
        upperBound.setLeft(name);
        upperBound.setRight(upper);
        return ThreeValuedLogic.and(
                ThreeValuedLogicSelector.evaluateAndConvertToThreeValuedLogic(lowerBound, map, log),
                ThreeValuedLogicSelector.evaluateAndConvertToThreeValuedLogic(upperBound, map, log));
    }

    public ReturnType getReturnType() {
        NumericTerm.validateReturnType(name);
        NumericTerm.validateReturnType(upper);
        NumericTerm.validateReturnType(lower);
        return ReturnType.ThreeValuedLogic;
    }

    public boolean containsSignal() {
        return name.containsSignal() || upper.containsSignal() || lower.containsSignal();
    }

    public void checkForSignal() {
        if (containsSignal()) {
            throw new IllegalArgumentException(ErrorMessages.makeSignalConditionParseError());
        }
    }

    public BetweenSelector(Selector name, Selector lower, Selector upper) {
        this.name = name;
        this.lower = lower;
        this.upper = upper;
    }
}
