/*
 * Supplies addition for NumericTerm in long and double forms; long addition wraps on overflow.
 */
package prisato.messaging.selector;

public class AdditionExpression extends NumericTerm {
    protected long doOperationForLong(long left, long right) {
        return left + right;
    }

    protected double doOperationForDouble(double left, double right) {
        return left + right;
    }
}
