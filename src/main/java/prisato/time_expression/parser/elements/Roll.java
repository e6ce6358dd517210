package prisato.time_expression.parser.elements;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CalendarMap;
import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.Operand;

import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A roll is a shift that deals with MIN and MAX overflows. The first time you see this
 * remember how to shift logical shifts the 'MIN' value is reset to the first value in the range
 * and the 'MAX' value is reset to the last value in the range. 
 *
 * The important thing here is that MIN and MAX are based on the current position in the range
 * so '31-42' looks like 
 * if i'm at 35 I have (31-35) difference of '4', (36->42) difference of '7', but 31 is '0' and 42 is also '0'. 
 * Try it with (9,10,11,12 = 3 days + 2 days back to 1 ... day 2 = '1')
 * minimum will not always be '0' since the range/step can have other positions. so i'd like to get a starting 
 * point for 9 which is 11 that means TWO (not ONE) since it has two days to pass the minimum (1->0->11) where
 * 0 will not be counted but 11 will.
 * 
 * If i have a minimum of -2 then position -2 will mean the same a 11. remember no zero since it will not be counted. let positives continue ...
 * if i have a maximum of 3 then it will mean the same as 1 etc ...
 */
public class Roll extends AbstractRoll{

	/**
	 * For roll the date it starts after is the date it has for relative evaulation.
	 */
	protected SortedSet calculateStartDateBasedOfRelativeDate(CronEvalData cronData) throws EngineException{
		SortedSet potentialStartValues = calculatePotentialStartValuesBasedOnRelativeDate(cronData);
		// With no candidates relative to the date, it falls back to the last unit of the previous
		// next-column period, for example the previous month. The start values are then recomputed
		// against that date.
		if(potentialStartValues==null){
			ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);
			CronCalendar cal = cronData.getCalendar().buildCalendar(info.getNextColumn());
			cal.add(info.getNextColumn(), -1);
			CalendarMap calendarMap = new CalendarMap(cal.getTime(),null);
			CronEvalData relativeEval = new CronEvalData(cronData.getPosition(), 
								     calendarMap, 
								     cronData.getBusinessFilter(),
								     cronData.getLastMatchedDate());
			potentialStartValues = start.calculateEvalTimeValues(relativeEval);
			return calculateStartDates(cal.getTime(), potentialStartValues, cronData.getPosition().getCronColumn());
		}
		return calculateStartDates(cronData.getDateForRelativeEvaluation(), potentialStartValues, cronData.getPosition().getCronColumn());
	}

	/**
	 * For roll the increment should be for the same column since the logic rolls over when the 
	 * column rolls over. User defines what that will be.
	 */
	protected CronColumn getCronColumnForIncrement(ColumnUtil.ColumnInfo info) {
		return info.getCurrentColumn();
	}
	
	private final SortedSet calculateStartDates(Date time, SortedSet columnValues, CronColumn cronColumn) {
		if(columnValues==null)return null;
		CronCalendar cal = new CronCalendar(time);
		SortedSet set = new TreeSet();
		for (Iterator it = columnValues.iterator();it.hasNext();){
			Integer integer = (Integer) it.next();
			cal.set(cronColumn, integer.intValue());
			set.add(cal.getTime());
		}
		return set;
	}
	
	public Roll(Operand start, AbstractParsedNumber shiftAmount) {
		super(start, shiftAmount);
	}
	
	
}
