/*
 * Keeps day-of-week rules as a list of parsed elements made by a DoWElementFactory, whether they
 * come from the constructor's list or from the add methods. Each add method checks its numbers
 * against the column's range, then appends a number, star or range element to evalTimeList. The
 * inherited newIterator turns these elements into concrete values. isValid looks up the calendar's
 * DAY_OF_MONTH in those values, so newIterator must run first.
 */
package prisato.time_expression.cronposition;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.DoWElementFactory;
import prisato.time_expression.parser.elements.Element;
import prisato.time_expression.parser.elements.ElementFactory;
import prisato.time_expression.parser.elements.Range;
import prisato.time_expression.parser.elements.value.Star;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

/**
 * Position for the day-of-week column; its values are matched against the calendar's DAY_OF_MONTH field
 */
public class DayOfWeekPosition extends AbstractVariableCronPosition {

	private ElementFactory factory;

	public DayOfWeekPosition(List elements) {
		// The elements are added once, below, after the factory is set.
		super(CronColumn.DAY_OF_WEEK, false, null);
		factory = new DoWElementFactory();
		addFromElementList(elements);
	}

	public void add(int value) {
		verify(VALUE, value);
		evalTimeList.add(factory.makeParsedNumber(value));
	}

	public void addAll() {
		Star all = factory.makeStar();
		evalTimeList.add(all);
	}

	public void addAll(int step) {
		verifyStep(step);
		Star all = factory.makeStar();
		// The step is wrapped as a parsed number, so addAll(2) stores one star that steps by 2.
		all.setStep(factory.makeParsedNumber(step));
		evalTimeList.add(all);
	}

	public void addRange(int start, int end) {
		verify("start", start);
		verify("end", end);
		evalTimeList.add(factory.makeKnownRange(factory.makeParsedNumber(start), factory.makeParsedNumber(end)));
	}

	public void addRange(int start, int end, int skip) {
		verify("start", start);
		verify("end", end);
		verifyStep(skip);
		Range range = factory.makeKnownRange(factory.makeParsedNumber(start), factory.makeParsedNumber(end));
		range.setStep(factory.makeParsedNumber(skip));
		evalTimeList.add(range);
	}

	public List get() {
		LinkedList retval = new LinkedList();
		for (Iterator it = evalTimeList.iterator(); it.hasNext();) {
			Element element = (Element) it.next();
			// An element that converts to integers contributes each value as a string. One giving
			// null or an empty set contributes its own text instead.
			SortedSet temp = element.toInteger (this);
			if (temp == null || temp.isEmpty()) {
				retval.add(element.toString());
			} else {
				for (Iterator iter = temp.iterator(); iter.hasNext();) {
					Object o = iter.next();
					retval.add(o.toString());
				}
			}
		}
		return retval;
	}

	public boolean isValid(CronCalendar cal) {
		return values.contains(IntegerPool.findInteger(cal.get(CronColumn.DAY_OF_MONTH)));
	}

	public void addFromElementList(List elements) {
		// A null list is treated as empty, so construction with null succeeds.
		if (null == elements) {
			elements = new LinkedList();
		}
		try {
			for (Iterator it = elements.iterator(); it.hasNext();) {
				Element element = (Element) it.next();
				// Each element is evaluated against this position only to check it, and the
				// EngineException is rethrown as IllegalArgumentException. Because this loop runs
				// before addAll, no element of a failing list is stored.
				element.calculateEvalTimeValues(new CronEvalData(this));
			}
		} catch (EngineException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		evalTimeList.addAll(elements);
	}

	public String toString () {
	    StringBuffer sb = new StringBuffer () ;
	    for (Iterator it = evalTimeList.iterator() ; it.hasNext(); ) {
	        Element element = (Element) it.next () ;
	        // Elements are joined with commas and no spaces.
	        sb.append (element) ;
	        if (it.hasNext())
	            sb.append (",") ;
	    }
	    return sb.toString () ;
	}
	
	/**
	 * This always returns false, so this position never reports a calendar as past its values.
	 */
	public boolean past(CronCalendar cal) {
		return false;
	}

}
