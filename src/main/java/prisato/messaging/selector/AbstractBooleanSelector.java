/*
 * Base class for binary logical selectors such as AND. Both operands are evaluated against the
 * property map, each is converted to three-valued logic, and the pair goes to the subclass's
 * two-argument evaluate. getReturnType accepts operands typed Unknown or ThreeValuedLogic and
 * throws IllegalArgumentException otherwise. The signal check rejects the whole expression if
 * either side contains a signal.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.util.Map;

public abstract class AbstractBooleanSelector implements Selector {
    private Selector left;
    private Selector right;

    public ReturnType getReturnType() {
        validateReturnType(left);
        validateReturnType(right);
        return ReturnType.ThreeValuedLogic;
    }

    public void setLeft(Selector left) {
        this.left = left;
    }

    public void setRight(Selector right) {
        this.right = right;
    }

    static void validateReturnType(Selector right) {
        ReturnType type = right.getReturnType();
        if (!(type == ReturnType.Unknown || type == ReturnType.ThreeValuedLogic)) {
            throw new IllegalArgumentException(ErrorMessages.makeExpressionsMustEvaluateToThreeValuedResult());
        }
    }

    public boolean containsSignal() {
        // Both left and right must be set before this or any evaluation is called; a missing
        // operand fails with NullPointerException.
        return left.containsSignal() || right.containsSignal();
    }

    public void checkForSignal() {
        if (containsSignal()) {
            throw new IllegalArgumentException(ErrorMessages.makeSignalConditionParseError());
        }
    }

    public Object evaluate(Map map, Logger log) throws EngineException {
        // Left is evaluated before right, and both are always evaluated, with no short-circuit,
        // even when the left value alone decides the outcome.
        return evaluate(ThreeValuedLogicSelector.evaluateAndConvertToThreeValuedLogic(left, map, log),
                ThreeValuedLogicSelector.evaluateAndConvertToThreeValuedLogic(right, map, log));
    }

    protected abstract ThreeValuedLogic evaluate(ThreeValuedLogic left, ThreeValuedLogic right);
}
