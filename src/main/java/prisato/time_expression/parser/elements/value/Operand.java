package prisato.time_expression.parser.elements.value;

import prisato.time_expression.parser.elements.Element;
import prisato.time_expression.parser.elements.ElementFactory;
import prisato.time_expression.parser.elements.unit.Unit;

/**
 * A single value of a cron column (a number, a month, a star, first or last) qualified by the
 * <i/>Unit</i> it counts in. Without an explicit unit the default unit of the column's element
 * factory is used.
 */
public abstract class Operand implements Element {

  private Unit unit;

  public Unit getUnit() {
    return unit;
  }

  public void setUnit(Unit unit) {
    this.unit = unit;
  }

  protected Operand(ElementFactory elementFactory) {
    // Every operand starts with the factory's default unit; the parser replaces it only when a
    // unit token follows.
    this.unit = elementFactory.makeDefaultUnit();
  }
}
