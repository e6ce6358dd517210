/*
 * Supplies division for NumericTerm. Long division truncates, so 7 / 2 gives 3, and it throws
 * ArithmeticException on a zero divisor.
 */
package prisato.messaging.selector;

public class DivisionExpression extends NumericTerm {
    protected long doOperationForLong(long left, long right) {
        return left / right;
    }

    protected double doOperationForDouble(double left, double right) {
        return left / right;
    }
}
