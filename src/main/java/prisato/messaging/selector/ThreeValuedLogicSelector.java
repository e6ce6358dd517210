/*
 * Reads a selector's result as a truth value. Null becomes UNKNOWN and booleans map directly.
 * Numbers are TRUE when non-zero, characters are TRUE unless '0', and strings are TRUE only when
 * they read as "true". Any other value logs a warning and becomes UNKNOWN. NotSelector reuses the
 * static conversion.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class ThreeValuedLogicSelector implements Selector {
	
	private final Selector selector;

	public Object evaluate(final Map propertyGetter, Logger log) throws EngineException {
		return evaluateAndConvertToThreeValuedLogic(this.selector, propertyGetter, log);
	}
	
	
	static ThreeValuedLogic evaluateAndConvertToThreeValuedLogic(final Selector selector,
																 final Map propertyGetter,
																 Logger log) throws EngineException {
		final Object object = selector.evaluate(propertyGetter, log);
		if (object == null) { // null is unknown
			return ThreeValuedLogic.UNKNOWN;
		} else if (object instanceof ThreeValuedLogic) {
			return (ThreeValuedLogic)object;
		} else if (object instanceof Boolean){
			return ThreeValuedLogic.convert((Boolean)object);
		} else if (object instanceof Byte) {
			Byte b= (Byte)object;
			return ThreeValuedLogic.convert(b.byteValue() != 0);
		} else if (object instanceof Short) {
			Short s= (Short)object;
			return ThreeValuedLogic.convert(s.shortValue() != 0);
		} else if (object instanceof Integer) {
			Integer i= (Integer)object;
			return ThreeValuedLogic.convert(i.intValue() != 0);
		} else if (object instanceof Long) {
			Long l= (Long)object;
			return ThreeValuedLogic.convert(l.longValue() != 0);
		} else if (object instanceof BigInteger) {
			BigInteger l= (BigInteger)object;
			return ThreeValuedLogic.convert(l.longValue() != 0);
		} else if (object instanceof Float) {
			Float fl= (Float)object;
			return ThreeValuedLogic.convert(fl.floatValue() != 0);
		} else if (object instanceof Double) {
			Double d= (Double)object;
			return ThreeValuedLogic.convert(d.doubleValue() != 0);
		} else if (object instanceof BigDecimal) {
			BigDecimal d= (BigDecimal)object;
			return ThreeValuedLogic.convert(d.doubleValue() != 0);
		}
		else if (object instanceof Character) {
			// Compared with the character '0', not code zero, so 'f' or 'N' gives TRUE.
			Character c= (Character)object;
			return ThreeValuedLogic.convert(c.charValue() != '0');
		}
		else if (object instanceof String) {
			// Boolean.valueOf ignores case, so "TRUE" gives TRUE while "yes" or "1" gives FALSE.
			return ThreeValuedLogic.convert(Boolean.valueOf((String)object).booleanValue());
		}
		else {
			log.warning(ErrorMessages.makePropertyMustEvaluateToABooleanInThisContext(selector.toString()));
			return ThreeValuedLogic.UNKNOWN;
		} 		
	}


	public ReturnType getReturnType() {
		// The child's getReturnType still runs for any checks it makes; the result is always
		// ThreeValuedLogic.
		this.selector.getReturnType();
		return ReturnType.ThreeValuedLogic;
	}
	

	public boolean containsSignal() {
		return this.selector.containsSignal();
	}	
	

	public void checkForSignal() {
		// Delegates instead of throwing, so the child's own rule decides.
		this.selector.checkForSignal();
	}		


	public ThreeValuedLogicSelector(final Selector selector) {
		this.selector = selector;
	}
}
