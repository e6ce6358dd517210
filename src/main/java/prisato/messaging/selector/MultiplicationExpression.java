/*
 * Supplies the multiply step to NumericTerm; long products wrap on overflow.
 */
package prisato.messaging.selector;

public class MultiplicationExpression extends NumericTerm {
	
	protected long doOperationForLong(long left, long right) {
		return left * right;
	}

	protected double doOperationForDouble(double left, double right) {
		return left * right;
	}
}
