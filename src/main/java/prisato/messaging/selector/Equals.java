/*
 * Compares two selector operands for equality under three-valued logic. evaluate picks a
 * conversion from the operand kinds. When one side is a Literal, the other value is coerced to the
 * literal's type. Otherwise a Boolean on either side, and then a Number on either side, forces
 * both values to that type, and two Strings are escaped before comparing. Numbers are brought to a
 * common type, both Double if either is floating point and both Long otherwise. Any failed
 * conversion logs a warning and yields UNKNOWN.
 */
package prisato.messaging.selector;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.StringUtil;

public class Equals extends Operator {
    /**
     * Slots in the array passed to convertForLiteral: the literal's value sits at LITERAL and the
     * other side's value at VARIABLE.
     */
    private static final int LITERAL = 0,
        VARIABLE = 1;

    public ReturnType getReturnType() {
        return ReturnType.ThreeValuedLogic;
    }

    public void checkForSignal() {
        // The right operand may never contain a signal. The left may contain one only when it is
        // compared against a string literal wrapped in a NoOp.
        if (right.containsSignal()) {
            throw new IllegalArgumentException(ErrorMessages.makeSignalConditionParseError());
        }
        if (left.containsSignal()) {

            if (! (right instanceof NoOp && ((NoOp) right).child instanceof StringLiteral)) {
                throw new IllegalArgumentException(ErrorMessages.makeSignalConditionParseError());
            }
        }
    }

    protected ThreeValuedLogic evaluate(Object left, Object right, Logger log) throws EngineException {
        try {
            // A literal on the left fills the LITERAL slot and the right value is coerced to match
            // it. The pair is then unpacked back into left and right.
            if (this.left instanceof Literal) {
                Object[] result = new Object[]{left, right};
                if (convertForLiteral(result, this.right) == ThreeValuedLogic.UNKNOWN)
                    return ThreeValuedLogic.UNKNOWN;
                left = result[0];
                right = result[1];
            } else if (this.right instanceof Literal) {
                // Same coercion with the roles swapped: the right literal fills the LITERAL slot,
                // so the results are unpacked in reverse order.
                Object[] result = new Object[]{right, left};
                if (convertForLiteral(result, this.left) == ThreeValuedLogic.UNKNOWN)
                    return ThreeValuedLogic.UNKNOWN;
                right = result[0];
                left = result[1];                
            } else if (!(left instanceof Boolean)
                    && !(right instanceof Boolean)) {
                if (!(left instanceof Number)
                        && !(right instanceof Number)) {
                    if (left instanceof String
                            && right instanceof String) {
                        // Strings are escaped only when both sides are Strings; otherwise the
                        // values compare unequal.
                        left = StringUtil.escapeJava((String)left, false);
                        right = StringUtil.escapeJava((String)right, false);
                    }
                } else {
                    // At least one side is a Number and neither is a Boolean, so both are
                    // converted to numbers. For example, Integer 5 and Long 5 both become Long 5
                    // and compare equal, where Integer.equals(Long) alone would be false.
                    left = TypeConversion.toNumber(left, this.left);
                    right = TypeConversion.toNumber(right, this.right);
                    Number[] n = convertToMatchNumberType((Number) left, (Number) right);
                    left = n[0];
                    right = n[1];
                }
            } else {
                // A Boolean on either side makes both sides Boolean; a side that cannot convert
                // ends in UNKNOWN through the catch below.
                left = TypeConversion.toBoolean(left, this.left);
                right = TypeConversion.toBoolean(right, this.right);
            }
        } catch (TypeConversion.ConversionException e) {
            log.warning(e.getMessage());
            return ThreeValuedLogic.UNKNOWN;
        }

        // Object.equals compares type as well as value, so Long 1 never equals Double 1.0. This is
        // why numbers are first brought to one type.
        return ThreeValuedLogic.convert(left.equals(right));
    }

    /**
     * Coerces values[VARIABLE] in place to the literal's type. It returns UNKNOWN for a literal of
     * any other kind and null on success, so callers test only for UNKNOWN.
     */
    private final ThreeValuedLogic convertForLiteral(Object[] values, Selector nonLiteralSelector) throws TypeConversion.ConversionException {
        if (values[LITERAL] instanceof Boolean) {
            values[VARIABLE] = TypeConversion.toBoolean(values[VARIABLE], nonLiteralSelector);
        } else if (values[LITERAL] instanceof Number) {
            values[VARIABLE] = TypeConversion.toNumber(values[VARIABLE], nonLiteralSelector);
            Number[] n = convertToMatchNumberType((Number) values[VARIABLE], (Number) values[LITERAL]);
            values[LITERAL] = n[0];
            values[VARIABLE] = n[1];
        } else if (values[LITERAL] instanceof String) {
            // A string literal is compared with the other value's toString, so the number 42
            // becomes "42".
            values[VARIABLE] = values[VARIABLE].toString();
        } else {
            return ThreeValuedLogic.UNKNOWN;
        }
        return null;
    }

    /**
     * Both values become Double when either is floating point, with the floating value placed
     * first; otherwise both are cut to Long through longValue.
     */
    private final Number[] convertToMatchNumberType(Number left, Number right) {
        if (isFloatingPoint(left)) {
            return makeBothDoubles(left, right);
        } else if (isFloatingPoint(right)) {
            return makeBothDoubles(right, left);
        } else {
            Number[] numbers = new Number[2];
            numbers[0] = new Long(left.longValue());
            numbers[1] = new Long(right.longValue());
            return numbers;
        }
    }

    /**
     * The non-floating value always gets a new Double. The floating value is kept if it is already
     * a Double and converted otherwise, so a Float 1.5 becomes Double 1.5.
     */
    private final Number[] makeBothDoubles(Number floatingPoint, Number nonFloatingPoint) {
        Number[] numbers = new Number[2];
        numbers[0] = floatingPoint;
        numbers[1] = nonFloatingPoint;
        if (!(floatingPoint instanceof Double)) {
            numbers[0] = new Double(floatingPoint.doubleValue());
        }
        numbers[1] = new Double(nonFloatingPoint.doubleValue());
        return numbers;
    }
}
