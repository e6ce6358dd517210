/*
 * Stores a cron expression as a sorted map from CronColumn to CronPosition, kept in step with a
 * string form in time_expression. Each add method checks that the column lies within the current
 * first-to-last span, swaps a default position for a fresh one before changing it, and then
 * rebuilds the string from the positions in column order. The map is transient: after
 * deserialization it is reparsed from the string, and applyCron and verifyColumn also reparse when
 * it is null. Each search builds a new CronOdometer over the positions.
 */
package prisato.time_expression;

import flux.CronColumn;
import flux.EngineException;

import prisato.ErrorMessages;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.cronposition.PositionFactory;
import prisato.time_expression.parser.CronParser;
import prisato.time_expression.parser.Parse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

public final class Cron_Slice implements CronSliceDev {

	/**
	 * Transient, so only time_expression is serialized. The sorted order lets firstKey and lastKey
	 * give the span and lets generateString walk the columns in order.
	 */
	private transient SortedMap positions;

	public String time_expression;

	private final void readObject(java.io.ObjectInputStream ois)
			throws java.io.IOException, ClassNotFoundException {
		ois.defaultReadObject();
		// Rebuilds the transient map from the deserialized string.
		this.positions = CronParser.parseBasicCron(this.time_expression);
	}

	public final Object clone() throws CloneNotSupportedException {

		// The string is copied, and each position is copied by a serialization round trip, so
		// edits to the clone's positions leave the original untouched; the clone's map is a
		// TreeMap with natural key order.
		Cron_Slice clone = new Cron_Slice();
		clone.time_expression = this.time_expression;

		if (this.positions != null) {

			clone.positions = new java.util.TreeMap();
			Iterator it = this.positions.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				clone.positions.put(entry.getKey(), this
						.cloneBySerializing(entry.getValue()));
			}

			return clone;
		} else {
			return clone;
		}
	}

	private final Object cloneBySerializing(Object toClone)
			throws CloneNotSupportedException {
		ObjectOutputStream out = null;
		ObjectInputStream in = null;

		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bOut);
			out.writeObject(toClone);
			// Closing here flushes the bytes before they are read back; the close in finally then
			// runs a second time.
			out.close();

			in = new ObjectInputStream(new ByteArrayInputStream(bOut
					.toByteArray()));
			toClone = in.readObject();

		} catch (ClassNotFoundException e) {
			// Both kinds of failure are reported as CloneNotSupportedException carrying the
			// original message.
			throw new CloneNotSupportedException(e.getMessage());
		} catch (IOException e) {
			throw new CloneNotSupportedException(e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return toClone;
	}

	public final void add(CronColumn scale, int value) {
		this.verifyColumn(scale);

		// A position that throws UnsupportedOperationException is left as it was, and the string
		// is regenerated either way; the other add methods follow the same pattern.
		try {
			this.getCronPosition(scale, true).add(value);
		} catch (UnsupportedOperationException e) {
		}

		this.generateString();
	}

	public final void add(CronColumn scale, int start, int end) {
		this.verifyColumn(scale);

		try {
			this.getCronPosition(scale, true).addRange(start, end);
		} catch (UnsupportedOperationException e) {
		}

		this.generateString();
	}

	public final void add(CronColumn scale, int start, int end, int stepValue) {
		this.verifyColumn(scale);

		try {
			this.getCronPosition(scale, true).addRange(start, end, stepValue);
		} catch (UnsupportedOperationException e) {
		}

		this.generateString();
	}

	public final void add(CronColumn scale, String value) {
		this.verifyColumn(scale);

		try {
			Parse.parseColumn(this.getCronPosition(scale, true), value);
		} catch (UnsupportedOperationException e) {
		}

		this.generateString();
	}

	public final void add(CronColumn scale, String start, String end) {
		// Builds a range as text and parses it as one column value; for example, "1" and "5"
		// become "1-5".
		this.add(scale, new StringBuffer().append(start).append("-")
				.append(end).toString());
	}

	public final void add(CronColumn scale, String start, String end, int step) {
		// For example, "1", "10" and 3 become "1-10/3".
		this.add(scale, new StringBuffer().append(start).append("-").append(
				end).append("/").append(step).toString());
	}

	public final void addAll(CronColumn scale) {
		this.verifyColumn(scale);

		try {
			this.getCronPosition(scale, true).addAll();
		} catch (UnsupportedOperationException e) {
		}

		this.generateString();
	}

	public final void addAll(CronColumn scale, int stepValue) {
		this.verifyColumn(scale);

		try {
			this.getCronPosition(scale, true).addAll(stepValue);
		} catch (UnsupportedOperationException e) {
		}

		this.generateString();
	}

	public final void addMissingColumns() {
		// Requires positions to be non-null and non-empty, since getStartColumn reads the first
		// key.
		CronColumn origStart = this.getStartColumn();

		// prepend
		for (Iterator it = CronColumn.VALUES.iterator(); it.hasNext();) {
			CronColumn cronColumn = (CronColumn) it.next();

			// Columns before the current first column get default positions; the loop stops at the
			// first entry of VALUES that is not earlier.
			if (cronColumn.compareTo(origStart) < 0) {
				this.positions.put(cronColumn, PositionFactory
						.makeDefaultCronPosition(cronColumn));
			}else{
				break;
			}
		}

		CronColumn last = this.getEndColumn();

		// append
		for (Iterator it = CronColumn.VALUES.iterator(); it.hasNext();) {
			CronColumn cronColumn = (CronColumn) it.next();

			// Columns up to and including the original last column are skipped, and every later
			// one gets a default position.
			if (cronColumn.compareTo(last) <= 0) {
				continue;
			}

			this.positions.put(cronColumn, PositionFactory
					.makeDefaultCronPosition(cronColumn));
		}

		this.generateString();
	}

	public final List get(CronColumn scale) {
		this.verifyColumn(scale);

		return this.getCronPosition(scale, false).get();
	}

	public final CronColumn getStartColumn() {
		// SortedMap.firstKey throws NoSuchElementException when the map is empty; the same holds
		// for lastKey in getEndColumn.
		return (CronColumn) positions.firstKey();
	}

	public final CronColumn getEndColumn() {
		return (CronColumn) positions.lastKey();
	}

	public final Date next(Date current, BusinessFilter biz, TimeZone timeZone)
			throws EngineException {
		return this.applyCron(current, biz, timeZone, CronDirection.FORWARD);
	}

	public final Date previous(Date current, BusinessFilter biz,
			TimeZone timeZone) throws EngineException {
		return this.applyCron(current, biz, timeZone, CronDirection.BACKWARD);
	}

	public final Date applyCron(Date current, BusinessFilter biz,
			TimeZone timeZone, CronDirection direction) throws EngineException {
		// Lazily rebuilds the positions from the string, for example on an instance made by the
		// no-arg constructor whose time_expression was set directly; parse errors become
		// EngineException.
		if (this.positions == null) {
			try {
				this.positions = Parse.parseBasicCron(this.time_expression);
			} catch (IllegalArgumentException e) {
				throw new EngineException(e.getMessage());
			}
		}

		// A new odometer per call means no search state carries over between calls.
		CronOdometer odometer = new CronOdometer(this.positions,
				this.time_expression, biz);
		return odometer.applyCron(this, current, timeZone, direction);
	}

	public final String toString() {
		if (this.time_expression == null) {
			this.generateString();
		}

		return this.time_expression;
	}

	/**
	 * Joins each position's string form with single spaces in column order; three positions
	 * printing "0", "*" and "5" give "0 * 5".
	 */
	private final void generateString() {
		StringBuffer result = new StringBuffer();

		for (Iterator it = this.positions.values().iterator(); it.hasNext();) {
			CronPosition cronPosition = (CronPosition) it.next();
			result.append(cronPosition);

			if (it.hasNext()) {
				result.append(" ");
			}
		}

		this.time_expression = result.toString();
	}

	private final void verifyColumn(CronColumn column)
			throws IllegalArgumentException {
		if (this.positions == null) {
			// Unlike in applyCron, a parse error here propagates as IllegalArgumentException.
			this.positions = Parse.parseBasicCron(this.time_expression);
		}

		// Columns outside the first-to-last span are rejected rather than added.
		if (column.compareTo(this.positions.firstKey()) < 0) {
			throw new IllegalArgumentException(ErrorMessages
					.makeInvalidCronColumnError(column.getName()));

		} else if (column.compareTo(this.positions.lastKey()) > 0) {
			throw new IllegalArgumentException(ErrorMessages
					.makeInvalidCronColumnError(column.getName()));
		}
	}

	private final CronPosition getCronPosition(CronColumn column,
			boolean replace) {
		CronPosition position = (CronPosition) positions.get(column);

		if (replace) {
			// Only a default position is swapped for a fresh one from PositionFactory, so the
			// first add to a column replaces the default rather than combining with it; a
			// non-default position is edited in place. With replace false, the stored position is
			// returned as is.
			if (position.isDefaultValue()) {
				position = PositionFactory.makeCronPosition(column, null);
				positions.put(column, position);
			}
		}

		return position;
	}

	public final CronColumn getEndingCronColumn() {
		return this.getEndColumn();
	}

	public final CronColumn getStartingCronColumn() {
		return this.getStartColumn();
	}

	/**
	 * Returns <code>true</code> if all the possible column values are
	 * represented.
	 * 
	 * Usually this indicates the "*" character for a column.
	 */
	public final boolean includesAllValues(CronColumn column) {
		if (column == null) {
			throw new IllegalArgumentException(ErrorMessages
					.makeNullOrEmptyError("Column"));
		}

		List values = this.get(column);
		return isIncludesAllValues(column, values);
	}

	/**
	 * True only when the list holds exactly minimum through maximum, ascending, as decimal
	 * strings; with minimum 0 and maximum 59 it must be the 60 entries "0" to "59". Any gap,
	 * repeat or out-of-order value gives false, and a non-numeric entry makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public static final boolean isIncludesAllValues(CronColumn column, List values) {
		int min = column.getMinimum();
		int max = column.getMaximum();
		int size = max - min + 1;

		int count = min;
		// A list of the wrong length fails without any parsing.
		if (values.size() == size) {

			for (Iterator it = values.iterator(); it.hasNext();) {
				String s = (String) it.next();
				if (Integer.valueOf(s).intValue() != count) {
					return false;
				}
				count++;
			}

			return true;

		} else {
			return false;
		}
	}

	// /////////////////
	// Constructors
	// /////////////////

	public Cron_Slice() {
	}

	public Cron_Slice(final SortedMap positions) {
		// The given map is stored, not copied, so later changes through either reference affect
		// this slice.
		this.positions = positions;
		this.generateString();
	}

	/**
	 * Constructs a Cron expression which spans consecutive columns. The initial
	 * expression will span <code>start</code> to <code>end</code> columns
	 * inclusively, each column holding its default position.
	 * 
	 * @param start
	 *            the starting column
	 * @param end
	 *            the ending column
	 * 
	 * @exception IllegalArgumentException
	 *                if <code>start &gt; end</code>
	 */
	public Cron_Slice(final CronColumn start, final CronColumn end) {
		// Equal columns are allowed and give a single-column slice.
		if (end.compareTo(start) < 0) {
			throw new IllegalArgumentException(
					"start column must be less than end column.");
		}

		this.positions = new java.util.TreeMap();
		this.positions.clear();

		// Columns are taken by their index in VALUES with both ends included; indexes 2 to 4 give
		// three positions.
		int startIndex = CronColumn.VALUES.indexOf(start);
		int endIndex = CronColumn.VALUES.indexOf(end);

		for (int i = startIndex; i <= endIndex; i++) {
			CronColumn column = (CronColumn) CronColumn.VALUES.get(i);
			this.positions.put(column, PositionFactory
					.makeDefaultCronPosition(column));
		}

		this.generateString();
	}
}
