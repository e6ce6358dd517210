package prisato;

import flux.CronColumn;

import java.util.Date;

/**
 * Builds the text of the engine's error messages.
 */
public class ErrorMessages
{
  public static String makeBizIntervalMissingData()
  {
    return "The business interval is missing its data.";
  }

  public static String makeBusinessIntervalInvalidTimeExpressionError(String businessIntervalName)
  {
    return "The business interval \"" + businessIntervalName + "\" has an invalid time expression.";
  }

  public static String makeBusinessIntervalNameNullOrEmptyError()
  {
    return "The business interval name is null or empty.";
  }

  public static String makeCountTooSmallError()
  {
    return "The count must be at least 1.";
  }

  public static String makeForLoopCreationError(String name)
  {
    return "Cannot create the " + name + ": its slices must span the same columns and its count must be at least 1.";
  }

  public static String makeForLoopEndConditionError()
  {
    return "A for-loop needs an end constraint or a count.";
  }

  public static String makeForLoopInAnOrError()
  {
    return "A for-loop cannot be part of an or.";
  }

  public static String makeIllegalCronRange(String parameterName, int minimum, int maximum, int value)
  {
    return "Illegal " + parameterName + " " + value + ": it must be from " + minimum + " to " + maximum + ".";
  }

  public static String makeIllegalCronStep()
  {
    return "A cron step must be greater than 0.";
  }

  public static String makeIllegalTimeZoneError(String timeZone)
  {
    return "Illegal time zone \"" + timeZone + "\".";
  }

  public static String makeIllegalValueInCronColumn(String value, String column)
  {
    return "Illegal value \"" + value + "\" in the " + column + " column.";
  }

  public static String makeInvalidCronColumnError(String column)
  {
    return "The " + column + " column is not part of this cron slice.";
  }

  public static String makeInvalidTimeExpressionError(String timeExpression)
  {
    return "Invalid time expression \"" + timeExpression + "\".";
  }

  public static String makeInvalidValue(CronColumn column, String value)
  {
    return "Invalid value \"" + value + "\" in the " + column.getName() + " column.";
  }

  public static String makeMaximumYearError()
  {
    return "No date found before the maximum year " + CronColumn.YEAR.getMaximum() + ".";
  }

  public static String makeMinimumYearError()
  {
    return "No date found after the minimum year " + CronColumn.YEAR.getMinimum() + ".";
  }

  public static String makeNegativeTimeExpressionError(String businessIntervalName)
  {
    return "The business interval \"" + businessIntervalName + "\" has a time expression that goes back in time.";
  }

  public static String makeNotSupportedError()
  {
    return "This operation is not supported.";
  }

  public static String makeNullOrEmptyError(String name)
  {
    return name + " is null or empty.";
  }

  public static String makeOrInAForLoopError()
  {
    return "An or cannot be part of a for-loop.";
  }

  public static String makeTimeExpressionDoesNotEnsureProgress(String timeExpression)
  {
    return "The time expression \"" + timeExpression + "\" does not move time forward.";
  }

  public static String makeValidCronDayNotFound(String cron, Date date)
  {
    return "No date matching the cron expression \"" + cron + "\" found after " + date + ".";
  }
}
