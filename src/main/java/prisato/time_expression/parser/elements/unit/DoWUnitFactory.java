/*
 * Maps a unit name to a day-of-week unit; "b" and "h" match exactly, with no trimming.
 */
package prisato.time_expression.parser.elements.unit;

public class DoWUnitFactory {
	static public Unit makeDefaultUnit() { return new DoWCalendarUnit(); }
	/**
	 * Any other name, including empty, gives a plain CalendarUnit.
	 */
	static public Unit makeUnit(String unitName) {
		if (unitName.equals("b")) return new DoWBusinessUnit(BusinessStrategy.makeBusinessDay());
		else if (unitName.equals("h")) return new DoWBusinessUnit(BusinessStrategy.makeHoliday());
		else return new CalendarUnit();
	}
	private DoWUnitFactory() {}
}
