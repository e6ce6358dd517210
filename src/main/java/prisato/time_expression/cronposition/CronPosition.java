package prisato.time_expression.cronposition;

import flux.CronColumn;
import flux.EngineException;

import prisato.ErrorMessages;
import prisato.time_expression.BusinessFilter;
import prisato.time_expression.CalendarMap;
import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronDirection;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Subclasses of this class define the possible positions of a CronColumn
 * within Time Expression.
 */
public abstract class CronPosition implements Serializable {
	/**
	 * Parameter name passed to verify() for single values.
	 */
	public static final String VALUE = "value";

	protected final CronColumn column;

	private final boolean defaultValue;

	/** Iterator over position values */
	protected transient Iterator it;

	public abstract void add(int value);

	/**
	 * Sets this position to all the possible valid values for the column. In other words, this method makes the
	 * happen every unit (ie day, month, year, etc).
	 */
	public abstract void addAll();

	public abstract void addAll(int step);

	/**
	 * Adds a range of valid values for this column, for example range(1, 10) = 1-10.
	 */
	public abstract void addRange(int start, int end);

	public abstract void addRange(int start, int end, int skip);

	public final CronColumn getCronColumn() {
		return column;
	}

	public abstract List get();

	public boolean isDefaultValue() {
		return defaultValue;
	}

	/**
	 * Subclasses may increment a different column than the one they match.
	 */
	public CronColumn getIncrementColumn() {
		return getCronColumn();
	}

	/**
	 * Determines is cal represents a time that can fire
	 */
	public abstract boolean isValid(CronCalendar cal);

	/**
	 * Returns the next fireable time
	 */
	public Integer next(CalendarMap calendar) throws EngineException {
		// Returns null both before newIterator and once the values are exhausted.
		if (null != it) {
			if (it.hasNext()) {
				return (Integer) it.next();
			}
		}
		return null;
	}

	/**
	 * <p>
	 * Creates a new Iterator using the CronCalendar cal
	 * 
	 * @param direction
	 *            whether the new iterator runs forward or backward
	 */
	public abstract void newIterator(CalendarMap cal, BusinessFilter cal2, Date relativeDate, CronDirection direction) throws EngineException;

	/**
	 * Utility method used by concrete subclasses to verify correctness of parameters
	 */
	public void verify(String parameterName, int value) {
		// Bounds come from the column, for example 0 to 59 for a column with minimum 0 and maximum
		// 59. Both ends are inclusive.
		if (value < column.getMinimum() || value > column.getMaximum()) {
			throw new IllegalArgumentException(ErrorMessages.makeIllegalCronRange(parameterName, column.getMinimum(), column.getMaximum(), value));
		}
	}

	public void verifyStep(int value) {
		// Zero and negative steps are rejected because they would never advance.
		if (value <= 0) {
			throw new IllegalArgumentException(ErrorMessages.makeIllegalCronStep());
		}
	}

	public abstract void addFromElementList(List elements);

	/**
	 * By default a position is never past. SoftEvaluator rolls up the calendar only when this
	 * returns true.
	 */
	public boolean past(CronCalendar cal) {
		return false;
	}

	public abstract boolean valueIsResultOfBusinessInterval(int dateComponent);

	public abstract void addBusinessInteravlComponent(Integer integer);

	/**
	 * The backward set uses ReverseComparator, so iteration runs from the largest value down.
	 */
	protected SortedSet createEmptySet(CronDirection direction) {
		SortedSet valueSet /* Integer */;
		if (direction == CronDirection.FORWARD) {
			valueSet = new TreeSet();
		} else {
			valueSet = new TreeSet(new ReverseComparator());
		}
		return valueSet;
	}

	/**
	 * Return the BusinessStrategy that governs the current candidate for this position, or null. The candidate
	 * calendar cycles through dates, so its current state is passed as an argument instead of being stored.
	 */
	public abstract BusinessStrategy getBusinessStrategy(CronCalendar candidate);

	public CronPosition(CronColumn column, boolean defaultValue) {

		this.column = column;

		this.defaultValue = defaultValue;
	}
}
