/*
 * Base for comparisons that need numbers. Both operands are converted to Number and compared in
 * long arithmetic when neither is floating point, and in double arithmetic otherwise. Subclasses
 * supply only the two typed evaluate methods.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

abstract class NumberOnlyOperator extends Operator {
	
	protected abstract ThreeValuedLogic evaluate(long left, long right);
	
	protected abstract ThreeValuedLogic evaluate(double left, double right);
	

	protected ThreeValuedLogic evaluate(Object left, Object right, Logger log) throws EngineException {
		left = convert(left, this.left, log);
		right = convert(right, this.right, log);
		
		// A failed conversion on either side makes the comparison UNKNOWN instead of an error.
		if (right == ThreeValuedLogic.UNKNOWN || left == ThreeValuedLogic.UNKNOWN) {
			return ThreeValuedLogic.UNKNOWN;
		}
		
		// Example: Integer 3 against Long 2 compares as longs, while 3 against Double 2.5 compares
		// as doubles.
		if (compareAsLongs((Number)left, (Number)right)) {
			return evaluate(((Number)left).longValue(), ((Number)right).longValue());
		}
		
		return evaluate(((Number)left).doubleValue(), ((Number)right).doubleValue());
	}
	
	
	
	private final boolean compareAsLongs(final Number left, final Number right) {
		return (!isFloatingPoint(left) && !isFloatingPoint(right));
	}
	
	
	private final Object convert(final Object property, final Selector selector, Logger log) {
		try {
			return TypeConversion.toNumber(property, selector);
		} catch (TypeConversion.ConversionException e) {
			log.warning(e.getMessage());
			return ThreeValuedLogic.UNKNOWN;
		}
	}
}
