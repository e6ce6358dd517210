/*
 * Less-than-or-equal for NumberOnlyOperator in long and double forms; BetweenSelector uses it for
 * the upper bound.
 */
package prisato.messaging.selector;

public class LessThanEqual extends NumberOnlyOperator {
    protected ThreeValuedLogic evaluate(long left, long right) {
        return ThreeValuedLogic.convert(left <= right);
    }

    protected ThreeValuedLogic evaluate(double left, double right) {
        return ThreeValuedLogic.convert(left <= right);
    }
}
