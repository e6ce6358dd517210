package prisato.time_expression;

import flux.BusinessInterval;
import flux.EngineException;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Evaluates a relative time expression.
 */
class RelativeEvaluator {
  /**
   * Operator characters allowed in a relative time expression.
   */
  static final char[] relativeTimeChars =
    {'-', '+', '<', '>', '^', '@', '$', '?'};

  /**
   * Evaluates a relative time expression without a business interval.
   * @param relativeTo date that relative to
   * @param timeExpression expression that supplies relative time
   * @param timeZone TimeZone to use, may be null
   * @return new date
   * @exception EngineException for invalid data
   */
  static Date applyRelativeTimeExpression(
    Date relativeTo,
    String timeExpression,
    TimeZone timeZone)
    throws EngineException
  {
    return applyRelativeTimeExpression(
      relativeTo,
      timeExpression,
      new BusinessFilter(null),
      timeZone);
  }
  /**
   * Evaluates a relative time expression using the given business interval.
   * @param relativeTo date that relative to
   * @param timeExpression expression that supplies relative time
   * @param bizInterval BusinessInterval to use in evaluating the expression
   * @param timeZone TimeZone to use, may be null
   * @return new date
   * @exception EngineException for invalid data
   */
  static Date applyRelativeTimeExpression(
    Date relativeTo,
    String timeExpression,
    BusinessInterval bizInterval,
    TimeZone timeZone)
    throws EngineException
  {
    return applyRelativeTimeExpression(
      relativeTo,
      timeExpression,
      new BusinessFilter(bizInterval),
      timeZone);
  }
  /**
   * Evaluates a relative time expression.  The expression is a sequence of
   * parts, each made of an operator, an optional number and a time
   * increment, or a conditional introduced by "?".  Each part is applied in
   * turn to the date produced by the previous one, starting with
   * "relative to".
   * <p>
   * Not all expressions are valid; if you pass in a bad expression, you
   * get an EngineException.
   *
   * @param relativeTo date that relative to
   * @param timeExpression expression that supplies relative time
   * @param bizcal BusinessFilter to use in evaluating the expression
   * @param timeZone TimeZone to use, may be null
   * @return new date
   * @exception EngineException for invalid data
   */
  static Date applyRelativeTimeExpression(
    Date relativeTo,
    String timeExpression,
    BusinessFilter bizcal,
    TimeZone timeZone)
    throws EngineException
  {
    int index = 0;
    int lastIndex = timeExpression.length();
    StringBuffer operatorBuffer = new StringBuffer();
    NumberBuffer numberBuffer = new NumberBuffer();
    StringBuffer timeBuffer = new StringBuffer();
    StringBuffer ifBuffer = new StringBuffer();
    StringBuffer thenBuffer = new StringBuffer();
    StringBuffer elseBuffer = new StringBuffer();

    // Parts are applied left to right, each to the result of the previous one. The buffers are
    // reused and cleared by each reader.
    while (index < lastIndex) {
      index = getOperator(index,timeExpression,operatorBuffer);

      // A "?" starts a conditional made of if, then and else parts, which is evaluated against the
      // current date.
      if (operatorBuffer.toString().equals("?")) {
        // this is a conditional expression, so deal w/it
        index = Conditional.getIf(index,timeExpression,ifBuffer);
        index = Conditional.getThenOrElse(index,timeExpression,thenBuffer,true);
        index = Conditional.getThenOrElse(index,timeExpression,elseBuffer,false);
        // Each part reads forward from the previous index, so the date is only changed once a
        // whole part has been parsed; a short expression throws before this point.
        if (index <= lastIndex) {
          relativeTo = Conditional.evaluateConditional(
            relativeTo,
            ifBuffer.toString(),
            thenBuffer.toString(),
            elseBuffer.toString(),
            bizcal,
            timeZone);
        }
      } else {
        index = getNumber(index,timeExpression,numberBuffer);
        index = getTimeIncrement(index,timeExpression,timeBuffer);
        if (index <= lastIndex) {
          relativeTo = adjustRelativeTo(
            relativeTo,
            operatorBuffer,
            numberBuffer,
            timeBuffer,
            bizcal,
            timeZone);
        }
      }
    }

    // returns a new absolute date
    return relativeTo;
  }
  /**
   * Indicates whether the current Date is a weekday.
   * @param calendar Calendar to evaluate
   * @return true if it is, false otherwise
   */
  protected static boolean isWeekday(Calendar calendar) {
    int day = calendar.get(Calendar.DAY_OF_WEEK);
    if (day == Calendar.MONDAY ||
      day == Calendar.TUESDAY ||
      day == Calendar.WEDNESDAY ||
      day == Calendar.THURSDAY ||
      day == Calendar.FRIDAY)
    {
      return true;
    } else {
      return false;
    }
  }
  /**
   * Zeroes a date (sets it to 00:00:00.000), returning that result.  This
   * allows us to do things like see whether it's 00:00:00 on Tuesday the 27th.
   * @param date Date to zero
   * @param timeZone TimeZone to use
   * @return a new Date
   */
  protected static Date zeroDate(Date date, TimeZone timeZone) {
    // zeroDate uses the given zone so that midnight is that zone's midnight; a null zone falls
    // back to the default.
    Calendar cal = Calendar.getInstance();
    if (timeZone != null) {
      cal.setTimeZone(timeZone);
    }
    cal.setTime(date);
    cal.set(Calendar.MILLISECOND,0);
    cal.set(Calendar.SECOND,0);
    cal.set(Calendar.MINUTE,0);
    cal.set(Calendar.HOUR_OF_DAY,0);
    return cal.getTime();
  }
  /**
   * Does the actual adjustment numerically speaking.  There are many things
   * that can happen here, from simple addition to setting particular units.
   * <p>
   * Whether the number was given explicitly only matters for the
   * "@" (replace value) operation.
   * @param relativeTo Date to add to
   * @param operatorBuffer StringBuffer with the operator
   * @param numberBuffer NumberBuffer with the number
   * @param timeBuffer StringBuffer with the time increment
   * @param bizcal BusinessFilter to use, may be null
   * @param timeZone TimeZone to use, may be null
   * @return a new date
   * @exception EngineException for bad data
   */
  private static final Date adjustRelativeTo(
    Date relativeTo,
    StringBuffer operatorBuffer,
    NumberBuffer numberBuffer,
    StringBuffer timeBuffer,
    BusinessFilter bizcal,
    TimeZone timeZone)
    throws EngineException
  {
    // A new Calendar is built for each part, so every operation sees relativeTo in the chosen
    // zone.
    Calendar calendar = Calendar.getInstance();
    if (timeZone != null) {
      calendar.setTimeZone(timeZone);
    }
    calendar.setTime(relativeTo);

    char operator = operatorBuffer.charAt(0);

    // numberBuffer always holds digits or the default "1", so this parse fails only on overflow.
    // "-" and "<" flip the sign so that later code can read the direction from it.
    int number = new Integer(numberBuffer.toString()).intValue();
    if (operator == '-' || operator == '<') {
      number = number * -1;
    }

    if (operator == '+' || operator == '-') {
      doAdditionOperation(calendar,timeBuffer,number);
    } else if (operator == '^') {
      doHatOperation(calendar,timeBuffer);
    } else if (operator == '$') {
      doDollarOperation(calendar,timeBuffer);
    } else if (operator == '>' || operator == '<') {
      doGtLtOperation(calendar,timeBuffer,number,bizcal,timeZone);
    } else if (operator == '@') {
      doAtOperation(calendar,timeBuffer,number,numberBuffer);
    } else {
      throw new EngineException("unknown operator "+operator);
    }

    return calendar.getTime();
  }
  /**
   * Adds to the indicated value.  This is the simple case.
   * @param calendar Calendar to operate on
   * @param timeBuffer StringBuffer with the time increment
   * @param number number to increment by
   * @exception EngineException for bad data
   */
  private static final void doAdditionOperation(
    Calendar calendar,
    StringBuffer timeBuffer,
    int number)
    throws EngineException
  {
    char timeIncrement = timeBuffer.charAt(0);
    switch (timeIncrement) {
    case 'y':
      calendar.add(Calendar.YEAR,number);
      break;
    case 'M':
      calendar.add(Calendar.MONTH,number);
      break;
    case 'w':
      calendar.add(Calendar.WEEK_OF_YEAR,number);
      break;
    case 'd':
      calendar.add(Calendar.DATE,number);
      break;
    case 'H':
      calendar.add(Calendar.HOUR,number);
      break;
    case 'm':
      calendar.add(Calendar.MINUTE,number);
      break;
    case 's':
      calendar.add(Calendar.SECOND,number);
      break;
    case 'S':
      calendar.add(Calendar.MILLISECOND,number);
      break;
    default:
      throw new EngineException("unknown time increment "+timeIncrement);
    }
  }
  /**
   * Assigns a value.  If "M" is the time increment, number tells us what month
   * the Calendar is to be set to.  If "H", number tells us the hour that the
   * calendar's HOUR_OF_DAY is to be set to.<p>
   *
   * If "w" is the time increment, the number is the week of the month; it
   * must be between 1 and the number of weeks in the current month.<p>
   *
   * If you provide a day name, this method sets the Nth occurrence
   * (1 to 5) of that day in the month.<p>
   *
   * Adding "!" on the front of a day name finds the last such day of the
   * month.<p>
   *
   * @param calendar Calendar to set
   * @param timeBuffer StringBuffer with the time increment
   * @param number number to set to
   * @param numberBuffer Was number explicitly specified?
   * @exception EngineException for bad data
   */
  private static final void doAtOperation(
    Calendar calendar,
    StringBuffer timeBuffer,
    int number,
    NumberBuffer numberBuffer)
    throws EngineException
  {
    String absolute = timeBuffer.toString();
    if (absolute.length() == 0) {
      throw new EngineException("missing suffix after operator @");
    } else if (absolute.charAt(0) == '!') {
      int day = getDay(absolute.substring(1));
      calendar.set(Calendar.DAY_OF_MONTH,
        calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
      int today = calendar.get(Calendar.DAY_OF_WEEK);
      while (day != today) {
        calendar.add(Calendar.DAY_OF_MONTH,-1);
        today = calendar.get(Calendar.DAY_OF_WEEK);
      }
      return;
    } else if ("y".equals(absolute)) {
      if (number < 0) {
        throw new EngineException("illegal year "+number);
      } else {
        calendar.set(Calendar.YEAR,number);
      }
    } else if ("H".equals(absolute)) {
      if (number < 0 || number > 23) {
        throw new EngineException("illegal hour "+number);
      } else {
        // With no explicit digits, the number defaults to 1, but for these units "@" means zero,
        // so "@H" sets midnight's hour 0 rather than 1 AM. The range check above runs first
        // against the default 1, which is always in range.
        if (numberBuffer.isDefaultValue()) number = 0;
        calendar.set(Calendar.HOUR_OF_DAY,number);
      }
    } else if ("m".equals(absolute)) {
      if (number < 0 || number > 59) {
        throw new EngineException("illegal minute "+number);
      } else {
        if (numberBuffer.isDefaultValue()) number = 0;
        calendar.set(Calendar.MINUTE,number);
      }
    } else if ("s".equals(absolute)) {
      if (number < 0 || number > 59) {
        throw new EngineException("illegal second "+number);
      } else {
        if (numberBuffer.isDefaultValue()) number = 0;
        calendar.set(Calendar.SECOND,number);
      }
    } else if ("S".equals(absolute)) {
      if (number < 0 || number > 999) {
        throw new EngineException("illegal millisecond "+number);
      } else {
        if (numberBuffer.isDefaultValue()) number = 0;
        calendar.set(Calendar.MILLISECOND,number);
      }
    } else if ("d".equals(absolute)) {
      if (number < 1 ||
        number > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
        throw new EngineException("illegal day of month "+number);
      } else {
        calendar.set(Calendar.DAY_OF_MONTH,number);
      }
    } else if ("D".equals(absolute)) {
      if (number < 1 ||
        number > calendar.getActualMaximum(Calendar.DAY_OF_YEAR)) {
        throw new EngineException("illegal day of year "+number);
      } else {
        calendar.set(Calendar.DAY_OF_YEAR,number);
      }
    } else if ("M".equals(absolute)) {
      // Months use Calendar's zero-based numbering, 0 for January through 11 for December.
      if (number < 0 || number > 11) {
        throw new EngineException("illegal month of year "+number);
      } else {
        if (numberBuffer.isDefaultValue()) number = 0;
        calendar.set(Calendar.MONTH,number);
      }
    } else if ("w".equals(absolute)) {
      if (number < 1 ||
        number > calendar.getActualMaximum(Calendar.WEEK_OF_MONTH)) {
        throw new EngineException("illegal week-of-month "+number);
      } else {
        calendar.set(Calendar.WEEK_OF_MONTH,number);
      }
    } else {
      // Any other suffix is taken as a day name with an occurrence from 1 to 5. getDay throws for
      // names it does not recognise.
      if (number < 1 || number > 5) {
        throw new EngineException(
          "unknown absolute position "+timeBuffer.toString());
      } else {
        int day = getDay(absolute);

        // reset to beginning of month
        calendar.set(Calendar.DAY_OF_MONTH,
          calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

        int month = calendar.get(Calendar.MONTH);

        // the day of the month that matches the 'day of week'
        int today = calendar.get(Calendar.DAY_OF_WEEK);

        // Finds the first matching day of week from the 1st, then jumps ahead by whole weeks.
        // Example: "@3Tue" finds the first Tuesday, then adds 14 days.
        for (int index = 1; index <= number; index++) {
          while (day != today) {
            calendar.add(Calendar.DAY_OF_MONTH,1);
            today = calendar.get(Calendar.DAY_OF_WEEK);
          }

          if (index != number) {
            calendar.add(Calendar.DAY_OF_MONTH,7);
          }
        }

        // A 5th occurrence that does not exist rolls into the next month; a month change reveals
        // this and the call throws.
        if (month != calendar.get(Calendar.MONTH)) {
          throw new EngineException(
            "absolute day position is too high: "+number);
        }
      }
    }
  }
  /**
   * Moves the date to the end of the specified time increment.
   * @param calendar Calendar to use
   * @param timeBuffer StringBuffer with the time increment
   * @exception EngineException for bad data
   */
  private static final void doDollarOperation(
    Calendar calendar,
    StringBuffer timeBuffer)
    throws EngineException
  {
    char timeIncrement = timeBuffer.charAt(0);
    switch (timeIncrement) {
    case 'y':
      // Each field is set from largest to smallest. For "$M" in February, for example, this gives
      // the 28th or 29th at 23:59:59.999.
      calendar.set(Calendar.DAY_OF_YEAR,calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
      calendar.set(Calendar.HOUR_OF_DAY,calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE,calendar.getActualMaximum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND,calendar.getActualMaximum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMaximum(Calendar.MILLISECOND));
      break;
    case 'M':
      calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
      calendar.set(Calendar.HOUR_OF_DAY,calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE,calendar.getActualMaximum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND,calendar.getActualMaximum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMaximum(Calendar.MILLISECOND));
      break;
    case 'w':
      // Whether the week ends on the maximum DAY_OF_WEEK depends on Calendar's first day of the
      // week for the default locale.
      calendar.set(Calendar.DAY_OF_WEEK,calendar.getActualMaximum(Calendar.DAY_OF_WEEK));
      calendar.set(Calendar.HOUR_OF_DAY,calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE,calendar.getActualMaximum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND,calendar.getActualMaximum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMaximum(Calendar.MILLISECOND));
      break;
    case 'd':
      calendar.set(Calendar.HOUR_OF_DAY,calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE,calendar.getActualMaximum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND,calendar.getActualMaximum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMaximum(Calendar.MILLISECOND));
      break;
    case 'H':
      calendar.set(Calendar.MINUTE,calendar.getActualMaximum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND,calendar.getActualMaximum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMaximum(Calendar.MILLISECOND));
      break;
    case 'm':
      calendar.set(Calendar.SECOND,calendar.getActualMaximum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMaximum(Calendar.MILLISECOND));
      break;
    case 's':
      calendar.set(Calendar.MILLISECOND,calendar.getActualMaximum(Calendar.MILLISECOND));
      break;
    case 'S':
      break;
    default:
      throw new EngineException("unknown time increment"+timeIncrement);
    }
  }
  /**
   * Moves the date forwards or backwards to a named day of the week or
   * month of the year, or by a number of weekdays ("D"), weekend days ("e"),
   * or days accepted by the business filter ("h", "n", and "b", the
   * latter also requiring a weekday).
   * @exception EngineException for bad data
   */
  private static final void doGtLtOperation(
    Calendar calendar,
    StringBuffer timeBuffer,
    int number,
    BusinessFilter bizFilter,
    TimeZone timeZone)
    throws EngineException
  {
    String absoluteLower = timeBuffer.toString().toLowerCase();

    // Don't lowercase this one
    String absolute = timeBuffer.toString();

    if (AbstractTimeExpression.legalDay(absoluteLower)) {
      // We need to know if we are moving forwards or backwards
      int direction = (number < 0) ? 1 : -1;

      int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
      // The offset lands on the named day itself, so the first step is taken here. A named day
      // equal to today gives offset 0, so that first step is the current day. Example: Thursday
      // (5) forward to Monday (2) is 7 - (5 - 2) = 3 days.
      int offset = getOffset(
        dayOfWeek,absoluteLower,(number > 0));
      calendar.add(Calendar.DAY_OF_MONTH,offset);

      // the first step reached the named day; move whole weeks
      // for the remaining count
      number += direction;
      calendar.add(Calendar.WEEK_OF_YEAR,number);

    } else if (AbstractTimeExpression.legalMonth(absoluteLower)) {
      int month = calendar.get(Calendar.MONTH);

      // We need to know if we are moving forwards or backwards
      int direction = (number < 0) ? 1 : -1;

      // Same pattern as days: the offset reaches the named month, and the remaining count is
      // applied as whole years. Example: from March (2) forward to January (0) is 12 - (2 - 0) =
      // 10 months.
      int offset = getMonthOffset(
        month,absoluteLower,(number > 0));
      calendar.add(Calendar.MONTH,offset);

      // the first step reached the named month; move whole years
      // for the remaining count
      number += direction;
      calendar.add(Calendar.YEAR,number);

    } else if (absolute.equals("D")) {
      // decrement each iteration
      int direction = (number < 0) ? 1 : -1;

      // The current day counts as the first step if it qualifies, so only later steps move a day
      // before searching. Example: ">1D" on a Saturday lands on Monday, and on a Wednesday it
      // stays on Wednesday.
      boolean firstTime = true;
      // With a number of 0 the loop never runs and the date is unchanged; "-direction" is the
      // direction of travel.
      for (int i = number; i != 0; i += direction) {
        if (firstTime) {
          firstTime = false;
        } else {
          // step one day
          calendar.add(Calendar.DAY_OF_MONTH,-direction);
        }

        // if not a valid day, just keep trying
        while (!isWeekday(calendar)) {
          calendar.add(Calendar.DAY_OF_MONTH,-direction);
        }
      }

    } else if (absolute.equals("e")) {
      // decrement each iteration
      int direction = (number < 0) ? 1 : -1;

      boolean firstTime = true;
      for (int i = number; i != 0; i += direction) {
        if (firstTime) {
          firstTime = false;
        } else {
          // step one day
          calendar.add(Calendar.DAY_OF_MONTH,-direction);
        }

        // if not a valid day, just keep trying
        while (isWeekday(calendar)) {
          calendar.add(Calendar.DAY_OF_MONTH,-direction);
        }
      }


    } else if (absolute.equals("h")) {
      // decrement each iteration
      int direction = (number < 0) ? 1 : -1;
      int index = number;

      // The "h" case steps to the next or previous day the filter finds, and keeps the time of
      // day. If the starting day is not allowed, it uses up one step, so the count is one less.
      if (bizFilter != null) {
      	Date zero = zeroDate(calendar.getTime(),timeZone);
        if (!bizFilter.isAllowed(zero,timeZone,true)) {
          // a day the filter does not allow uses up one step
          index += direction;
        }
      } else {
        throw new EngineException("no BusinessCalendar defined");
      }

      for ( ; index != 0; index += direction) {
        Date originalDate = calendar.getTime();

        Date holiday;
        // The search starts from midnight of the current day in the given zone, so the filter
        // compares whole days.
        if (number > 0) {
          Date zero = zeroDate(calendar.getTime(),timeZone);
          holiday = bizFilter.findNext(zero,timeZone);
        } else {
          Date zero = zeroDate(calendar.getTime(),timeZone);
          holiday = bizFilter.findPrevious(zero,timeZone);
        }
        if (holiday != null) {
          // a day was found; match up the hours/minutes/seconds
          holiday = mergeHours(holiday,originalDate,timeZone);
          calendar.setTime(holiday);
        } else {
          throw new EngineException(
            "BusinessCalendar cannot find next/previous holiday for "+
            calendar.getTime());
        }
      }

    } else if (absolute.equals("n")) {
      // decrement each iteration
      int direction = (number < 0) ? 1 : -1;
      int index = number;
      boolean firstTime = true;

      if (bizFilter == null) {
        throw new EngineException("no BusinessCalendar defined");
      }

      // As with "D", the current day counts as the first step when the filter allows it. Each
      // further step moves one day and then skips days the filter rejects.
      for ( ; index != 0; index += direction) {
        if (firstTime) {
          firstTime = false;
        } else {
          // step one day
          calendar.add(Calendar.DAY_OF_MONTH,-direction);
        }

        // if not a valid day, just keep trying
        while (!bizFilter.isAllowed(zeroDate(calendar.getTime(),timeZone),timeZone,true)) {
          calendar.add(Calendar.DAY_OF_MONTH,-direction);
        }
      }

    } else if (absolute.equals("b")) {
      // decrement each iteration
      int direction = (number < 0) ? 1 : -1;
      int index = number;
      boolean firstTime = true;

      if (bizFilter == null) {
        throw new EngineException("no BusinessCalendar defined");
      }

      for ( ; index != 0; index += direction) {
        if (firstTime) {
          firstTime = false;
        } else {
          // step one day
          calendar.add(Calendar.DAY_OF_MONTH,-direction);
        }

        // if not a valid day, just keep trying;
        // if not a weekday, same thing.
        while (!bizFilter.isAllowed(zeroDate(calendar.getTime(),timeZone),timeZone,true) ||
          !isWeekday(calendar))
        {
          calendar.add(Calendar.DAY_OF_MONTH,-direction);
        }
      }

    } else {
      throw new EngineException("unknown time "+timeBuffer.toString());

    }
  }
  /**
   * Sets the date to the beginning of the specified time increment.
   * @exception EngineException for bad data
   */
  private static final void doHatOperation(
    Calendar calendar,
    StringBuffer timeBuffer)
    throws EngineException
  {
    char timeIncrement = timeBuffer.charAt(0);
    switch (timeIncrement) {
    case 'y':
      calendar.set(Calendar.DAY_OF_YEAR,calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
      calendar.set(Calendar.HOUR_OF_DAY,calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE,calendar.getActualMinimum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND,calendar.getActualMinimum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMinimum(Calendar.MILLISECOND));
      break;
    case 'M':
      calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
      calendar.set(Calendar.HOUR_OF_DAY,calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE,calendar.getActualMinimum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND,calendar.getActualMinimum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMinimum(Calendar.MILLISECOND));
      break;
    case 'w':
      // As with "$w", the start of the week follows the Calendar's locale-dependent first day of
      // week.
      calendar.set(Calendar.DAY_OF_WEEK,calendar.getActualMinimum(Calendar.DAY_OF_WEEK));
      calendar.set(Calendar.HOUR_OF_DAY,calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE,calendar.getActualMinimum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND,calendar.getActualMinimum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMinimum(Calendar.MILLISECOND));
      break;
    case 'd':
      calendar.set(Calendar.HOUR_OF_DAY,calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE,calendar.getActualMinimum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND,calendar.getActualMinimum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMinimum(Calendar.MILLISECOND));
      break;
    case 'H':
      calendar.set(Calendar.MINUTE,calendar.getActualMinimum(Calendar.MINUTE));
      calendar.set(Calendar.SECOND,calendar.getActualMinimum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMinimum(Calendar.MILLISECOND));
      break;
    case 'm':
      calendar.set(Calendar.SECOND,calendar.getActualMinimum(Calendar.SECOND));
      calendar.set(Calendar.MILLISECOND,calendar.getActualMinimum(Calendar.MILLISECOND));
      break;
    case 's':
      calendar.set(Calendar.MILLISECOND,calendar.getActualMinimum(Calendar.MILLISECOND));
      break;
    case 'S':
      break;
    default:
      throw new EngineException("unknown time increment"+timeIncrement);
    }
  }
  /**
   * Gets a day-of-week as a DAY_OF_WEEK value
   * @param day String containing a day name
   * @return int containing DAY_OF_WEEK value
   * @exception EngineException for bad data
   */
  private static final int getDay(String day) throws EngineException {
    try {
      return AbstractTimeExpression.dayToInt(day);
    } catch (IllegalArgumentException ex) {
      throw new EngineException(ex.getMessage());
    }
  }
  /**
   * Gets the offset in months from a month to a named month, moving
   * forwards or backwards.
   * <p>
   * Moving backwards to a different month gives a negative offset.
   */
  private static final int getMonthOffset(int fromMonth, String toMonthString, boolean forwards) {
    int toMonth = AbstractTimeExpression.monthToInt(toMonthString);

    int newresult = 0;

    // if they are the same, it's a "zero" event.
    if (fromMonth == toMonth) {
      newresult = 0;

    } else {
      if (forwards) {
        if (fromMonth < toMonth) {
          // the new month is later in this year
          newresult = toMonth - fromMonth;
        } else {
          // we need to go forwards until the new month
          // is found;
          newresult = 12 - (fromMonth - toMonth);
        }
      } else {
        if (fromMonth < toMonth) {
          // Example: going backwards from March (2) to May (4) is -12 + 2 = -10 months.
          newresult = -12 + (toMonth - fromMonth);
        } else {
          // can go backwards directly
          newresult = (fromMonth - toMonth) * -1;
        }
      }
    }
    return newresult;
  }
  /**
   * Retrieves all digits up until the next non-digit.  The NumberBuffer
   * will indicate ("default value") if the number value is not explicitly
   * specified.
   * @param index Index into the time expression
   * @param timeExpression String containing date expression
   * @param numberBuffer NumberBuffer to place num in
   * @return new index
   * @exception EngineException if bad data passed
   */
  private static final int getNumber(
    int index,
    String timeExpression,
    NumberBuffer numberBuffer)
    throws EngineException
  {
    // Reaching the end right after an operator, as in "+", is rejected here.
    if (index >= timeExpression.length())
      throw new EngineException(
        "time expression too short to form a legal time expression");

    // The buffer is reused across parts, so it is cleared and the default flag reset before each
    // read.
    numberBuffer.getBuffer().delete(0,numberBuffer.getBuffer().length());
    numberBuffer.setDefaultValue(false);

    while (index < timeExpression.length()) {
      char thisChar = timeExpression.charAt(index);
      if (thisChar >= '0' && thisChar <= '9') {
        index++;
        numberBuffer.getBuffer().append(thisChar);
      } else {
        break;
      }
    }

    // we didn't find any digits!
    if (numberBuffer.getBuffer().length() == 0) {
      // so set it to the default value of 1
      numberBuffer.getBuffer().append('1');
      numberBuffer.setDefaultValue(true);
    }

    return index;
  }
  /**
   * Gets the offset in days from a day of the week to a named day,
   * moving forwards or backwards.
   * <p>
   * Moving backwards to a different day gives a negative offset.
   */
  private static final int getOffset(int fromDay, String toDayString, boolean forwards)  {
    int toDay = AbstractTimeExpression.dayToInt(toDayString);

    int newresult = 0;

    // if they are the same, it's a "zero" event.
    if (fromDay == toDay) {
      newresult = 0;

    } else {
      if (forwards) {
        // forwards from 4 2 is 5
        // 7 days - (4 - 2) = 5
        if (fromDay < toDay) {
          // the new day is later in this week
          newresult = toDay - fromDay;
        } else {
          // we need to go forwards until the new day
          // is found;
          newresult = 7 - (fromDay - toDay);
        }
      } else {
        // backwards from 4 6 is -5
        if (fromDay < toDay) {
          // Example: going backwards from Wednesday (4) to Friday (6) is -7 + 2 = -5 days.
          newresult = -7 + (toDay - fromDay);
        } else {
          // can go backwards directly
          newresult = (fromDay - toDay) * -1;
        }
      }
    }
    return newresult;
  }
  /**
   * Retrieves a RELATIVE TIME operator from the time expression.
   * @param index Index into the time expression
   * @param timeExpression String containing time expressions
   * @param operatorBuffer buffer to place operator in
   * @return new index
   * @exception EngineException if bad data passed
   */
  private static final int getOperator(
    int index,
    String timeExpression,
    StringBuffer operatorBuffer)
    throws EngineException
  {
    if (index >= timeExpression.length())
      throw new EngineException(
        "time expression too short to form a legal time expression");

    // clear buffer
    operatorBuffer.delete(0,operatorBuffer.length());

    // we need the first char for our operator
    char operator = timeExpression.charAt(index);
    index++;

    boolean found = false;
    for (int i = 0; i < relativeTimeChars.length; i++) {
      if (operator == relativeTimeChars[i]) {
        found = true;
        break;
      }
    }

    if (!found) {
      throw new EngineException("illegal operator "+operator);
    }

    operatorBuffer.append(operator);
    return index;
  }
  /**
   * Gets the time increment that the caller is using, but does not
   * check for a valid number.
   * <p>
   * Valid time increments are: <pre><code>
   *   H m s S d w M y h n D e b, day names, month names,
   *   and names starting with "!" (e.g. !Fri, read "last friday")
   * </code></pre>
   * @param index Index into the time expression
   * @param timeExpression String with date expression
   * @param timeBuffer StringBuffer to place the time increment in
   * @return new index
   * @exception EngineException if bad data passed
   */
  private static final int getTimeIncrement(
    int index,
    String timeExpression,
    StringBuffer timeBuffer)
    throws EngineException
  {
    if (index >= timeExpression.length())
      throw new EngineException(
        "time expression too short to form a legal time expression");

    // clear the buffer
    timeBuffer.delete(0,timeBuffer.length());

    while (index < timeExpression.length()) {
      char thisChar = timeExpression.charAt(index);
      if ((thisChar >= 'a' && thisChar <= 'z') ||
        (thisChar >= 'A' && thisChar <= 'Z') || thisChar == '!')
      {
        index++;
        timeBuffer.append(thisChar);
      } else {
        break;
      }
    }

    String time = timeBuffer.toString();

    // Only the listed tokens pass. Day and month names are accepted as they stand, while later
    // matching in doGtLtOperation lowercases them.
    if (time.equals("H") || time.equals("m") || time.equals("s") ||
      time.equals("S") || time.equals("d") || time.equals("w") ||
      time.equals("M") || time.equals("y") || time.equals("h") ||
      time.equals("n") || time.equals("D") || time.equals("e") ||
      time.equals("b") || time.startsWith("!") || time.startsWith("0") ||
      time.startsWith("1") || time.startsWith("2") || time.startsWith("3") ||
      time.startsWith("4") || AbstractTimeExpression.legalDay(time) ||
      AbstractTimeExpression.legalMonth(time))
    {
      ;
    } else {
      throw new EngineException("illegal time increment "+time);
    }
    return index;
  }
  /**
   * Merges hours/minutes/seconds/milliseconds from an original date to
   * the date passed in, so that the position in the day is retained.
   */
  private static final Date mergeHours(Date date, Date hours, TimeZone timeZone) {
    // Both calendars use the given zone; a null zone falls back to the default.
    Calendar datecal = Calendar.getInstance();
    if (timeZone != null) {
      datecal.setTimeZone(timeZone);
    }
    datecal.setTime(date);

    Calendar hourscal = Calendar.getInstance();
    if (timeZone != null) {
      hourscal.setTimeZone(timeZone);
    }
    hourscal.setTime(hours);

    datecal.set(Calendar.MILLISECOND, hourscal.get(Calendar.MILLISECOND));
    datecal.set(Calendar.SECOND, hourscal.get(Calendar.SECOND));
    datecal.set(Calendar.MINUTE, hourscal.get(Calendar.MINUTE));
    datecal.set(Calendar.HOUR_OF_DAY, hourscal.get(Calendar.HOUR_OF_DAY));

    return datecal.getTime();
  }
  /**
   * Hidden constructor.
   */
  private RelativeEvaluator() {
    super();
  }

  /**
   * Holds the digits of a part along with whether they were defaulted to "1" because none were
   * given.
   */
  private static class NumberBuffer {
    private StringBuffer buffer;
    private boolean defaultValue;

    public NumberBuffer() {
      buffer = new StringBuffer();
      defaultValue = false;
    }

    public StringBuffer getBuffer() {
      return buffer;
    }

    public boolean isDefaultValue() {
      return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
      this.defaultValue = defaultValue;
    }

    public String toString() {
      return buffer.toString();
    }
  }
}
