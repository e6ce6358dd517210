package prisato.time_expression.cronposition;

import flux.CronColumn;

import prisato.time_expression.BusinessFilter;
import prisato.time_expression.CalendarMap;
import prisato.time_expression.CronEvaluator;
import prisato.time_expression.CronOdometer;
import prisato.time_expression.HardEvaluator;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * The purpose of this factory is to abstract away the syntactic difference 
 * of positions so that users need only access this class for 
 * new positions.</p>
 * 
 */
public class PositionFactory {
    
    /**
     * <p>
     * This will make a new position with the default element(s) of the specified
     * column.</p>
     * 
     * @return Never <code>null</code>
     */
    public static DefaultCronPosition makeDefaultCronPosition(CronColumn column) {
        return new DefaultCronPosition(column);
    }
    
    /**
     * <p>
     * Use this to make position based on a set of elements.</p>
     * 
     * @return Never <code>null</code>
     */
    public static CronPosition makeCronPosition(CronColumn column, List elements) {
        // Every branch assigns retval, so the result is never null, whatever elements holds.
        CronPosition retval = null;
                  
        // The order of the checks matters: day of week is tested first, so it gets its own
        // position type even if CalendarMap also counts it as a soft column.
        if(column == CronColumn.DAY_OF_WEEK)
            retval = new DayOfWeekPosition(elements);
        else if(CalendarMap.softColumn(column))
            retval = new DependantCronPosition(column, elements);
        else 
            retval = new VariableCronPosition(column, elements);
        
        return retval;
    }
    
    /**
     * <p>
     * Will return an evaluator for the supplied position object.</p>
     * 
     * @return <p>
     * Will be <code>null</code> if the position is a soft position.
     * In this case API user should search for an evaluator on the next go around.</p>
     */
    public static CronEvaluator makeEvaluator(
        CronPosition position,
        BusinessFilter bizCal,
        CronOdometer odometer) {

        // A soft column yields no evaluator here. The caller is expected to ask again once the
        // columns it depends on have been evaluated.
        if(CalendarMap.softColumn(position.getCronColumn()))
            return null;
                    
        return new HardEvaluator(position, bizCal, odometer);
    }
    
    /**
     * <p>
     * For the day of month column this will return a list of the soft
     * columns; for any other column the list is empty.</p>
     * 
     * @return Never <code>null</code>.
     */
    public static List getDependantColumns(CronColumn column) {
        List retval = new LinkedList();
        
        // Only day of month has dependants. A fresh list is built on every call, so the caller may
        // change it without touching CalendarMap.SOFT_SET.
        if(CronColumn.DAY_OF_MONTH == column)
            retval.addAll(CalendarMap.SOFT_SET);
        
        return retval;
    }
    
    /**
     * Only static factory methods are offered, so the class cannot be instantiated.
     */
    private PositionFactory() {
    }

}
