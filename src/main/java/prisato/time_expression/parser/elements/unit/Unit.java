package prisato.time_expression.parser.elements.unit;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.BusinessFilter;
import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.ColumnUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Unit represents a calendar
 * boundary.  It is used to describe
 * a field associated with a TimeExpression
 * (minute, hour, week, month, etc.)
 */
public abstract class Unit implements Serializable {
  /**
   * Returned when no value exists, for example when a day of the week lies outside the month.
   */
  public static final int UNKNOWN = -1;
  /**
   * Not referenced in this class.
   */
  public static final int MAX = 10000;
  
  /** 
   * Returns the value for this unit relative
   * to the date given, or UNKNOWN.
   */
  public abstract int get(CronEvalData data, CronCalendar relativeCalendar, int candidateValue) throws EngineException;
  /**
   * Returns the first value in this unit
   */
  public abstract int getFirst(CronEvalData cronData) throws EngineException;
  /**
   * Returns the last allowed values for this Unit.
   **/
  public abstract SortedSet getLastAllowed(CronEvalData cronData) throws EngineException;
  /**
   * Returns the Maximum value for this Unit.
   **/
  public abstract int getMaximum(CronEvalData cronData) throws EngineException;
  /**
   * Returns a SortedSet that represents the values in this
   * unit that satisfy the step size.
   *
   * @param stepSize the step size
   *
   * @param input the input over which to apply the algorithm
   *   usually all legal days, or months, hours, etc.
   *
   */
  public abstract SortedSet getAsStep(CronEvalData cronData,
                                      int stepSize,
                                      Collection input) throws EngineException;
  /**
   * Indicates whether the given calendar is
   * legal for this Unit.  Every calendar is allowed by default.
   */
  public boolean isAllowed(CronCalendar cal, BusinessFilter biz, CronColumn currentColumn)
      throws EngineException {
    return true;
  }
  /**
   * Returns a SortedSet that represents the values in this
   * unit that satisfy a relative boundary [(+|-)Integer].
   * <p>@param relativeValue a value representing the magnitude and
   * direction in which to evaluate (by the
   * units).
   */
  public abstract SortedSet getRelative(CronEvalData relativeCronData, int relativeValue) throws EngineException;
  /**
   * Shifts the relative evaluation date by the step size.  Returns
   * the current column's value if the shifted date falls in the same
   * next-column period as the evaluated calendar, throws
   * RollLessThanCurrentCandidate if it falls before it, and
   * returns null otherwise.
   **/
  public SortedSet getRoll(CronEvalData evalData, int stepSize)
    throws EngineException {
    // Works on a fresh calendar, so the evaluation date in evalData is not moved.
    CronCalendar relative = new CronCalendar(evalData.getDateForRelativeEvaluation());
    shift(relative,stepSize,evalData, 1);
    ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(evalData);
    CronCalendar constant =
      evalData.getCalendar().buildCalendar(info.getNextColumn());
    // Compares only down to the next coarser column. An equal period gives the current column's
    // value, an earlier period throws, and a later period returns null.
    int compare = relative.compare(constant,info.getNextColumn());
    if (compare == 0) {
      SortedSet retvalue = new TreeSet();
      // Values are taken from IntegerPool so that equal Integers can be shared.
      retvalue.add(IntegerPool.findInteger(relative.get(info.getCurrentColumn())));
      return retvalue;      
    } else if (compare < 0)
      throw new RollLessThanCurrentCandidate();
    else
      return null;      
  }
  /**
   * Moves the given calendar by the step size
   * in this Unit.
   */
  public abstract void shift(CronCalendar calendarDate,
                             int stepSize,
                             CronEvalData cronData,
                             int direction)
    throws EngineException;
  /**
   * Returns the legal values for
   * this Unit given a parsed value.
   **/
  public abstract SortedSet getAsInteger(int legalDay);
  /**
   * Returns the first of the last allowed values, or UNKNOWN.
   */
  public int getLastAllowed(CronEvalData data,CronCalendar relative) throws EngineException {
    // Subclasses may return null when they have no calendar; that is reported as UNKNOWN. An empty
    // set would throw from first().
    SortedSet set = getLastAllowed(data);
    if (set == null) return UNKNOWN;
    return ((Integer)set.first()).intValue();
  }
  /**
   * Only supported by day-of-week units.
   **/
  public int getDayOfWeek(CronEvalData cronEvalData, CronCalendar cal,int dayOfWeek) throws EngineException {
    // Only day-of-week units override this; every other unit throws.
    throw new IllegalStateException("this should never be called execpt in DoW units.");
  }
  /* 
   * Returns true for a week-of-year column when the relative date
   * is in December but already in week 1, and the constant's year
   * is not the year after the relative date's year.
   */
  protected boolean week1OfNextYear(CronColumn current, CronCalendar relative, CronCalendar constant) {
    // Month 11 is December with 0-based months, as in java.util.Calendar. Late-December days can
    // belong to week 1 of the next year.
    if (((current == CronColumn.WEEK_OF_YEAR) && (relative.get(CronColumn.MONTH) == 11)) 
        && (relative.get(CronColumn.WEEK_OF_YEAR) == 1) 
        && (constant.get(CronColumn.YEAR) != (relative.get(CronColumn.YEAR) + 1)))
      return true;
    else return false; 
  }
}
