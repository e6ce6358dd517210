/*
 * Tests whether a term equals any selector in a list of choices. A null term value gives UNKNOWN.
 * Otherwise one Equals operator with the term on the left is reused, its right side set to each
 * choice in turn, and the first TRUE ends the search. When no choice gives TRUE the result is
 * FALSE, even if some comparisons were UNKNOWN.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InSelector implements Selector {
    private final Selector term;
    private final List choices;

    public Object evaluate(Map map, Logger log) throws EngineException {
        // The term is evaluated here only for this null check.
        Object o = term.evaluate(map, log);
        if (o == null) {
            return ThreeValuedLogic.UNKNOWN;
        }

        Operator equals = new Equals();
        equals.setLeft(term);

        ThreeValuedLogic result;
        // An empty choices list skips the loop and returns FALSE.
        for (Iterator it = choices.iterator(); it.hasNext();) {
            equals.setRight((Selector) it.next());
            result = ThreeValuedLogicSelector.evaluateAndConvertToThreeValuedLogic(equals, map, log);
            if (ThreeValuedLogic.TRUE == result) {
                return ThreeValuedLogic.TRUE;
            }
        }
        return ThreeValuedLogic.FALSE;
    }

    public ReturnType getReturnType() {
        validateReturnType(term);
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

    /**
     * The leading operand must be typed String or Unknown, so numeric and boolean expressions are
     * rejected when getReturnType runs.
     */
    static void validateReturnType(Selector term) {
        ReturnType type = term.getReturnType();
        if (!(type == ReturnType.String || type == ReturnType.Unknown)) {
            throw new IllegalArgumentException(
                    ErrorMessages.makeLeadingOperandOfInMustBeAStringLiteralOrAIdentifier());
        }
    }

    public InSelector(Selector property, List choices) {
        term = property;
        this.choices = choices;
    }
}
