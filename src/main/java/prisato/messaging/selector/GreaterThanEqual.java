/*
 * Greater-than-or-equal for NumberOnlyOperator in long and double forms; BetweenSelector uses it
 * for the lower bound.
 */
package prisato.messaging.selector;

public class GreaterThanEqual extends NumberOnlyOperator {
    protected ThreeValuedLogic evaluate(long left, long right) {
        return ThreeValuedLogic.convert(left >= right);
    }

    protected ThreeValuedLogic evaluate(double left, double right) {
        return ThreeValuedLogic.convert(left >= right);
    }
}
