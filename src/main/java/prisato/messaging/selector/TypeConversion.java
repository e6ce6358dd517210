/*
 * Static coercions used during evaluation. toNumber turns null, numbers, booleans and numeric
 * strings into a Number. toBoolean turns booleans, numbers and strings into a Boolean. An
 * unsupported value raises ConversionException, which NumericTerm and NumberOnlyOperator catch and
 * log.
 */
package prisato.messaging.selector;

import prisato.ErrorMessages;

import java.text.NumberFormat;

public class TypeConversion {
	
	static Number toNumber(final Object object, final Selector context) throws ConversionException {
		if (object == null) {
			// Null counts as 0 here; Operator, by contrast, turns a null operand into UNKNOWN
			// before conversion.
			return new Integer(0);
		} else if (object instanceof Number) {
			return (Number)object;
		} else if (object instanceof Boolean) {
			if (((Boolean)object).booleanValue()) {
				return new Integer(1);
			} else {
				return new Integer(0);
			}
		} else if (object instanceof String) {
			try {
				// Parses the leading number in the default locale's format, so separators depend
				// on that locale; a whole number such as "12" gives a Long.
				return NumberFormat.getInstance().parse((String)object);
			} catch (java.text.ParseException e) {
				throw new ConversionException(ErrorMessages.makeCannotConvertStringToNumber(context, object));
			}
		}
		throw new ConversionException(ErrorMessages.makeCannotConvertStringToNumber(context, object));
	}
	

	static Boolean toBoolean(final Object object, final Selector context) throws ConversionException {
		if (object instanceof Boolean) {
			return (Boolean)object;
		} else if (object instanceof Number) {
			if (Operator.isFloatingPoint((Number)object)) {
				return new Boolean(((Number)object).doubleValue() != 0);
			} else {
				return new Boolean(((Number)object).longValue() != 0);
			}
		} else if (object instanceof String) {
			return Boolean.valueOf((String)object);
		}
		throw new ConversionException(ErrorMessages.makeCannotConvertToBoolean(context, object));
	}	
	

	static class ConversionException extends Exception {

		public ConversionException(final String message) {
			super(message);
		}
	}
}
