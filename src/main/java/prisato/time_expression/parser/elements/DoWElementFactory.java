package prisato.time_expression.parser.elements;

import prisato.time_expression.parser.elements.unit.DoWUnitFactory;
import prisato.time_expression.parser.elements.unit.Unit;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.DoWParsedNumber;
import prisato.time_expression.parser.elements.value.DoWStar;
import prisato.time_expression.parser.elements.value.Operand;
import prisato.time_expression.parser.elements.value.Star;

/**
 * <p>
 * Factory for the element objects of the day of week column.</p>
 * 
 */
public class DoWElementFactory
	extends ElementFactory {
	
	public Unit makeDefaultUnit() {
		return DoWUnitFactory.makeDefaultUnit();
	}
	
	/**
	 * @return <code>AbstractShift</code>  of type <code>DoW</code>.
	 */
	protected AbstractShift makeShiftBackward(Operand start, AbstractParsedNumber amount) {
		// Direction -1 is a backward shift and 1 is a forward shift, matching how AbstractShift
		// prints "<" and ">".
		return new DoWShift(start, amount, -1);
	}
	
	/**
	 * @return <code>AbstractShift</code>  of type <code>DoW</code>.
	 */
	protected AbstractShift makeShiftForward(Operand start, AbstractParsedNumber amount) {
		return new DoWShift(start, amount, 1);
	}

	/**
	 * <p>Returns a new <code>DoWStar</code>.</p>
	 * 
	 * @return <code>Star</code>
	 */
	public Star makeStar() {
		// The null argument is passed to DoWStar as given.
		return new DoWStar(this, null);
	}

	public Unit makeUnit(String unit) {
		return DoWUnitFactory.makeUnit(unit);
	}
	
	/**
	 * <p>
	 * This will return a day of week <code>AbstractParsedNumber</code>.</p>
	 * 
	 * @param num 
	 * 
	 * @return Never <code>null</code>
	 */
	public AbstractParsedNumber makeParsedNumber(String num) {
		// This delegates to the day-of-week number type, so day-of-week parsing rules apply.
		return new DoWParsedNumber(this, num);
	}
	
	public AbstractParsedNumber makeParsedNumber(int num) {
	    return new DoWParsedNumber(this, num);
	}
	
	/**
	 * The roll is built with the day-of-week roll type, so the day-of-week column has its own roll
	 * logic.
	 */
	protected AbstractRoll makeRoll(Operand start, AbstractParsedNumber amount) {
		return new DoWRoll(start, amount);
	}
	
	/**
	 * The range is built with the day-of-week range type, so day-of-week ranges are handled apart
	 * from other columns.
	 */
	public AbstractKnownRange makeKnownRange(Operand begin, Operand end) {
		return new DoWKnownRange(begin, end);
	}

}
