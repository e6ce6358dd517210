/*
 * Evaluates day-of-week expressions in business mode, counting only days that pass the business
 * filter and reporting results as days of the month of the evaluated calendar. Calendars are
 * walked one day at a time, and most loops stop on a month comparison against a calendar built
 * from the evaluated month. Helpers from DoWCalendarUnit move calendars to week boundaries and
 * decide which days enter a result set. Chosen days of the week are recorded on the cron position.
 */
package prisato.time_expression.parser.elements.unit;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Day-of-week evaluation in business mode, limited to the month.
 */
public class DoWBusinessUnit extends AbstractBusinessUnit {

    /**
     * Counts allowed days from the start of the relative date's week and returns the day of month
     * of the calendarDate-th one, or -1 once the month is passed. A match in an earlier month
     * resets the count and restarts at the next week start. With calendarDate 2 and only weekdays
     * allowed, a week whose second weekday still lies in the previous month is discarded, and the
     * second weekday of the following week is returned.
     */
    protected int calculateBusinessDay(CronEvalData cronData,
            CronCalendar relativeCalendar, int calendarDate)
            throws EngineException {
        CronCalendar clone = (CronCalendar) relativeCalendar.clone();

        DoWCalendarUnit.retreatToFirstDayOfWeek(clone);

        boolean found = false;

        int counter = 0;

        while (clone.compare(relativeCalendar, CronColumn.MONTH) <= 0) {
            if (isAllowed(clone, cronData.getBusinessFilter(), cronData
                    .getPosition().getCronColumn())) {
                counter++;
            }
            if (counter == calendarDate) {
                if (clone.compare(relativeCalendar, CronColumn.MONTH) == 0) {
                    found = true;
                    break;
                }
                counter = 0;
                clone.add(CronColumn.DAY_OF_MONTH, 1);
                while (clone.get(CronColumn.DAY_OF_WEEK) != clone
                        .getFirstDayOfWeek()) {
                    clone.add(CronColumn.DAY_OF_MONTH, 1);
                }
                continue;
            }
            clone.add(CronColumn.DAY_OF_MONTH, 1);
        }

        if (found) {
            return clone.get(CronColumn.DAY_OF_MONTH);
        }

        return -1;
    }

    /**
     * Walks the evaluated month day by day. On each day whose day of week equals the range start,
     * the method hands that day to addToFilteredSet and restarts the count. It then hands on every
     * stepSize-th allowed day after it. The input and the original month are passed along, so
     * addToFilteredSet decides which days enter the result.
     */
    public SortedSet getAsStep(CronEvalData cronData, int stepSize,
            Collection input) throws EngineException {

        cronData.getPosition().verifyStep(stepSize);

        CronCalendar cal = cronData.getCalendar().buildCalendar(CronColumn.MONTH);

        CronCalendar original = cronData.getCalendar().buildCalendar(CronColumn.MONTH);

        DoWCalendarUnit.retreatTo(cal, cronData.getPosition().getCronColumn().getMinimum());

        SortedSet retval = new TreeSet();

        int count = 0;

        while (cal.compare(original, CronColumn.MONTH) <= 0) {

            if (cal.get(CronColumn.DAY_OF_WEEK) == cronData.getStartOfRange()) {
                advanceToStartOfRange(cal, cronData.getStartOfRange());

                DoWCalendarUnit.addToFilteredSet(original, cal, input, retval);

                count = 0;

                cal.add(CronColumn.DAY_OF_MONTH, 1);
            }

            if (isAllowed(cal, cronData.getBusinessFilter(), cronData
                    .getPosition().getCronColumn())) {
                count++;
            }

            if (count == stepSize) {
                count = 0;
                DoWCalendarUnit.addToFilteredSet(original, cal, input, retval);
            }

            cal.add(CronColumn.DAY_OF_MONTH, 1);
        }

        return retval;
    }

    /**
     * Starts at the last day of the last week touching the month and walks backwards. The first
     * allowed day found in each week is added if it lies in the evaluated month, and the walk then
     * jumps to the end of the previous week. This yields the last allowed day of each week until
     * an earlier month is reached. A week whose last allowed day falls in the next month adds
     * nothing.
     */
    public SortedSet getLastAllowed(CronEvalData cronData)
            throws EngineException {
        if (cronData.getCalendar() == null) {
            return null;
        }

        SortedSet set = new TreeSet();

        CronCalendar cal = DoWCalendarUnit.makeCalendar(cronData);

        CronCalendar original = DoWCalendarUnit.makeCalendar(cronData);

        cal.set(CronColumn.DAY_OF_MONTH, cal
                .getActualMaximum(CronColumn.DAY_OF_MONTH));

        while (cal.getLastDayOfWeek() != cal.get(CronColumn.DAY_OF_WEEK)) {
            cal.add(CronColumn.DAY_OF_WEEK, 1);
        }

        while (cal.compare(original, CronColumn.MONTH) >= 0) {
            if (isAllowed(cal, cronData.getBusinessFilter(), cronData
                    .getPosition().getCronColumn())) {
                if (original.get(CronColumn.MONTH) == cal.get(CronColumn.MONTH)) {
                    set.add(IntegerPool.findInteger(cal
                            .get(CronColumn.DAY_OF_MONTH)));
                }
                cal.add(CronColumn.DAY_OF_MONTH, -1);
                while (cal.get(CronColumn.DAY_OF_WEEK) != cal
                        .getLastDayOfWeek()) {
                    cal.add(CronColumn.DAY_OF_MONTH, -1);
                }
            } else {
                cal.add(CronColumn.DAY_OF_MONTH, -1);
            }
        }

        return set;
    }

    public int getDayOfWeek(CronEvalData cronData, CronCalendar cal,
            int calendarDate) throws EngineException {

        /*
         * Counts allowed days from the first day of the week and returns the
         * day of week of the requested business day, or -1.
         */
        DoWCalendarUnit.retreatToFirstDayOfWeek(cal);

        int count = 0;

        // At most seven days are checked, so a calendarDate above the number of allowed days in a
        // week gives -1.
        for (int i = 0; i < 7; i++) {

            if (isAllowed(cal, cronData.getBusinessFilter(), cronData
                    .getPosition().getCronColumn())) {
                count++;
            }

            if (count == calendarDate) {
                int dowComponent = cal.get(CronColumn.DAY_OF_WEEK);
                cronData.getPosition().addBusinessInteravlComponent(
                        IntegerPool.findInteger(dowComponent));
                return dowComponent;
            }

            cal.add(CronColumn.DAY_OF_WEEK, 1);
        }

        return -1;
    }

    /**
     * Starts at findStartValue and keeps advancing step allowed days, adding each day of month and
     * recording its day of week. It stops when it passes the month of a second, unmoved copy from
     * findStartValue. Null means the first step already left the month.
     */
    public SortedSet getRelative(CronEvalData cronData, int step)
            throws EngineException {

        CronCalendar relativeStart = findStartValue(cronData, step);

        CronCalendar constant = findStartValue(cronData, step);

        SortedSet set = null;

        if (relativeStart != null) {

            set = new TreeSet();

            set
                    .add(IntegerPool.findInteger(relativeStart
                            .get(CronColumn.DAY_OF_MONTH)));
            cronData.getPosition()
                    .addBusinessInteravlComponent(
                            IntegerPool.findInteger(relativeStart
                                    .get(CronColumn.DAY_OF_WEEK)));

            for (;;) {

                advanceAStep(cronData, relativeStart, step);

                if (relativeStart.compare(constant, CronColumn.MONTH) > 0) {
                    break;
                }

                set.add(IntegerPool.findInteger(relativeStart
                        .get(CronColumn.DAY_OF_MONTH)));
                cronData.getPosition().addBusinessInteravlComponent(
                                IntegerPool.findInteger(relativeStart
                                        .get(CronColumn.DAY_OF_WEEK)));
            }

        }

        return set;
    }

    public SortedSet getRoll(CronEvalData cronData, int step)
            throws EngineException {
        // Rolling is not supported for this unit.
        throw new IllegalArgumentException();
    }

    /*
     * Returns the relative evaluation date, advanced by one business step if
     * it lies in an earlier month, or null if that step leaves the month.
     */
    protected CronCalendar findStartValue(CronEvalData cronData, int step)
            throws EngineException {
        CronCalendar cal = new CronCalendar(cronData
                .getDateForRelativeEvaluation());

        CronCalendar constant = cronData.getCalendar().buildCalendar(CronColumn.MONTH);

        if (cal.compare(constant, CronColumn.MONTH) < 0) {
            advanceAStep(cronData, cal, step);
            if (cal.compare(constant, CronColumn.MONTH) > 0) {
                return null;
            }
        }
        return cal;
    }

    /**
     * Never counts the starting day: with step 3 from a Friday and only weekdays allowed, it
     * passes Saturday and Sunday and stops on Wednesday. A step of zero or less leaves cal
     * unchanged.
     */
    private final void advanceAStep(CronEvalData cronData, CronCalendar cal, int step)
            throws EngineException {
        int count = 0;

        while (count < step) {
            cal.add(CronColumn.DAY_OF_MONTH, 1);

            if (isAllowed(cal, cronData.getBusinessFilter(), cronData
                    .getPosition().getCronColumn())) {
                count++;
            }
        }
    }

    public DoWBusinessUnit(BusinessStrategy businessStrategy) {
         super(businessStrategy);
    }
}
