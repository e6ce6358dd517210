/*
 * Evaluates a cron column in plain calendar mode, where every value counts and no business filter
 * applies. The step, last-value, roll and relative-start methods read the cron position and the
 * evaluated calendar from CronEvalData. They compare calendars at the next-higher column to keep
 * results inside that column's span. findStartValue uses findRelativeStart to move the relative
 * date by step and to reject a result that passes the span.
 */
package prisato.time_expression.parser.elements.unit;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CalendarMap;
import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.ColumnUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

class CalendarUnit extends AbstractCalendarUnit {

    public int get(CronEvalData cronData, CronCalendar relativeCalendar,
            int calendarDate) {

        if (cronData.getPosition().getCronColumn() == CronColumn.YEAR
                && calendarDate == 1) {
            /*
             * The 1st year maps to the column minimum.
             */
            return CronColumn.YEAR.getMinimum();
        }
        // Past the YEAR special case, calendarDate is returned unchanged once the position accepts
        // it as a value.
        cronData.getPosition().verify("value", calendarDate);

        return calendarDate;
    }

    /**
     * Keeps the first input value and then every stepSize-th value after it. Example with stepSize
     * 3 and input {0..9}: 0, 3, 6 and 9 are kept. Empty input gives an empty set.
     */
    public SortedSet getAsStep(CronEvalData cronData, int stepSize, Collection input) {

        cronData.getPosition().verifyStep(stepSize);  
        
        SortedSet filtered = new TreeSet();
        
        Iterator it = input.iterator();
        int count;
        if (it.hasNext()) {
            filtered.add(it.next());
            count = 1;
        } else {
            count = 0;
        }
        
        while (it.hasNext()) {
            Object o = it.next();
            if (count < stepSize) {
                count++;
                continue;
            }
            count = 1;
            filtered.add(o);
        }
        
        return filtered;
    }

    /**
     * The top column, which has no next column, reports its fixed maximum. Other columns report
     * their actual maximum in a calendar bounded by the next column, or by day of month for soft
     * columns. For day of month in a 30-day month this gives 30.
     */
    public SortedSet getLastAllowed(CronEvalData cronData) {
        if (cronData.getCalendar() == null) {
            return null;
        }

        SortedSet set = new TreeSet();

        CronColumn next = CronColumn.next(cronData.getPosition()
                .getCronColumn());

        if (next == null) {
            set.add(IntegerPool.findInteger(cronData.getPosition()
                            .getCronColumn().getMaximum()));

        } else {

            CronCalendar cal;

            if (CalendarMap.softColumn(cronData.getPosition()
                    .getCronColumn())) {
                cal = cronData.getCalendar()
                        .buildCalendar(CronColumn.DAY_OF_MONTH);
            } else {
                cal = cronData.getCalendar().buildCalendar(next);
            }

            set.add(IntegerPool.findInteger(cal.getActualMaximum(cronData.getPosition().getCronColumn())));
        }

        return set;
    }

    /**
     * Moves the relative date by step in the cron column and keeps the result only if its next
     * column equals the evaluated one. If the result lands beyond, the method returns null. If it
     * lands before and matches the last matched date in the current column,
     * RollLessThanCurrentCandidate is thrown; otherwise null.
     */
    public SortedSet getRoll(CronEvalData cronData, int step)
            throws EngineException {
        CronCalendar relative = new CronCalendar(cronData
                .getDateForRelativeEvaluation());

        ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);

        relative.add(cronData.getPosition().getCronColumn(), step);

        CronCalendar currentValueCal = cronData.getCalendar().buildCalendar(
                info.getNextColumn());

        int compare = relative.compare(currentValueCal,
                info.getNextColumn());

        if (compare == 0) {
            SortedSet set = new TreeSet();
            set.add(IntegerPool.findInteger(relative.get(cronData
                    .getPosition().getCronColumn())));
            return set;
        } else if (compare == 1) {
            return null;
        } else {
            int i = relative.compare(new CronCalendar(cronData
                    .getLastMatchedDate()), info.getCurrentColumn());
            if (i == 0) {
                throw new RollLessThanCurrentCandidate();
            } else {
                return null;
            }
        }
    }

    protected int getMinimumForEvaluation(CronEvalData cronData) {
        return cronData.getPosition().getCronColumn().getMinimum();
    }

    protected int getMaximumForEvaluation(CronEvalData cronData) {
        return cronData.getPosition().getCronColumn().getMaximum();
    }

    /**
     * Without a next column, the relative date's value is used as it is. Otherwise a relative date
     * before the evaluated span moves forward by step, and one after it moves back by step. A move
     * that ends past the span, or a date in week 1 of the next year, gives -1.
     */
    protected int findStartValue(CronEvalData cronData, int step) {

        ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);

        CronCalendar relativeCal = new CronCalendar(cronData
                .getDateForRelativeEvaluation(), cronData.getCalendar()
                .getTimeZone());

        if (info.getNextColumn() == null) {
            return relativeCal.get(cronData.getPosition().getCronColumn());
        } 
            
        CronCalendar constant = cronData.getCalendar().buildCalendar(info.getNextColumn());
        
        int relativeStart;
        if (relativeCal.compare(constant, info.getNextColumn()) < 0) {
            relativeStart = findRelativeStart(relativeCal, cronData, step,
                    constant, info);
        } else if (relativeCal.compare(constant, info.getNextColumn()) > 0) {
            relativeStart = findRelativeStart(relativeCal, cronData, step * -1,
                    constant, info);
        } else {
            relativeStart = relativeCal.get(cronData.getPosition().getCronColumn());
        }

        if (week1OfNextYear(cronData.getPosition().getCronColumn(), relativeCal, constant)) {
             return -1;
        }    
        
        return relativeStart;
    }

    private final int findRelativeStart(CronCalendar relativeCal,
            CronEvalData cronData, int step, CronCalendar constant,
            ColumnUtil.ColumnInfo info) {

        int relativeStart;

        relativeCal.add(cronData.getPosition().getCronColumn(), step);

        if (relativeCal.compare(constant, info.getNextColumn()) > 0) {
            relativeStart = -1;
        } else {
            relativeStart = relativeCal.get(cronData.getPosition().getCronColumn());
        }

        return relativeStart;
    }
}
