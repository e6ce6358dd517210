/*
 * Evaluates a cron column in business mode, where only values whose calendar passes the business
 * filter (through the inherited isAllowed) count toward steps and positions. getAsStep and
 * calculateGreater move through values inside the span set by the next-higher column, and they
 * stop when a calendar no longer matches a clone taken at the start. getLastAllowed walks down
 * from the column's maximum, and getRelative combines findStartValue with calculateGreater.
 * calculateBusinessDay finds the Nth allowed value and records it on the cron position. Each
 * method builds its own calendars from the CronEvalData it receives, so nothing is kept between
 * calls.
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

class BusinessUnit extends AbstractBusinessUnit {

    /**
     * Keeps the first input value, then counts only values whose calendar passes the filter, and
     * keeps the next allowed value once stepSize values have been counted. Example with stepSize
     * 2, input {1,2,3,4,5} and every value allowed: 1 is kept, 2 brings the count to 2, 3 is kept
     * and resets it to 1, 4 counts and 5 is kept, giving {1,3,5}. Returns null when there is no
     * evaluated calendar.
     */
    public SortedSet getAsStep(CronEvalData cronData, int stepSize,
            Collection input) throws EngineException {
        cronData.getPosition().verifyStep(stepSize);

        if (cronData.getCalendar() == null) {
            return null;
        }

        SortedSet set = new TreeSet();

        ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);

        CronCalendar cal = cronData.getCalendar().buildCalendar(
                info.getNextColumn());

        // Snapshot of the starting span; once advancing changes the next column, the scan ends and
        // the remaining values are dropped.
        CronCalendar constanct = (CronCalendar) cal.clone();

        Iterator it = input.iterator();

        // The first value is kept without a filter check, so count starts at 1; empty input skips
        // the loop and returns an empty set.
        int count;
        if (it.hasNext()) {
            set.add(it.next());
            count = 1;
        } else {
            count = 0;
        }

        for (; it.hasNext();) {
            Integer i = ((Integer) it.next());

            advanceToTarget(cal, cronData, i.intValue());

            if (count < stepSize
                    && isAllowed(cal, cronData.getBusinessFilter(), cronData
                            .getPosition().getCronColumn())) {
                count++;
                continue;
            }
            if (count < stepSize
                    && !isAllowed(cal, cronData.getBusinessFilter(), cronData
                            .getPosition().getCronColumn())) {
                continue;
            }
            // Reached only when count has hit stepSize; a disallowed value here is skipped without
            // a reset, so the next allowed value is kept instead.
            if (isAllowed(cal, cronData.getBusinessFilter(), cronData
                    .getPosition().getCronColumn())) {
                if (!ColumnUtil.nextColumnSame(cal, constanct, info)) {
                    break;
                }
                count = 1;
                set.add(i);
            }
        }
        return set;
    }

    /**
     * Soft columns, as reported by CalendarMap.softColumn, are not set directly: the increment
     * column advances one unit at a time until the column reads target, so higher fields roll over
     * naturally. Other columns are set in one step.
     */
    private final void advanceToTarget(CronCalendar cal, CronEvalData cronData,
            int target) {
        CronColumn column = cronData.getPosition().getCronColumn();

        if (CalendarMap.softColumn(column)) {
            CronColumn incrementColumn = cronData.getPosition()
                    .getIncrementColumn();

            while (cal.get(column) != target) {
                cal.add(incrementColumn, 1);
            }
        } else {
            cal.set(column, target);
        }
    }

    /**
     * Returns a one-element set holding the largest value of the current column, within the next
     * column's span, that passes the filter, or -1 when none does; returns null without an
     * evaluated calendar.
     */
    public SortedSet getLastAllowed(CronEvalData cronData)
            throws EngineException {

        if (cronData.getCalendar() == null) {
            return null;
        }

        ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);

        CronCalendar cal;

        if (info.getNextColumn() == null) {
            cal = cronData.getCalendar().buildCalendar(info.getCurrentColumn());
        } else {
            cal = cronData.getCalendar().buildCalendar(info.getNextColumn());
        }

        CronCalendar constant = (CronCalendar) cal.clone();

        // Starts from the smaller of the actual and the fixed maximum; for day of month in a
        // 30-day month that is 30, not 31.
        int acutal = cal.getActualMaximum(info.getCurrentColumn());

        int absoluteMax = info.getCurrentColumn().getMaximum();

        int candidate;

        if (acutal < absoluteMax) {
            candidate = acutal;
        } else {
            candidate = absoluteMax;
        }

        // Walks down from the largest value until one passes the business filter, stopping at the
        // column minimum. If none passes, -1 is returned.
        while (ColumnUtil.nextColumnSame(cal, constant, info)) {
            // If setting the candidate and moving to the week start leave the span, the loop
            // condition ends the walk with the candidate it holds at that point, without another
            // filter check.
            cal.set(info.getCurrentColumn(), candidate);
            moveToStartOfWeek(cronData, cal);
            if (isAllowed(cal, cronData.getBusinessFilter(), cronData
                    .getPosition().getCronColumn())) {
                break;
            }
            if (candidate <= info.getCurrentColumn().getMinimum()) {
                candidate = -1;
                break;
            }
            candidate--;
        }

        SortedSet retval = new TreeSet();

        retval.add(IntegerPool.findInteger(candidate));

        return retval;
    }

    /*
     * For WEEK_OF_MONTH and WEEK_OF_YEAR columns, moves the calendar back to
     * the first day of the week before the business filter is applied.
     */
    private final void moveToStartOfWeek(CronEvalData cronData, CronCalendar cal) {
        if (cronData.getPosition().getCronColumn() == CronColumn.WEEK_OF_MONTH
                || cronData.getPosition().getCronColumn() == CronColumn.WEEK_OF_YEAR) {
            
            while (cal.get(CronColumn.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
                cal.add(CronColumn.DAY_OF_MONTH, -1);
            }
        }
    }

    /*
     * Collects the relative start value and every value that lies a given
     * number of business steps further, within the same next column.
     */
    public SortedSet getRelative(CronEvalData cronData, int step)
            throws EngineException {

        // A -1 from findStartValue means there is no start inside the span, and it is reported as
        // null.
        int relativeStart = findStartValue(cronData, step);

        if (relativeStart == -1) {
            return null;
        }

        TreeSet set = new TreeSet();
        set.add(IntegerPool.findInteger(relativeStart));

        calculateGreater(set, cronData, relativeStart, step);

        return set;
    }

    /**
     * Finds the calendarDate-th value of the cron column within the next column's span that passes
     * the filter, records it as a business interval component and returns it, or returns -1 once
     * the next column rolls over. The calendar advances by the increment column, so a value is
     * visited on several steps but counted at most once.
     */
    @Override
    protected int calculateBusinessDay(CronEvalData cronData,
            CronCalendar relativeCalendar, int calendarDate)
            throws EngineException {

        ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);

        CronCalendar workingCalendar = ColumnUtil.makeCalendarForEvaluation(
                info, cronData);

        CronCalendar constant = (CronCalendar) workingCalendar.clone();

        if (calendarDate == 0) {
            // 0 is treated as the 1st business day.
            calendarDate = 1;
        }

        // Week numbers are not set directly: the calendar steps forward until it is in week 0 or 1
        // of the month.
        if (CronColumn.WEEK_OF_MONTH == cronData.getPosition().getCronColumn()) {
            while (workingCalendar.get(CronColumn.WEEK_OF_MONTH) != 0
                    && workingCalendar.get(CronColumn.WEEK_OF_MONTH) != 1) {
                workingCalendar.add(cronData.getPosition()
                        .getIncrementColumn(), 1);
            }
        } else if (CronColumn.WEEK_OF_YEAR == cronData.getPosition()
                .getCronColumn()) {
            if (workingCalendar.get(CronColumn.MONTH) == 0) {
                /*
                 * In January, skip days that still belong to week 52 or 53 of
                 * the previous year.
                 */
                while (workingCalendar.get(CronColumn.WEEK_OF_YEAR) == 53
                        || workingCalendar.get(CronColumn.WEEK_OF_YEAR) == 52) {
                    workingCalendar.add(CronColumn.DAY_OF_MONTH, 1);
                }
            }
        } else {
            workingCalendar.set(cronData.getPosition().getCronColumn(),
                    cronData.getPosition().getCronColumn().getMinimum());
        }

        boolean found = false;

        int counter = 0;
        /*
         * Calling getTime forces the calendar to be recalculated.
         */
        workingCalendar.getTime();
        // oldValue holds the last counted value; another value is counted only after the column
        // reads something different.
        int oldValue = workingCalendar.get(cronData.getPosition()
                .getCronColumn());

        boolean changed = true;

        boolean first = true;

        while (!ColumnUtil.nextColumnRolledOver(workingCalendar, constant, info)) {

            // first lets the first allowed value count even though it equals oldValue. changed
            // stays true on every step within a new value until that value is counted, so a value
            // rejected on its first step can still count on a later step.
            if ((changed || first)
                    && isAllowed(workingCalendar, cronData.getBusinessFilter(),
                            cronData.getPosition().getCronColumn())) {
                counter++;

                oldValue = workingCalendar.get(cronData.getPosition()
                        .getCronColumn());

                first = false;
            }
            // This is checked before advancing, so the calendar still holds the matching value
            // when the loop breaks.
            if (counter == calendarDate) {
                found = true;
                break;
            }
            workingCalendar.add(cronData.getPosition().getIncrementColumn(), 1);

            changed = oldValue != workingCalendar.get(cronData.getPosition()
                    .getCronColumn());
        }

        if (found) {
            int component = workingCalendar.get(cronData.getPosition()
                    .getCronColumn());
            cronData.getPosition().addBusinessInteravlComponent(
                    IntegerPool.findInteger(component));
            return component;
        }

        return -1;
    }

    /**
     * Adds each value that lies step allowed values after the previous kept one, and stops when
     * the next column differs from the relative date's. Example with step 2, start 3 and all
     * values allowed: 4 counts 1, 5 counts 2 and is added, 6 counts, 7 is added, and so on.
     */
    private final void calculateGreater(TreeSet set, CronEvalData cronData,
            int start, int step) throws EngineException {

        ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);

        CronCalendar cal = new CronCalendar(cronData.getDateForRelativeEvaluation());

        CronCalendar constant = (CronCalendar) cal.clone();

        cal.set(info.getCurrentColumn(), start);

        int count = 0;

        shiftStart(info, cal);

        for (;;) {
            cal.add(info.getCurrentColumn(), 1);
            if (!ColumnUtil.nextColumnSame(cal, constant, info)) {
                break;
            }
            if (isAllowed(cal, cronData.getBusinessFilter(), cronData
                    .getPosition().getCronColumn())) {
                count++;
            }
            if (count == step) {
                addValue(cal, info, set);
                count = 0;
            }
        }
    }

    private final void addValue(CronCalendar cal, ColumnUtil.ColumnInfo info, TreeSet set) {

        /*
         * Week 0 of the month is reported as week 1.
         */
        int week = cal.get(info.getCurrentColumn());

        if (CronColumn.WEEK_OF_MONTH == info.getCurrentColumn() && week == 0) {
            week++;
        }

        set.add(IntegerPool.findInteger(week));
    }

    private final void shiftStart(ColumnUtil.ColumnInfo info, CronCalendar cal) {

        /*
         * For WEEK_OF_MONTH, moves back to the first day of the week, which may
         * lie in the previous month.
         */
        if (CronColumn.WEEK_OF_MONTH == info.getCurrentColumn()) {
            while (cal.get(CronColumn.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
                cal.add(CronColumn.DAY_OF_WEEK, -1);
            }
        }
    }

    /**
     * Returns the relative date's current value, first moved forward by step allowed values when
     * its next column differs from the evaluated calendar's. It returns -1 for week 1 of the
     * following year or for a date past the evaluated next column.
     */
    private final int findStartValue(CronEvalData cronData, int step)
            throws EngineException {

        CronCalendar relative = new CronCalendar(cronData
                .getDateForRelativeEvaluation());

        ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);

        CronCalendar constant = ColumnUtil.makeCalendarForEvaluation(info,
                cronData);

        if (info.getNextColumn() != null) {
            if (relative.get(info.getNextColumn()) != cronData.getCalendar()
                    .get(info.getNextColumn())) {

                advanceStep(relative, info, cronData, step);

            } else {
                int nextValue = cronData.getCalendar().get(
                        info.getNextColumn());

                if (relative.get(info.getNextColumn()) != nextValue) {
                    return -1;
                }
            }
        }

        if (week1OfNextYear(info.getCurrentColumn(), relative, constant)) {
            return -1;
        }

        /*
         * The relative date has moved past the evaluated next column.
         */
        if (info.getNextColumn() != null) {
            if (relative.compare(constant, info.getNextColumn()) > 0) {
                return -1;
            }
        }

        return relative.get(info.getCurrentColumn());
    }

    /**
     * Each of the step rounds adds one unit and then keeps adding until the filter passes, so the
     * result is the step-th allowed value after the start. Example in days, with step 2, a Friday
     * start and only weekdays allowed: the walk skips to Monday, then reaches Tuesday.
     */
    private final void advanceStep(CronCalendar relative, ColumnUtil.ColumnInfo info,
            CronEvalData cronData, int step) throws EngineException {

        for (int i = 0; i < step; i++) {
            relative.add(info.getCurrentColumn(), 1);
            while (!isAllowed(relative, cronData.getBusinessFilter(), cronData
                    .getPosition().getCronColumn())) {
                relative.add(info.getCurrentColumn(), 1);
            }
        }
    }

    public BusinessUnit(BusinessStrategy businessStrategy) {
        super(businessStrategy);
    }
}
