package prisato.time_expression.cronposition;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.BusinessFilter;
import prisato.time_expression.CalendarMap;
import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronDirection;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

/**
 * Cron position that accepts every value of its column
 */
public class DefaultCronPosition extends CronPosition {

	/** Values that this default pattern can have */
	private SortedSet defaultValues;

	private SortedSet workingValues;

	/**
	 * The add methods ignore their input because this position always accepts every value of its
	 * column.
	 */
	public void add(int value) {
		// do nothing
	}

	public void addAll() {
		// do nothing
	}

	public void addAll(int step) {
		// do nothing
	}

	public void addRange(int start, int end) {
		// do nothing
	}

	public void addRange(int start, int end, int skip) {
		// do nothing
	}

	public List get() {
		List list = new LinkedList();
		for (Iterator it = defaultValues.iterator(); it.hasNext();) {
			list.add((it.next()).toString());
		}
		return list;
	}

	public BusinessStrategy getBusinessStrategy(CronCalendar candidate) {
		return null;
	}

	/**
	 * Return true if the column has <em>any</em> value, its default value being any value in the range of the colmn
	 */
	public boolean isValid(CronCalendar cal) {
		int value = cal.get(column);
		/* Integer */Object o = IntegerPool.findInteger(value);
		// True for any value in the set StarSets gives for this column.
		return defaultValues.contains(o);
	}

	public void newIterator(CalendarMap calendar, BusinessFilter bizCalendar, Date relativeDate, CronDirection direction) throws EngineException {
		// Copied into a set ordered by direction, so defaultValues itself is neither reordered nor
		// changed.
		workingValues = createEmptySet(direction);
		workingValues.addAll(defaultValues);
		it = workingValues.iterator();
	}

	public void addFromElementList(List elements) {
		// do nothing
	}

	public void addBusinessInteravlComponent(Integer integer) {
		// do nothing
	}

	public boolean valueIsResultOfBusinessInterval(int dateComponent) {
		return false;
	}

	public String toString() {
		// Shown as "*", meaning every value.
		return "*";
	}

	DefaultCronPosition(CronColumn column) {
		super(column, true);
		this.defaultValues = StarSets.getSet(column);
	}

}
