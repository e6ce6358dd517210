package prisato.time_expression.parser.elements;

import flux.CronColumn;

import prisato.time_expression.parser.elements.unit.Unit;
import prisato.time_expression.parser.elements.unit.UnitFactory;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.First;
import prisato.time_expression.parser.elements.value.Last;
import prisato.time_expression.parser.elements.value.Month;
import prisato.time_expression.parser.elements.value.Operand;
import prisato.time_expression.parser.elements.value.ParsedNumber;
import prisato.time_expression.parser.elements.value.Star;

import java.io.Serializable;

/**
 * This has the job to select all new concrete elements because since there
 * design is based on day of week problems we have to select some different 
 * elements. Some things were moved to an 'IntegerOnly' concept which means
 * basically that some 'elements' cant deal with days of the week named MON, SUN, TUE ...
 * So these elements with this logic were moved to the Integer part and the 'translation'
 * where fine tuning was legal was put on the dayOfWeek part.
 */
public class ElementFactory implements Serializable{
	private final static ElementFactory dayOfWeek = new DoWElementFactory();
	private final static ElementFactory normalFactory = new ElementFactory();
	
	/**
	 * Only the DAY_OF_WEEK column gets the day-of-week factory. Every other column shares one
	 * plain instance.
	 */
	public final static ElementFactory selectFactory(CronColumn column){
		return (column==CronColumn.DAY_OF_WEEK)?dayOfWeek:normalFactory;
	}
	
	public First makeFirst(){
		return new First(this);
	}

	public AbstractKnownRange makeKnownRange(Operand begin, Operand end) {
		return new KnownRange(begin, end);
	}

	public Last makeLast() {
		return new Last(this);
	}

	public Month makeMonth(String month) {
		return new Month(this,month);

	}

	public AbstractParsedNumber makeParsedNumber(String num){
		return new ParsedNumber(this, num);
	}
	
	public AbstractParsedNumber makeParsedNumber(int num){
		return new ParsedNumber(this, num);
	}
	
	public Plus makePlus(AbstractParsedNumber num){
		return new Plus(num);
	}
	
	/**
	 * type must be one of "FORWARD", "BACKWARD" or "ROLL". Any other value gives null, and a null
	 * type throws NullPointerException.
	 */
	public Element makeShift(Operand start, AbstractParsedNumber amount, String type){
		if(type.equals("FORWARD"))return makeShiftForward(start, amount); 
		if(type.equals("BACKWARD"))return makeShiftBackward(start, amount);
		if(type.equals("ROLL"))return makeRoll(start, amount);
		return null;
	}
	
	/**
	 * Subclasses override these hooks to supply day-of-week variants of the elements.
	 */
	protected AbstractRoll makeRoll(Operand start, AbstractParsedNumber amount){
		return new Roll(start, amount);
	}
	
	protected AbstractShift makeShiftBackward(Operand start, AbstractParsedNumber amount){
		return new ShiftBack(start, amount);
	}

	protected AbstractShift makeShiftForward(Operand start, AbstractParsedNumber amount){
		return new ShiftForward(start, amount);
	}
	
	public Star makeStar(){
		return new Star(this, null);
	}
	
	public Unit makeUnit(String unit){
		return UnitFactory.makeUnit(unit);
	}

	public Unit makeDefaultUnit() {
		return UnitFactory.makeDefaultUnit();
	}
	
}
