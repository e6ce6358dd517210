package prisato.time_expression.parser;

import flux.CronColumn;

import prisato.time_expression.AbstractTimeExpression;
import prisato.time_expression.CronSliceDev;
import prisato.time_expression.Cron_Slice;
import prisato.time_expression.For_Loop;
import prisato.time_expression.Or;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.cronposition.PositionFactory;
import prisato.time_expression.parser.elements.Element;
import prisato.time_expression.parser.elements.ElementFactory;
import prisato.time_expression.parser.elements.Range;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.Operand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>
 * Parser of cron strings. The columns are separated by white space, from millisecond up to
 * year; a column is a comma separated list of elements:</p>
 * <pre>
 * CRON     = COLUMNS | [COLUMNS] "(" COLUMNS ("|" COLUMNS)+ ")" [COLUMNS]
 *          | [COLUMNS] "(" COLUMNS ";" [COLUMNS] ";" COLUMNS [";" NUMBER] ")" [COLUMNS]
 * COLUMN   = ELEMENT ("," ELEMENT)*
 * ELEMENT  = "+" NUMBER [UNIT]
 *          | OPERAND ["-" OPERAND] ["/" NUMBER [UNIT]]
 *          | OPERAND (">" | "<" | ">>") NUMBER [UNIT]
 * OPERAND  = NUMBER [UNIT] | "*" [UNIT] | "$" [UNIT] | "^" [UNIT] | MONTH | DAY_OF_WEEK
 * UNIT     = "b" | "h" | DAY_OF_WEEK_UNIT
 * </pre>
 * <p>
 * The parenthesized forms are an or of slices and a for-loop (start; end; increment; count);
 * the columns before and after the parentheses are shared by every part.</p>
 */
public class CronParser implements CronParserConstants {

	/**
	 * Token kinds for punctuation; they must differ from the kinds in CronParserConstants, since
	 * kind() is compared with both.
	 */
	private static final int OPEN = 17;
	private static final int SEMICOLON = 18;
	private static final int BAR = 19;
	private static final int CLOSE = 20;
	private static final int COMMA = 21;
	private static final int DASH = 22;
	private static final int PLUS = 23;
	private static final int SLASH = 24;

	private final String text;

	/**
	 * Parallel lists indexed by token; the last entry is always EOF.
	 */
	private final List kinds = new ArrayList();

	private final List images = new ArrayList();

	private final List offsets = new ArrayList();

	private int index;

	/**
	 * Parses a whole cron string into a slice, an or or a for-loop.
	 */
	public static CronSliceDev parse(String cronString) throws IllegalArgumentException {
		return new CronParser(cronString).cron();
	}

	/**
	 * Parses a cron string without parentheses into its positions, keyed by column from
	 * millisecond on.
	 */
	public static SortedMap parseBasicCron(String cronString) throws IllegalArgumentException {
		CronParser parser = new CronParser(cronString);
		List columns = parser.columns(0);
		parser.expect(EOF);
		return positions(columns, 0);
	}

	/**
	 * Parses the elements of one column and adds them to the position.
	 */
	public static void parseColumn(CronPosition position, String cronString)
			throws IllegalArgumentException {
		CronParser parser = new CronParser(cronString);
		List elements = parser.column(position.getCronColumn());
		parser.expect(EOF);
		position.addFromElementList(elements);
	}

	private final CronSliceDev cron() {
		// The leading columns start at the first column, millisecond.
		List init = columns(0);
		if (kind() == EOF) {
			return new Cron_Slice(positions(init, 0));
		}
		expect(OPEN);
		// The parenthesized parts start right after the leading columns: with two leading columns,
		// each part begins at column index 2.
		int partStart = init.size();
		List parts = new ArrayList();
		parts.add(columns(partStart));
		int separator = kind();
		Integer count = null;
		if (separator == BAR) {
			// An or holds at least two parts, one before each bar.
			while (kind() == BAR) {
				next();
				parts.add(columns(partStart));
			}
		} else {
			expect(SEMICOLON);
			// The middle part of a for-loop may be empty, as in "(a;;c)", and is kept as null.
			parts.add(kind() == SEMICOLON ? null : columns(partStart));
			expect(SEMICOLON);
			parts.add(columns(partStart));
			if (kind() == SEMICOLON) {
				next();
				// The count is accepted only after a third semicolon.
				count = Integer.valueOf(expect(NUMBER));
			}
		}
		expect(CLOSE);
		// The trailing columns are counted on from the width of the first part.
		int partColumns = ((List) parts.get(0)).size();
		List trailing = columns(partStart + partColumns);
		expect(EOF);

		// Empty leading or trailing columns become null slices rather than empty ones.
		CronSliceDev initSlice = init.isEmpty() ? null : new Cron_Slice(positions(init, 0));
		CronSliceDev trailingSlice = trailing.isEmpty() ? null
				: new Cron_Slice(positions(trailing, partStart + partColumns));
		List slices = new ArrayList();
		for (Iterator it = parts.iterator(); it.hasNext();) {
			List part = (List) it.next();
			slices.add(part == null ? null : new Cron_Slice(positions(part, partStart)));
		}
		if (separator == BAR) {
			return new Or(initSlice, slices, trailingSlice);
		}
		return new For_Loop(initSlice, (CronSliceDev) slices.get(0), (CronSliceDev) slices.get(1),
				(CronSliceDev) slices.get(2), trailingSlice, count);
	}

	/**
	 * Reads columns until a parenthesis, a separator or the end, the first being the column at
	 * the given index; each column is the list of its elements.
	 */
	private final List columns(int firstColumn) {
		List columns = new ArrayList();
		// Stops at the first token that cannot start an element, such as "(", "|", ";" or ")".
		while (startsElement()) {
			int columnIndex = firstColumn + columns.size();
			// A column beyond the last one in CronColumn.VALUES is an error at its first element.
			if (columnIndex >= CronColumn.VALUES.size()) {
				throw error();
			}
			columns.add(column((CronColumn) CronColumn.VALUES.get(columnIndex)));
		}
		return columns;
	}

	private final boolean startsElement() {
		int kind = kind();
		return kind == NUMBER || kind == STAR || kind == LAST || kind == FIRST || kind == MONTH
				|| kind == DAY_OF_WEEK || kind == PLUS;
	}

	/**
	 * Builds the positions of consecutive columns, the first being the column at the given index.
	 */
	private final static SortedMap positions(List columns, int firstColumn) {
		SortedMap positions = new TreeMap();
		for (int i = 0; i < columns.size(); i++) {
			CronColumn column = (CronColumn) CronColumn.VALUES.get(firstColumn + i);
			positions.put(column, PositionFactory.makeCronPosition(column, (List) columns.get(i)));
		}
		return positions;
	}

	/**
	 * Parses the elements of a column: ELEMENT ("," ELEMENT)*.
	 */
	private final List column(CronColumn column) {
		ElementFactory factory = ElementFactory.selectFactory(column);
		List elements = new LinkedList();
		elements.add(element(column, factory));
		while (kind() == COMMA) {
			next();
			elements.add(element(column, factory));
		}
		return elements;
	}

	private final Element element(CronColumn column, ElementFactory factory) {
		if (kind() == PLUS) {
			next();
			return factory.makePlus(number(factory));
		}
		Operand start = operand(column, factory);
		int kind = kind();
		// A shift takes one operand and a number; no range or step may follow it.
		if (kind == SHIFT_FORWARD || kind == SHIFT_BACKWARD || kind == ROLL) {
			next();
			String type = kind == SHIFT_FORWARD ? "FORWARD" : kind == SHIFT_BACKWARD ? "BACKWARD" : "ROLL";
			return factory.makeShift(start, number(factory), type);
		}
		Element element = start;
		if (kind == DASH) {
			next();
			element = factory.makeKnownRange(start, operand(column, factory));
		}
		if (kind() == SLASH) {
			// A step is accepted only after an element that is a Range.
			if (!(element instanceof Range)) {
				throw error();
			}
			next();
			((Range) element).setStep(number(factory));
		}
		return element;
	}

	private final Operand operand(CronColumn column, ElementFactory factory) {
		Operand operand;
		switch (kind()) {
		case NUMBER:
			// Returns at once because number reads its own unit.
			return number(factory);
		case STAR:
			next();
			operand = factory.makeStar();
			break;
		case LAST:
			next();
			operand = factory.makeLast();
			break;
		case FIRST:
			next();
			operand = factory.makeFirst();
			break;
		case MONTH:
			// Month and day names take no unit.
			return factory.makeMonth(expect(MONTH));
		case DAY_OF_WEEK:
			// Day names are accepted only in the day-of-week column.
			if (column != CronColumn.DAY_OF_WEEK) {
				throw error();
			}
			return factory.makeParsedNumber(AbstractTimeExpression.dayToInt(expect(DAY_OF_WEEK)));
		default:
			throw error();
		}
		unit(operand, factory);
		return operand;
	}

	private final AbstractParsedNumber number(ElementFactory factory) {
		AbstractParsedNumber number = factory.makeParsedNumber(expect(NUMBER));
		unit(number, factory);
		return number;
	}

	private final void unit(Operand operand, ElementFactory factory) {
		int kind = kind();
		if (kind == BUSINESS || kind == HOLIDAY || kind == DAY_OF_WEEK_UNIT) {
			operand.setUnit(factory.makeUnit(image()));
			next();
		}
	}

	// ====================== Tokens ======================================

	private final int kind() {
		// next never moves past the final EOF token, so reading past the end keeps returning EOF.
		return ((Integer) kinds.get(index)).intValue();
	}

	private final int previousKind() {
		return index == 0 ? EOF : ((Integer) kinds.get(index - 1)).intValue();
	}

	private final String image() {
		return (String) images.get(index);
	}

	private final void next() {
		// Holds the index on the last token.
		if (index < kinds.size() - 1) {
			index++;
		}
	}

	private final String expect(int kind) {
		if (kind() != kind) {
			throw error();
		}
		String image = image();
		next();
		return image;
	}

	private final IllegalArgumentException error() {
		int offset = ((Integer) offsets.get(index)).intValue();
		// tokenImage supplies the text shown for the end of input.
		String found = kind() == EOF ? tokenImage[EOF] : "\"" + image() + "\"";
		// Offsets are zero based; adding one gives the column a user counts.
		return new IllegalArgumentException("Illegal cron expression \"" + text + "\": unexpected "
				+ found + " at column " + (offset + 1) + ".");
	}

	private final void addToken(int kind, String image, int offset) {
		kinds.add(Integer.valueOf(kind));
		images.add(image);
		offsets.add(Integer.valueOf(offset));
	}

	private final void tokenize() {
		int i = 0;
		int length = text.length();
		while (i < length) {
			char c = text.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			// A number is a run of digits; signs are tokens of their own.
			if (Character.isDigit(c)) {
				while (i < length && Character.isDigit(text.charAt(i)))
					i++;
				addToken(NUMBER, text.substring(start, i), start);
				continue;
			}
			// A whole run of letters is one word, so a name directly followed by letters matches
			// none of the cases.
			if (Character.isLetter(c)) {
				while (i < length && Character.isLetter(text.charAt(i)))
					i++;
				String word = text.substring(start, i);
				// The unit letters are matched case-sensitively.
				if (word.equals("b")) {
					addToken(BUSINESS, word, start);
				} else if (word.equals("h")) {
					addToken(HOLIDAY, word, start);
				} else if (word.length() == 3 && AbstractTimeExpression.legalDay(word)) {
					addToken(DAY_OF_WEEK, word, start);
				} else if (word.length() == 3 && AbstractTimeExpression.legalMonth(word)) {
					addToken(MONTH, word, start);
				} else if (word.length() == 2 && AbstractTimeExpression.legalDayOfWeekUnit(word)) {
					addToken(DAY_OF_WEEK_UNIT, word, start);
				} else {
					// Kind -1 matches no rule, so parsing fails with an error at this word.
					addToken(-1, word, start);
				}
				continue;
			}
			// The index moves past the character before the switch, so the ">>" test looks at the
			// next character.
			i++;
			switch (c) {
			case '*':
				addToken(STAR, "*", start);
				break;
			case '$':
				addToken(LAST, "$", start);
				break;
			case '^':
				addToken(FIRST, "^", start);
				break;
			case '>':
				if (i < length && text.charAt(i) == '>') {
					i++;
					addToken(ROLL, ">>", start);
				} else {
					addToken(SHIFT_FORWARD, ">", start);
				}
				break;
			case '<':
				addToken(SHIFT_BACKWARD, "<", start);
				break;
			case '(':
				addToken(OPEN, "(", start);
				break;
			case ';':
				addToken(SEMICOLON, ";", start);
				break;
			case '|':
				addToken(BAR, "|", start);
				break;
			case ')':
				addToken(CLOSE, ")", start);
				break;
			case ',':
				addToken(COMMA, ",", start);
				break;
			case '-':
				addToken(DASH, "-", start);
				break;
			case '+':
				addToken(PLUS, "+", start);
				break;
			case '/':
				addToken(SLASH, "/", start);
				break;
			default:
				addToken(-1, String.valueOf(c), start);
			}
		}
		// The EOF token sits at the text's length, so an error at the end points one past the last
		// character.
		addToken(EOF, "", length);
	}

	private CronParser(String text) {
		if (text == null) {
			// Rejected before tokenizing, which would throw a NullPointerException on a null text.
			throw new IllegalArgumentException("Illegal cron expression: null");
		}
		this.text = text;
		tokenize();
	}
}
