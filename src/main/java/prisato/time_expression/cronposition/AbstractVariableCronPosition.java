package prisato.time_expression.cronposition;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.BusinessFilter;
import prisato.time_expression.CalendarMap;
import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronDirection;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.parser.elements.Element;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Cron position whose values are calculated from a list of elements for each candidate
 */
public abstract class AbstractVariableCronPosition extends CronPosition {
    /**
     * Elements whose values are recomputed for each candidate in newIterator.
     */
    protected List evalTimeList = new LinkedList();
    /** Values that resulted from a business interval */
    protected SortedSet businessIntervalValues /* Integer */= new TreeSet();
    /**
     * Element to the value set it produced for the current candidate; getBusinessStrategy reads
     * it.
     */
    protected Map elementToValues;
    protected SortedSet values /* Integer */ ;
    /** Values added to every new iterator */
    protected SortedSet precalculatedValues /* Integer */ = new TreeSet();
    
    public void addBusinessInteravlComponent(Integer integer) {
        businessIntervalValues.add(integer);
    }
    
    public boolean valueIsResultOfBusinessInterval(int dateComponent) {
        return businessIntervalValues.contains(IntegerPool.findInteger(dateComponent));
    }

    /**
     * Not thread safe
     */

    public void newIterator(CalendarMap cal, BusinessFilter bizCal, Date relativeDate, CronDirection direction) throws EngineException {
        // All per-candidate state is replaced on every call, which is why one instance can't serve
        // two evaluations at once.
        elementToValues.clear();
        // Ordered by direction, so the iterator yields ascending values forward and descending
        // values backward.
        values = createEmptySet(direction);
        values.addAll(precalculatedValues);
        // Cleared so that only business-interval values recorded during this recalculation remain.
        businessIntervalValues.clear();
        
        // recalculate the values of every element for this candidate
        for (Iterator it = evalTimeList.iterator(); it.hasNext();) {
            Element element = (Element) it.next();
            SortedSet set = element.calculateEvalTimeValues(new CronEvalData(this, cal, bizCal, relativeDate));
            // An element returning null adds no values and no map entry, so its strategy is never
            // returned.
            if (set != null) {
                values.addAll(set);
                elementToValues.put(element, set);
            } 
        }
        // The iterator is taken only after every value is in the set; adding to values afterwards
        // would invalidate it.
        it = values.iterator();
    }

    /**
     * Return the BusinessStrategy of the element whose values contain the candidate's value for this position,
     * or null if there is none. The candidate calendar cycles through dates, so its current state is passed as an
     * argument instead of being stored.
     */
    public BusinessStrategy getBusinessStrategy(CronCalendar candidate) {
        //a bit of boxing going on here!
        Integer valueForPosition = (column == CronColumn.DAY_OF_WEEK) ? IntegerPool.findInteger(candidate.get(CronColumn.DAY_OF_MONTH))
                : IntegerPool.findInteger(candidate.get(column));
        if (precalculatedValues.contains(valueForPosition)) {
            // precalculated values are not governed by any element
            return null;
        }
        // When element sets overlap, the first match in HashMap order wins, and that order is
        // unspecified.
        for (Iterator it = elementToValues.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Set set = (Set) entry.getValue();
            if (set.contains(valueForPosition)) {
                return ((Element) entry.getKey()).getBusinessStrategy();
            }
        }
        return null;
    }

    public AbstractVariableCronPosition(CronColumn column, boolean defaultValue, List evalTime) {
        super(column, defaultValue);
        if (evalTime != null) {
            addFromElementList(evalTime);
        }
        elementToValues = new HashMap();
    }
}
