/*
 * Builds the log message strings that a timer trigger writes as it checks whether to fire, expires
 * by count or end date, resets or advances its count and dates, and skips late firings. Every
 * method is static and returns a new string. No state is kept apart from the shared EngineHelper,
 * which renders most of the Date arguments.
 */
package prisato.logging.messages.action;

import flux.EngineHelper;
import flux.Factory;

import java.util.Date;

public class TimerTriggerMessages {
  /**
   * A single EngineHelper, created when the class loads, is shared by every call that formats a
   * date through makeDate.
   */
  private static final EngineHelper helper =
    Factory.makeInstance().makeEngineHelper();

  public static String timeToFire() {
    return "Time to fire check.";
  }

  public static String checkExpired() {
    return "Check to see if the timer trigger is expired.";
  }

  public static String expired() {
    return "Timer trigger is expired.";
  }

  /**
   * Example: checkCount(3) gives "Check if count is greater than 0.  Count currently is 3", with
   * two spaces after the period.
   */
  public static String checkCount(long runningCount) {
    return new StringBuffer("Check if count is greater than 0.  Count currently is ").
      append(runningCount).toString();
  }

  public static String expiredDueToCount() {
    return formatExpired("count");
  }

  public static String checkEndDate(Date endDate) {
    // A null end date gets its own fixed message, so helper.makeDate here only ever receives a
    // non-null date.
    if (endDate == null) {
      return "No end date.";
    }
    return new StringBuffer("Check if scheduled date is past end date ").
      append(helper.makeDate(endDate)).toString();
  }

  public static String expiredDueToEndDate() {
    return formatExpired("end date");
  }

  /**
   * Both expiry messages use this, so they differ only in the cause, e.g. "Timer trigger is
   * expired because of end date".
   */
  private final static String formatExpired(String cause) {
    return new StringBuffer("Timer trigger is expired because of ").append(cause).
      toString();
  }

  public static String resetCount(long count) {
    return new StringBuffer("Reset count to ").append(count).toString();
  }

  public static String resetEndDate(Date endDate, Date newEndDate,
                                    String endTimeExpression) {
    // Example shape: "Advance end date from A to B with time expression E", where A and B are the
    // makeDate renderings of the two dates.
    return new StringBuffer().append("Advance end date from ").
      append(helper.makeDate(endDate)).append(" to ").append(helper.
      makeDate(newEndDate)).append(" with time expression ").
      append(endTimeExpression).toString();
  }

  public static String nextScheduledTriggerDate(Date oldDate,
                                                Date newDate, String te) {
    // Parts are separated by two spaces, as in "Current firing date A  Next scheduled firing date
    // B  Time expression T".
    return new StringBuffer().append("Current firing date ").
      append(helper.makeDate(oldDate)).append("  Next scheduled firing date ").
      append(helper.makeDate(newDate)).
      append("  Time expression ").append(te).toString();
  }

  public static String decrementCount(long count, long newCount) {
    return new StringBuffer().append("Decrement count from ").append(count).
      append(" to ").append(newCount).toString();
  }

  public static String updateActualTriggerDate(Date scheduledDate) {
    return new StringBuffer("Set actual trigger date to ").
      append(helper.makeDate(scheduledDate)).toString();
  }

  public static String checkLateTimeWindow() {
    return "Check late time window.";
  }

  public static String maxLate(Date maxLateDate) {
    // The date is appended directly, so it appears in Date.toString form rather than through
    // helper.makeDate, and a null date prints as "null".
    return new StringBuffer("Earliest scheduled trigger date can be to cause a firing is ").
      append(maxLateDate).toString();
  }

  public static String skip() {
    return "This firing is to late. Skipping to next scheduled trigger date.";
  }

  /**
   * The private constructor blocks instantiation, since every member is static.
   */
  private TimerTriggerMessages() {
  }
}
