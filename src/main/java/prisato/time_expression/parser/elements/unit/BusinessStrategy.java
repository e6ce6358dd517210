/*
 * Decides whether a calendar value passes a BusinessFilter, for either business days or holidays.
 * For a calendar position it checks the interval from the value, with lower columns set to their
 * minimums, up to the start of the column's next value. The filter result is then optionally
 * inverted. An unavailable filter always allows.
 */
package prisato.time_expression.parser.elements.unit;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.BusinessFilter;
import prisato.time_expression.CalendarMap;
import prisato.time_expression.CronCalendar;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BusinessStrategy implements Serializable {
    
    private final String unit;
    /**
     * When true the filter result is inverted, so values the filter rejects are accepted.
     */
    private boolean xor;
    /**
     * Passed to the filter with each interval check.
     */
    private boolean includeAll;
    
    public boolean allowed(Date date, TimeZone timeZone, BusinessFilter biz) throws EngineException {
        if (!biz.availableFilter()) { return true; }
        boolean allowed = biz.isAllowed(date, timeZone, false);
        return ( allowed ^ xor );
    }
    
    public boolean allowed(CronCalendar cal, BusinessFilter biz, CronColumn cronColumn) throws EngineException {
        if (!biz.availableFilter()) { return true; }
        Date candidate = cal.getTime();
        // The interval ends where the column's next value begins.
        Date oneInFuture = addOneToCurrentColumn(cal, cronColumn);
        boolean allowed = biz.isAllowed(candidate, oneInFuture, includeAll);
        return ( allowed ^ xor );
    }
    
    protected Date addOneToCurrentColumn(CronCalendar cal, CronColumn cronColumn) {
        CronCalendar clone = (CronCalendar)cal.clone();
        // Lower columns are reset so the interval starts at the column's boundary.
        zeroLowerColumns(cronColumn, clone);
        if ((cronColumn == CronColumn.WEEK_OF_MONTH || cronColumn == CronColumn.WEEK_OF_YEAR)) {
            //We want the start date of the next week
            int currentDoW = clone.get(CronColumn.DAY_OF_WEEK);
            int daysLeftInWeek = calculateDaysToStartOfNextWeek(currentDoW);
            int daysLeftInMonth = clone.getActualMaximum(CronColumn.DAY_OF_MONTH) - clone.get(CronColumn.DAY_OF_MONTH) + 1;
            int offsetToUse = daysLeftInWeek;
            // For WEEK_OF_MONTH the interval stops at month end if that comes before the next
            // week.
            if (cronColumn == CronColumn.WEEK_OF_MONTH && daysLeftInMonth < daysLeftInWeek) {
                offsetToUse = daysLeftInMonth;
            }
            clone.add(CronColumn.DAY_OF_YEAR, offsetToUse);
            // If the week adjustment ends before the original time, one more week is added.
            if (clone.getTime().before(cal.getTime())) {
                clone.add(CronColumn.DAY_OF_MONTH, 7);
            }
        }
        else {
            clone.add(cronColumn, 1);
        }
        return clone.getTime();
    }
    private final int calculateDaysToStartOfNextWeek(int currentDoWConstant) {
        int nthDayOfWeek = convertToNthDayOfWeek(currentDoWConstant);
        return 8-nthDayOfWeek;
    }
    private final int convertToNthDayOfWeek(int currentDoWConstant) {
        // Counts days from the default first day of the week, 1 to 7. With Sunday first, Monday
        // (2) gives (8+1)%7 = 2, and Saturday (7) gives 0, which maps to 7.
        int result = (8 + (currentDoWConstant - Calendar.getInstance().getFirstDayOfWeek())) % 7;
        if (result == 0) {
            result = 7;
        }
        return result;
    }
    private final void zeroLowerColumns(CronColumn cronColumn, CronCalendar clone) {
        // Soft columns start clearing from HOUR, and others from the column below. Each lower
        // non-soft column is set to its minimum.
        if (CalendarMap.softColumn(cronColumn)) {
            cronColumn = CronColumn.HOUR;
        }
        else {
            cronColumn = CronColumn.previous(cronColumn);
        }
        for (CronColumn previous = cronColumn; previous != null; previous = CronColumn.previous(previous)) {
            if (!CalendarMap.softColumn(previous)) {
                clone.set(previous, previous.getMinimum());
            }
        }
    }
    
    public String toString() { return unit; }
    
    /**
     * Holidays invert the filter result and pass includeAll as true; business days use neither.
     */
    public static BusinessStrategy makeHoliday() {
        return new BusinessStrategy("h", true, true);
    }
    public static BusinessStrategy makeBusinessDay() {
        return new BusinessStrategy("b", false, false);
    }
    private BusinessStrategy(String unit, boolean xor, boolean includeAll) {
        this.unit = unit;
        this.xor = xor;
        this.includeAll = includeAll;
    }
    
}
