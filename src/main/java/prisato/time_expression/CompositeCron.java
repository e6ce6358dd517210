package prisato.time_expression;

import flux.CronColumn;

import prisato.ErrorMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A cron slice made of other slices, such as a for-loop or an or. Every component spans the same
 * columns. A composite has no column values of its own, so the column methods of a slice are not
 * supported.
 */
public abstract class CompositeCron implements CronSliceDev {

	/**
	 * The component slices, in the order they were given.
	 */
	public List components = new ArrayList();

	/**
	 * The components are copied into a new list; each component is cloned.
	 */
	public Object clone() throws CloneNotSupportedException {
		CompositeCron clone = (CompositeCron) super.clone();
		clone.components = new ArrayList();
		for (Iterator it = components.iterator(); it.hasNext();) {
			CronSliceDev component = (CronSliceDev) it.next();
			// A null component stays null in the clone.
			clone.components.add(component == null ? null : component.clone());
		}
		return clone;
	}

	/**
	 * Both slices must start and end on the same columns.
	 *
	 * @throws IllegalArgumentException if they do not
	 */
	protected void verifyEndsOfSlice(CronSliceDev slice1, CronSliceDev slice2, String name) {
		// Columns are compared by reference.
		if (slice1.getStartColumn() != slice2.getStartColumn() || slice1.getEndColumn() != slice2.getEndColumn()) {
			throw new IllegalArgumentException(ErrorMessages.makeForLoopCreationError(name));
		}
	}

	/**
	 * Joins the text of the leading columns, a component and the trailing columns into one cron
	 * string; the leading and trailing parts may be <code>null</code>.
	 */
	protected static String buildString(CronSliceDev init, CronSliceDev slice, CronSliceDev trailing) {
		StringBuffer sb = new StringBuffer();
		// A space is written only between parts that are present, so a missing part leaves no
		// stray blank.
		if (init != null) {
			sb.append(init).append(" ");
		}
		sb.append(slice);
		if (trailing != null) {
			sb.append(" ").append(trailing);
		}
		return sb.toString();
	}

	public void addMissingColumns() {
		for (Iterator it = components.iterator(); it.hasNext();) {
			((CronSliceDev) it.next()).addMissingColumns();
		}
	}

	public CronColumn getStartColumn() {
		// Start and end come from the first component alone, which holds only while every
		// component spans the same columns; an empty list throws IndexOutOfBoundsException.
		return ((CronSliceDev) components.get(0)).getStartColumn();
	}

	public CronColumn getEndColumn() {
		return ((CronSliceDev) components.get(0)).getEndColumn();
	}

	public CronColumn getStartingCronColumn() {
		return getStartColumn();
	}

	public CronColumn getEndingCronColumn() {
		return getEndColumn();
	}

	public void add(CronColumn scale, int value) {
		throw notSupported();
	}

	public void add(CronColumn scale, int start, int end) {
		throw notSupported();
	}

	public void add(CronColumn scale, int start, int end, int stepValue) {
		throw notSupported();
	}

	public void add(CronColumn scale, String value) {
		throw notSupported();
	}

	public void add(CronColumn scale, String start, String end) {
		throw notSupported();
	}

	public void add(CronColumn scale, String start, String end, int stepValue) {
		throw notSupported();
	}

	public void addAll(CronColumn scale) {
		throw notSupported();
	}

	public void addAll(CronColumn scale, int stepValue) {
		throw notSupported();
	}

	public List get(CronColumn scale) {
		throw notSupported();
	}

	public boolean includesAllValues(CronColumn column) {
		throw notSupported();
	}

	/**
	 * Returns rather than throws, so callers write "throw notSupported()" and the compiler sees
	 * that the method ends.
	 */
	private final UnsupportedOperationException notSupported() {
		return new UnsupportedOperationException(ErrorMessages.makeNotSupportedError());
	}
}
