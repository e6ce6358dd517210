/*
 * Strict greater-than for NumberOnlyOperator in long and double forms; any double comparison
 * involving NaN gives false.
 */
package prisato.messaging.selector;

public class GreaterThan extends NumberOnlyOperator {
    protected ThreeValuedLogic evaluate(long left, long right) {
        return ThreeValuedLogic.convert(left > right);
    }

    protected ThreeValuedLogic evaluate(double left, double right) {
        return ThreeValuedLogic.convert(left > right);
    }
}
