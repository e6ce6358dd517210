/*
 * A variable cron position whose increment column is day of month, whatever its own column is. It
 * reports a calendar as past once the column's value exceeds the last entry in values.
 */
package prisato.time_expression.cronposition;

import flux.CronColumn;

import prisato.time_expression.CronCalendar;

import java.util.List;

/**
 * Variable cron position that is incremented by day of month.
 */

class DependantCronPosition extends VariableCronPosition {
    /**
     * @see prisato.time_expression.cronposition.CronPosition#getIncrementColumn()
     */
    public CronColumn getIncrementColumn() {
        return CronColumn.DAY_OF_MONTH;
    }

    /**
     * @see prisato.time_expression.cronposition.CronPosition#past(prisato.time_expression.CronCalendar)
     */
    public boolean past(CronCalendar cal) {
        // Week of year is never past, and neither is a position with no values.
        if (this.column == CronColumn.WEEK_OF_YEAR) {
            return false;
        }
        if (this.values.isEmpty()) {
            return false;
        } else {
            int value = cal.get(column);
            int last = ((Integer) values.last()).intValue();
            return value > last;
        }
    }

    public DependantCronPosition(CronColumn column, List elements) {
        super(column, elements);
    }
}
