package prisato.time_expression;

import flux.EngineException;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The conditional part of a relative time expression:
 * <pre>
 *   ?CONDITION{THEN}{ELSE}
 * </pre>
 * When the date falls on CONDITION, the THEN expression is applied to it, otherwise the ELSE
 * expression; an empty branch leaves the date as it is. CONDITION is a day name (MON ... SUN), a
 * month name (JAN ... DEC), "D" (a weekday), "e" (a weekend day), "b" (a business day: a weekday
 * the business interval allows), "n" (a day the business interval allows) or "h" (a holiday, a
 * day it does not allow).
 */
public class Conditional {

	/**
	 * Reads the condition, everything up to the "{" of the then branch.
	 *
	 * @return the index of that "{"
	 */
	static int getIf(int index, String timeExpression, StringBuffer ifBuffer) throws EngineException {
		ifBuffer.setLength(0);
		int open = timeExpression.indexOf('{', index);
		// An open brace right at the index means an empty condition, as in "?{...}".
		if (open < 0 || open == index) {
			throw new EngineException("missing condition or branches after ? in " + timeExpression);
		}
		// The condition is taken as written, without trimming.
		ifBuffer.append(timeExpression.substring(index, open));
		return open;
	}

	/**
	 * Reads a branch in braces, which may hold braces of its own.
	 *
	 * @param isThen whether the then branch or the else branch is read, for the error message
	 * @return the index after the closing "}"
	 */
	static int getThenOrElse(int index, String timeExpression, StringBuffer buffer, boolean isThen)
			throws EngineException {
		buffer.setLength(0);
		if (index >= timeExpression.length() || timeExpression.charAt(index) != '{') {
			throw new EngineException("missing {" + (isThen ? "then" : "else") + "} branch in " + timeExpression);
		}
		// The first character is "{", so depth becomes 1 at once and reaches 0 only at the
		// matching close; for "{a{b}c}x" the buffer gets "a{b}c" and the index of "x" is returned.
		int depth = 0;
		for (int i = index; i < timeExpression.length(); i++) {
			char c = timeExpression.charAt(i);
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
			}
			if (depth == 0) {
				buffer.append(timeExpression.substring(index + 1, i));
				return i + 1;
			}
		}
		// Reached only when the braces never close.
		throw new EngineException("unbalanced braces in " + timeExpression);
	}

	/**
	 * Applies the then or the else expression to the date, depending on the condition.
	 */
	static Date evaluateConditional(Date relativeTo, String condition, String then, String otherwise,
			BusinessFilter bizcal, TimeZone timeZone) throws EngineException {
		String branch = checkCondition(relativeTo, condition, bizcal, timeZone) ? then : otherwise;
		return Evaluator.applyTimeExpression(relativeTo, branch, bizcal, timeZone);
	}

	/**
	 * Tells whether the date falls on the condition.
	 *
	 * @param bizcal the business filter, or <code>null</code> for none, which allows every day
	 * @param timeZone the time zone, or <code>null</code> for the default one
	 */
	public static boolean checkCondition(Date date, String condition, BusinessFilter bizcal, TimeZone timeZone)
			throws EngineException {
		if (bizcal == null) {
			// A filter built from null allows every day, so "n" is then always true and "h" always
			// false.
			bizcal = new BusinessFilter(null);
		}
		Calendar calendar = Calendar.getInstance();
		if (timeZone != null) {
			// Without a time zone the calendar keeps the default one.
			calendar.setTimeZone(timeZone);
		}
		calendar.setTime(date);
		// Day and month names are checked before the one-letter codes; only those codes reach the
		// business filter.
		if (AbstractTimeExpression.legalDay(condition)) {
			return calendar.get(Calendar.DAY_OF_WEEK) == AbstractTimeExpression.dayToInt(condition);
		} else if (AbstractTimeExpression.legalMonth(condition)) {
			// Calendar.MONTH counts January as 0.
			return calendar.get(Calendar.MONTH) == AbstractTimeExpression.monthToInt(condition);
		} else if (condition.equals("D")) {
			return RelativeEvaluator.isWeekday(calendar);
		} else if (condition.equals("e")) {
			return !RelativeEvaluator.isWeekday(calendar);
		}
		// Looked up only for the filter conditions; an unknown condition still reaches this lookup
		// before the exception.
		boolean allowed = bizcal.isAllowed(RelativeEvaluator.zeroDate(date, timeZone), timeZone, true);
		if (condition.equals("b")) {
			return allowed && RelativeEvaluator.isWeekday(calendar);
		} else if (condition.equals("n")) {
			return allowed;
		} else if (condition.equals("h")) {
			return !allowed;
		}
		throw new EngineException("unknown condition " + condition);
	}

	private Conditional() {
	}
}
