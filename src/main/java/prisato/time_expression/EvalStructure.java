/*
 * Builds one evaluator per cron column and wires them into a single search structure. The seven
 * columns from millisecond to year get HardEvaluators chained in that order, while day-of-week,
 * week-of-month, week-of-year and day-of-year get SoftEvaluators attached to the day-of-month
 * evaluator as extra constraints. Searching enters at the top of the chain, because initalize and
 * applyCron both call the year evaluator, while isValid enters at the bottom through the
 * millisecond evaluator. The same evaluators are also kept in a map keyed by column, so
 * isLegalDate can ask each one for a business strategy.
 */
package prisato.time_expression;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.cronposition.PositionFactory;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class EvalStructure {
	private final CronEvaluator msEval;
	private final CronEvaluator sEval;
	private final CronEvaluator minEval;
	private final CronEvaluator hEval;
	private final CronEvaluator dayEval;
	private final CronEvaluator monEval;
	private final CronEvaluator yearEval;
	private final CronEvaluator dayOfWeek;
	private final CronEvaluator weekOfYear;
	private final CronEvaluator weekOfMonth;
	private final CronEvaluator dayOfYear;
	/**
	 * Column-to-evaluator lookup, filled once in the constructor with all eleven evaluators; only
	 * getEvaluator reads it.
	 */
	private Map evalMap;

	/**
	 * Validity is checked from the millisecond end of the chain, so the answer depends on how that
	 * evaluator walks its links.
	 */
	public boolean isValid(CronCalendar cronCalendar, CalendarMap candidate, CronDirection direction)  throws EngineException  {
		return msEval.isValid(cronCalendar, candidate, direction);
	}
	
	/**
	 * Only the year evaluator receives the relative date.
	 */
	public void setRelativeDate(Date relative) {
		yearEval.setRelativeDate(relative);
	}
	
	
	/**
	 * Columns absent from positionMap fall back to a default position from PositionFactory, so
	 * every evaluator gets a non-null position even when the map is partial.
	 */
	private final CronPosition getPosition(Map positionMap, CronColumn column)
	{
		CronPosition position = (CronPosition)positionMap.get(column);
		if (position == null)
			position = PositionFactory.makeDefaultCronPosition(column);
		return position;
	}

	public void initalize(CalendarMap cal, CalendarMap candidate, CronDirection direction) 
	   throws EngineException
	{   
		yearEval.init(cal,candidate, direction);
	}
	
	public void applyCron(CalendarMap candidate, CronDirection direction) throws EngineException
	{
		yearEval.findNext(candidate, direction);
	}
	
	/**
	 * Walks the columns in CronColumn.VALUES order, and the first evaluator that reports a
	 * business strategy for this candidate decides the result; later columns are not consulted. If
	 * no evaluator has a strategy, the date counts as legal.
	 */
	public boolean isLegalDate(CronCalendar candidate, TimeZone timeZone, String evalString, BusinessFilter bizFilter) throws EngineException
	{

		Date candTime = candidate.getTime();
		Iterator it = CronColumn.VALUES.iterator();
		while (it.hasNext())
		{
			CronColumn cronColumn = (CronColumn)it.next();	
			BusinessStrategy bs = getEvaluator(cronColumn)
			                        .getBusinessStrategy(candidate);
			if (bs != null)
				return bs.allowed(candTime, timeZone, bizFilter);
		}
		return true;
	}
	private final CronEvaluator getEvaluator(CronColumn cronColumn)
	{
		return (CronEvaluator)evalMap.get(cronColumn);	
	}
	
	

	/**
	 * Every evaluator shares the same bizFilter and odometer.
	 */
	public EvalStructure(Map positionMap, BusinessFilter bizFilter, CronOdometer odometer)
	{

		msEval        = new HardEvaluator(getPosition(positionMap,CronColumn.MILLISECOND), 
				                       bizFilter, 
				                       odometer);
		sEval         = new HardEvaluator(getPosition(positionMap,CronColumn.SECOND), 
				                       bizFilter, 
				                       odometer);
		minEval       = new HardEvaluator(getPosition(positionMap,CronColumn.MINUTE), 
				                       bizFilter, 
				                       odometer);
		hEval         = new HardEvaluator(getPosition(positionMap,CronColumn.HOUR), 
				                       bizFilter, 
				                       odometer);
		dayEval       = new HardEvaluator(getPosition(positionMap,CronColumn.DAY_OF_MONTH), 
				                       bizFilter, 
				                       odometer);
		monEval       = new HardEvaluator(getPosition(positionMap,CronColumn.MONTH), 
				                       bizFilter, 
				                       odometer);
		// HardEvaluator even for year.
		yearEval      = new HardEvaluator(getPosition(positionMap,CronColumn.YEAR), 
				                       bizFilter, 
				                       odometer);
		dayOfWeek      = new SoftEvaluator(getPosition(positionMap,CronColumn.DAY_OF_WEEK), 
				                       bizFilter, 
				                       odometer);
		weekOfMonth    = new SoftEvaluator(getPosition(positionMap,CronColumn.WEEK_OF_MONTH), 
				                       bizFilter, 
				                       odometer);
		weekOfYear     = new SoftEvaluator(getPosition(positionMap,CronColumn.WEEK_OF_YEAR), 
				                       bizFilter, 
				                       odometer);
		dayOfYear     = new SoftEvaluator(getPosition(positionMap,CronColumn.DAY_OF_YEAR), 
				                       bizFilter, 
				                       odometer);
		
		evalMap   = new HashMap();
		evalMap.put(CronColumn.MILLISECOND, msEval);
		evalMap.put(CronColumn.SECOND,      sEval);
		evalMap.put(CronColumn.MINUTE,        minEval);
		evalMap.put(CronColumn.HOUR,          hEval);		
		evalMap.put(CronColumn.DAY_OF_MONTH,  dayEval);
		evalMap.put(CronColumn.MONTH,         monEval);
		evalMap.put(CronColumn.YEAR,          yearEval);
		evalMap.put(CronColumn.DAY_OF_WEEK,   dayOfWeek);
		evalMap.put(CronColumn.WEEK_OF_MONTH, weekOfMonth);
		evalMap.put(CronColumn.WEEK_OF_YEAR,  weekOfYear);
		evalMap.put(CronColumn.DAY_OF_YEAR,  dayOfYear);
		
		// setLink takes the neighbour below and the neighbour above, so the hard chain runs
		// millisecond, second, minute, hour, day, month, year, with null at both ends.
		msEval.setLink        (null,  sEval);
		sEval. setLink        (msEval,  minEval);
		minEval.setLink       (sEval,  hEval);
		hEval. setLink        (minEval,  dayEval);
		dayEval.setLink       (hEval,  monEval);
		monEval.setLink       (dayEval, yearEval);
		yearEval.setLink      (monEval, null);		
		// Soft evaluators sit beside the day level: their lower link is the day evaluator, and
		// their upper link is month for day-of-week and week-of-month, and year for day-of-year
		// and week-of-year.
		dayOfWeek.setLink     (dayEval, monEval);
		weekOfMonth.setLink   (dayEval, monEval);
		dayOfYear.setLink    (dayEval, yearEval);
		weekOfYear.setLink    (dayEval, yearEval);
		// Only the day evaluator holds the soft columns as constraints; no other hard evaluator is
		// given them.
		dayEval.addSoftConstraint(dayOfWeek);
		dayEval.addSoftConstraint(weekOfMonth);
		dayEval.addSoftConstraint(dayOfYear);
		dayEval.addSoftConstraint(weekOfYear);
	}
}
