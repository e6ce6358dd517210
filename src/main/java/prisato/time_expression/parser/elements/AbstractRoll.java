package prisato.time_expression.parser.elements;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CalendarMap;
import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;
import prisato.time_expression.parser.elements.unit.RollLessThanCurrentCandidate;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.Operand;

import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * This class represents the cron logic
 * for a roll.  
 * A Roll is always a shift forward
 * of a Range.
 * <p>
 * <pre>
 * 1-10 &gt;&gt; b(2)
 * </pre>
 * <p>
 * A user can skip a range and get all the way to the
 * next time period to choose the specified business day.</p>
 * <p>
 * An example of this trade-off is:
 * <pre>
 * 1-30 >> b(2)
 * </pre>
 * The value to this roll would be day 2 of the <i>next</i> month.
 * If this is defined in cron over seconds and the seconds column has
 * a 5, the value would be the second day of next month at 0:0:5.</p>
 * 
 * <p>
 * This is different than:
 * <pre>
 *  1-30 b(2)
 * </pre>
 * Which will find the second business day of each month (if month is *). </p>
 * 
 * <pre>
 *  Roll:
 * A >> Roll where, 
 * 
 *   A = Range
 *       [B]
 * 
 *   B = $ShiftPart(unit shift)
 * </pre>
 * 
 */
public abstract class AbstractRoll
	implements Element {
	
	protected final Operand start;
	protected final AbstractParsedNumber shiftAmount;

	public BusinessStrategy getBusinessStrategy() {
		return shiftAmount.getBusinessStrategy();
	}
	
	/**
	 * A roll is never known ahead of time, so it always has to be evaluated at evaluation time.
	 */
	public SortedSet toInteger(CronPosition position) {
		return null;
	}

	public String toString() {
		return new StringBuffer().append(start).append(">>").append(shiftAmount).toString();
	}

	public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException {
		if (cronData.getCalendar() == null)
			/*
			 * No point in continuing.  This will be a soft column, at the very least.
			 */
			return null;

		SortedSet dateSet = calculateStartDateBasedOfRelativeDate(cronData);

		if (dateSet == null)
			return null;

		try {
			return evaluateShifts(cronData, dateSet);
		}
		catch (RollLessThanCurrentCandidate e) {
			/*
			 * Okay, we are in the one case where this can happen.  
			 * We need add one to the next column and reset the nextDate,
			 * then return.  At worse case we will set the next column to 
			 * greater than the maximum.
			 */
			ColumnUtil.ColumnInfo info = new ColumnUtil.ColumnInfo(cronData);
			CronCalendar cal = new CronCalendar(cronData.getDateForRelativeEvaluation());
			
			// The increment column is reset to the current column's minimum before the next column
			// is advanced. Otherwise leftover values could skip part of the new period.
			cal.set(getCronColumnForIncrement(info), info.getCurrentColumn().getMinimum());
			cal.add(info.getNextColumn(), 1);
			
			cronData.setDateForRelativeEvaluation(cal.getTime());
			
			dateSet = calculateStartDateBasedOfRelativeDate(cronData);
			
			if (dateSet == null)
				return null;

			try {
				return evaluateShifts(cronData, dateSet);
			}
			catch (RollLessThanCurrentCandidate e1) {
				/*
				 * Not expected after moving to the next period.
				 */
				throw new IllegalStateException(e1.getMessage());
			}
		}
	}
	
	protected abstract CronColumn getCronColumnForIncrement(ColumnUtil.ColumnInfo info);
	
	private final SortedSet evaluateShifts(CronEvalData cronData, SortedSet startDates) throws EngineException {
		SortedSet set = new TreeSet();
		RollLessThanCurrentCandidate thrownException = null;
				
		for (Iterator it = startDates.iterator(); it.hasNext();) {
			Date date = ((Date) it.next());
			
			/*
			 * Evaluate the roll relative to this start date.
			 */
			cronData.setDateForRelativeEvaluation(date);
			
			SortedSet shifts = null;
			
			try {
				shifts = shiftAmount.getRoll(cronData);
			}
			catch(RollLessThanCurrentCandidate e) {
				// The exception is kept and rethrown only if no start date produced shifts. Any
				// success wins over the failure.
				thrownException = e;
			}
			
			if (shifts == null)
				continue;

			set.addAll(shifts);
		}

		if(set.isEmpty() && thrownException != null)
			throw thrownException;
		
		return set;
	}
	
	protected abstract SortedSet calculateStartDateBasedOfRelativeDate(CronEvalData cronData) throws EngineException;
	
	protected SortedSet calculatePotentialStartValuesBasedOnRelativeDate(CronEvalData cronData) throws EngineException {
		// The start operand is evaluated against a calendar built from the relative date, not from
		// the current candidate.
		CalendarMap cm = new CalendarMap(cronData.getDateForRelativeEvaluation(), null);
		CronEvalData relativeEval = new CronEvalData(
		    	cronData.getPosition(),
		    	cm,
		    	cronData.getBusinessFilter(),
		    	cronData.getLastMatchedDate());
		return start.calculateEvalTimeValues(relativeEval);
	}
	
	protected void setRelativeStartDateOnCronData(CronEvalData cronData, CronColumn cronColumn, int startValueForColumn) {
		CronCalendar startCalendar = new CronCalendar(cronData.getDateForRelativeEvaluation());
		
		startCalendar.set(cronColumn, startValueForColumn);
		
		cronData.setDateForRelativeEvaluation(startCalendar.getTime());
	}
	
	// ================================ Constructors ===========================
	
	/**
	 * <p>
	 * This should only be created with <code>Range</code>.</p>
	 * 
	 * @param start Must be a <code>Range</code>
	 * @param shiftAmount
	 */
	public AbstractRoll(Operand start, AbstractParsedNumber shiftAmount) {
		this.start = start;
		this.shiftAmount = shiftAmount;
	}

}
