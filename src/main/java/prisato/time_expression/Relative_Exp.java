/*
 * Builds a relative time expression one token at a time as a single string. Each builder method
 * checks its arguments, then appends a prefix symbol (+, -, >, <, @, @!, ^, $ or ?) followed by an
 * amount and a unit letter, a day or a month. The text lives only in time_expression: accept
 * replaces it whole, and append extends it. next passes the object's string form, a business
 * filter and the time zone to RelativeEvaluator to compute a date. get splits the stored text back
 * into one string per token.
 */
package prisato.time_expression;

import flux.EngineException;
import flux.Factory;
import flux.Relative;
import flux.TimeExpression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Relative_Exp extends AbstractTimeExpression implements Relative, Serializable {
	
	/**
	 * Null until accept, the constructor or the first append sets it, and the empty string after
	 * reset.
	 */
	public String time_expression;

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * @see flux.Relative#accept(String)
	 */
	public void accept(String teString) throws EngineException {
		// do this to syntax validate
		RelativeEvaluator.applyRelativeTimeExpression(new Date(), teString, Factory.makeInstance().makeEngineHelper().makeBusinessIntervalFactory().makeSaturdaySundayWeekend(), null);
        // This is assigned only after the trial evaluation returns, so a string that makes the
        // evaluator throw leaves the previous expression unchanged.
        this.time_expression = teString;

	}

	public void acceptRelativeString(String timeExpressionString) throws EngineException {
		accept(timeExpressionString);
	}

	/**
	 * @see flux.Relative#add(int, java.lang.String)
	 */
	public void add(int amount, String time) {
		verifyAmount(amount);
		verifyTime(time);
		// For example, add(3, "d") appends "+3d". An amount of 0 or less, or a unit outside the
		// eight letters verifyTime accepts, throws before anything is appended.
		append(new StringBuffer().append("+").append(amount).append(time).toString());
	}

	/**
	 * @see flux.Relative#add(java.lang.String)
	 */
	public void add(String time) {
		verifyTime(time);
		append(new StringBuffer("+").append(time).toString());
	}

	/**
	 * @see flux.Relative#advance(int, java.lang.String)
	 */
	public void advance(int amount, String dayMonth) {
		verifyAmount(amount);
		// The day or month goes through verifyDayMonth, so a day or month name is appended in
		// lower case after ">" and the amount.
		append(new StringBuffer().append(">").append(amount).append(verifyDayMonth(dayMonth)).toString());
	}

	/**
	 * @see flux.Relative#advance(java.lang.String)
	 */
	public void advance(String dayMonth) {
		append(new StringBuffer(">").append(verifyDayMonth(dayMonth)).toString());
	}

	/**
	 * @see flux.Relative#evaluate(java.lang.String, flux.TimeExpression, flux.TimeExpression)
	 */
	public void evaluate(String column, TimeExpression then, TimeExpression other) {
		// This call only validates: its return value is discarded, so column is appended exactly
		// as passed. Each branch is wrapped in braces and a null branch becomes "{}", so
		// evaluate("b", null, null) appends "?b{}{}".
		verifyDayMonth(column);
		append(new StringBuffer("?").append(column).toString());
		if (then == null)
			append("{}");
		else
			append( new StringBuffer().append("{").append(then.toString()).append("}").toString());
		if (other == null)
			append("{}");
		else
			append( new StringBuffer().append("{").append(other.toString()).append("}").toString());

	}

	/**
	 * @see flux.Relative#getTimeExpression()
	 */
	public String getTimeExpression() {
		return time_expression;
	}

	/**
	 * @see flux.Relative#gotoBeginning(java.lang.String)
	 */
	public void gotoBeginning(String range) {
		verifyTime(range);
		append(new StringBuffer("^").append(range).toString());
	}

	/**
	 * @see flux.Relative#gotoDay(int, java.lang.String)
	 */
	public void gotoDay(int number, String day) {
		verifyNumber(number);
		verifyDay(day);
		// number must be 1 through 5 and the day name is lowercased, so gotoDay(2, name) appends
		// "@2" plus the lowercase name.
		append(new StringBuffer().append("@").append(number).append(day.toLowerCase()).toString());
	}

	/**
	 * @see flux.Relative#gotoDay(java.lang.String)
	 */
	public void gotoDay(String day) {
		verifyDay(day);
		append(new StringBuffer("@").append(day.toLowerCase()).toString());
	}

	/**
	 * @see flux.Relative#gotoDayOfMonth(int)
	 */
	public void gotoDayOfMonth(int day) {
		// The bounds are fixed at 1 to 31 whatever the month. For example, gotoDayOfMonth(15)
		// appends "@15d".
		if (day < 1 || day > 31)
			throw new IllegalArgumentException("amount must be greater than 0 and less than or equal to the number of days in the month.");
		else
			append(new StringBuffer().append("@").append(day).append("d").toString());
	}

	/**
	 * @see flux.Relative#gotoDayOfMonth()
	 */
	public void gotoDayOfMonth() {
		append("@d");
	}

	/**
	 * @see flux.Relative#gotoDayOfYear(int)
	 */
	public void gotoDayOfYear(int day) {
		// Uppercase D marks day of year, unlike the lowercase d used by gotoDayOfMonth.
		if (day < 1 || day > 366)
			throw new IllegalArgumentException("amount must be greater than 0 and less than or equal to the number of days in the year.");
		else
			append(new StringBuffer().append("@").append(day).append("D").toString());
	}

	/**
	 * @see flux.Relative#gotoDayOfYear()
	 */
	public void gotoDayOfYear() {
		append("@D");
	}

	/**
	 * @see flux.Relative#gotoEnd(java.lang.String)
	 */
	public void gotoEnd(String range) {
		verifyTime(range);
		append(new StringBuffer("$").append(range).toString());
	}

	/**
	 * @see flux.Relative#gotoHour(int)
	 */
	public void gotoHour(int hour) {
		if (hour < 0 || hour > 23)
			throw new IllegalArgumentException("amount must be 0 <= hour <= 59 ");
		else
			append(new StringBuffer().append("@").append(hour).append("H").toString());
	}

	/**
	 * @see flux.Relative#gotoHour()
	 */
	public void gotoHour() {
		append("@H");
	}

	/**
	 * @see flux.Relative#gotoLastDay(java.lang.String)
	 */
	public void gotoLastDay(String day) {
		verifyDay(day);
		// The "@!" prefix differs from the plain "@" that gotoDay appends for the same day name.
		append(new StringBuffer("@!").append(day.toLowerCase()).toString());
	}

	/**
	 * @see flux.Relative#gotoMillisecond(int)
	 */
	public void gotoMillisecond(int ms) {
		if (ms < 0 || ms > 999)
			throw new IllegalArgumentException("amount must be 0 <= ms <= 999");
		else
			append(new StringBuffer().append("@").append(ms).append("S").toString());
	}

	/**
	 * @see flux.Relative#gotoMillisecond()
	 */
	public void gotoMillisecond() {
		append("@S");
	}

	/**
	 * @see flux.Relative#gotoMinute(int)
	 */
	public void gotoMinute(int minute) {
		if (minute < 0 || minute > 59)
			throw new IllegalArgumentException("amount must be 0 <= minute <= 59");
		else
			append(new StringBuffer().append("@").append(minute).append("m").toString());
	}

	/**
	 * @see flux.Relative#gotoMinute()
	 */
	public void gotoMinute() {
		append("@m");
	}

	/**
	 * @see flux.Relative#gotoMonthOfYear(int)
	 */
	public void gotoMonthOfYear(int month) {
		// Months are counted from 0 here, so 0 through 11 are accepted and gotoMonthOfYear(0)
		// appends "@0M".
		if (month < 0 || month > 11)
			throw new IllegalArgumentException("month must be between 0 and 11.");
		else
			append(new StringBuffer().append("@").append(month).append("M").toString());
	}

	/**
	 * @see flux.Relative#gotoMonthOfYear()
	 */
	public void gotoMonthOfYear() {
		append("@M");
	}

	/**
	 * @see flux.Relative#gotoSecond(int)
	 */
	public void gotoSecond(int second) {
		if (second < 0 || second > 59)
			throw new IllegalArgumentException("amount must be 0 <= second <= 59");
		else
			append(new StringBuffer().append("@").append(second).append("s").toString());
	}

	/**
	 * @see flux.Relative#gotoSecond()
	 */
	public void gotoSecond() {
		append("@s");
	}

	/**
	 * @see flux.Relative#gotoWeekOfMonth(int)
	 */
	public void gotoWeekOfMonth(int week) {
		// Weeks 1 through 5 are accepted regardless of how many weeks the month has.
		if (week < 1 || week > 5)
			throw new IllegalArgumentException("week must be between 1 and the number of week in the month.");
		else
			append(new StringBuffer().append("@").append(week).append("w").toString());
	}

	/**
	 * @see flux.Relative#gotoWeekOfMonth()
	 */
	public void gotoWeekOfMonth() {
		append("@w");
	}

	/**
	 * @see flux.Relative#gotoYear(int)
	 */
	public void gotoYear(int year) {
		// Only positivity is checked, so gotoYear(7) appends "@7y".
		verifyAmount(year);
		append(new StringBuffer().append("@").append(year).append("y").toString());
	}

	/**
	 * @see flux.Relative#next()
	 */
	public Date next() throws EngineException {
        return next(new Date());
	}

	/**
	 * @see flux.Relative#next(java.util.Date)
	 */
	public Date next(Date start) throws EngineException {
        // This evaluates the object's toString rather than reading time_expression directly, and
        // filters by the inherited business interval and time zone.
        return RelativeEvaluator.applyRelativeTimeExpression(start, this.toString(), new BusinessFilter(this.getBusinessInterval()), this.getTimeZone());
	}

	/**
	 * @see flux.Relative#reset()
	 */
	public void reset() {
        // Reset uses the empty string rather than null. append then gives the same result as after
        // null, because concatenating onto "" leaves just the new token.
        time_expression = "";
	}

	/**
	 * @see flux.Relative#retreat(int, java.lang.String)
	 */
	public void retreat(int amount, String dayMonth) {
		verifyAmount(amount);
		append(new StringBuffer().append("<").append(amount).append(verifyDayMonth(dayMonth)).toString());
	}

	/**
	 * @see flux.Relative#retreat(java.lang.String)
	 */
	public void retreat(String dayMonth) {
		append(new StringBuffer("<").append(verifyDayMonth(dayMonth)).toString());
	}

	/**
	 * @see flux.Relative#subtract(int, java.lang.String)
	 */
	public void subtract(int amount, String time) {
		verifyAmount(amount);
		verifyTime(time);
		append(new StringBuffer().append("-").append(amount).append(time).toString());
	}

	/**
	 * @see flux.Relative#subtract(java.lang.String)
	 */
	public void subtract(String time) {
		verifyTime(time);
		append(new StringBuffer("-").append(time).toString());
	}
	
	private final void append(String s) {
		// A null expression takes the token as is, so the first builder call on a fresh object
		// starts the string.
		if (time_expression == null)
			time_expression = s;
		else {
			time_expression = new StringBuffer().append(time_expression).append(s).toString();
		}
	}
	
	private final void verifyAmount(int amount) {
		if (amount <= 0)
			throw new IllegalArgumentException("amount must be greater than 0");
	}
	
	private final void verifyNumber(int number) {
		if (number < 1 || number > 5)
			throw new IllegalArgumentException("number must be >= 1 and <= 5");
	}
	
	/**
	 * Accepts exactly y, M, w, d, H, m, s and S, case-sensitively, so M and m, and S and s, are
	 * different units. A null time throws NullPointerException from equals.
	 */
	private final void verifyTime(String time) {
		if (!time.equals("y") && !time.equals("M") && !time.equals("w") && !time.equals("d") &&
		!time.equals("H") && !time.equals("m") && !time.equals("s") && !time.equals("S")) {
			throw new IllegalArgumentException(new StringBuffer().append(time).append(" is an illegal time unit").toString());
		}
		
	}
	
	private final void verifyDay(String day) {
		// throws if the day is not a legal day name
		dayToInt(day);
	}
	
	/**
	 * Names pass legalDay or legalMonth as given and are returned lowercased. The single letters
	 * h, n, D, e and b are matched case-sensitively and returned unchanged. Anything else throws
	 * IllegalArgumentException.
	 */
	private final String verifyDayMonth(String dayMonth) {
		String invariant = dayMonth.toLowerCase();
		if (legalDay(dayMonth) || legalMonth(dayMonth))
			return invariant;
        else if (dayMonth.equals("h") || dayMonth.equals("n") || 
        		 dayMonth.equals("D") || dayMonth.equals("e") ||
        		 dayMonth.equals("b") )
        	return dayMonth;
		else
			throw new IllegalArgumentException(new StringBuffer().append(dayMonth).append(" is an illegal day or month").toString());
	}
    @Override
    public List get() {
        // A new token starts at each prefix symbol found outside a conditional. A ? starts a
        // conditional token that takes in everything, prefixes included, until a } that is not
        // followed by {. For "+1d?b{+2H}{-1d}@3H" the result is ["+1d", "?b{+2H}{-1d}", "@3H"]. A
        // null expression gives an empty list.
        List list = new ArrayList();
        if (this.time_expression != null) {
            StringBuffer buff = new StringBuffer();
            char[] chars = time_expression.toCharArray();
            boolean isSoft = false;
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (c == '?') {
                    addString(buff, list, "");
                    isSoft = true;
                } else if (!isSoft && (c == '+' || c == '-' || c == '<' || c == '>' || c == '@' || c == '^' || c == '$')) {
                    addString(buff, list, "");
                } else if (c == '}' && chars.length > i + 1 && chars[i + 1] != '{') {
                    isSoft = false;
                    addString(buff, list, "}");
                    continue;
                }
                buff.append(c);
            }
            // Emits the last token, if the buffer holds anything.
            addString(buff, list, "");
        }
        return list;
    }
    
    /**
     * Empty buffers are skipped, so flushing at the first character or at back-to-back prefixes
     * adds no empty strings.
     */
    private final void addString(StringBuffer buff, List list, String s) {
        if (buff.length() > 0) {
            list.add(new StringBuffer().append(buff.toString()).append(s).toString());
            buff.setLength(0);
        }
    }
    /**
     * Constructs a Relative_Exp
     */
    public Relative_Exp() {
    }
    
    /**
     * A non-null string is validated and stored through accept, so an invalid one throws
     * EngineException from the constructor. Null leaves the expression null, and the builder
     * methods start it.
     */
    public Relative_Exp(String timeexpression, AbstractTimeExpression base) throws EngineException {
        super(base);
        if (timeexpression != null) {
            accept(timeexpression);
        }
        this.time_expression = timeexpression;
    }
}
