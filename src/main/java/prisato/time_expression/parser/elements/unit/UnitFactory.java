package prisato.time_expression.parser.elements.unit;

import prisato.time_expression.AbstractTimeExpression;

/**
 * Builds a unit from its name.
 *
 * @see Unit
 */
public class UnitFactory {

  /**
   * Creates an AtUnit for the given unit name.
   */
  static public Unit makeAtUnit(String day) {
    // The name is passed to AtUnit as it was given.
    return new AtUnit(day); 
  }
  /**
   * Returns a CalendarUnit.
   */
  static public Unit makeDefaultUnit() {
    return new CalendarUnit();
  }
  /**
   * Creates a business, holiday, day-of-week or
   * calendar unit depending on the unit name.
   */
  static public Unit makeUnit(String unitName) {
    // Names are matched after trimming and lower-casing, so " B " is taken as "b".
    String unit = unitName.trim().toLowerCase();
    if (unit.equals("b")) return new BusinessUnit(BusinessStrategy.makeBusinessDay());
    else if (unit.equals("h")) return new BusinessUnit(BusinessStrategy.makeHoliday());
    else if (AbstractTimeExpression.legalDayOfWeekUnit(unit)) return new AtUnit(unit);
    else return new CalendarUnit();
  }
  private UnitFactory() {}
}
