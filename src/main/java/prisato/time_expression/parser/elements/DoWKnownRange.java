/*
 * Expands a day-of-week range such as MON-FRI, optionally stepped, into the days of the month it
 * matches. calculateEvalTimeValues walks a working calendar week by week, starting from the week
 * that holds the 1st. For each week, findDoWValues turns the start and end operands into that
 * week's weekday numbers, and translateOneWeek advances seven days, keeping the days inside the
 * month and applying the step. The candidate list is shared across weeks, so each week's step also
 * sees earlier candidates. toInteger instead treats the operands as plain integers.
 */
package prisato.time_expression.parser.elements;

import flux.CronColumn;
import flux.EngineException;

import prisato.time_expression.CronCalendar;
import prisato.time_expression.CronEvalData;
import prisato.time_expression.IntegerPool;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.unit.DoWBusinessUnit;
import prisato.time_expression.parser.elements.unit.DoWCalendarUnit;
import prisato.time_expression.parser.elements.value.DayOfWeekOperation;
import prisato.time_expression.parser.elements.value.Operand;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Knows how to deal with 'day of week' specific jargon such as SUN, MON, TUE ...
 */
public class DoWKnownRange extends AbstractKnownRange {

	/**
	 * The operands are evaluated first and null is returned when cronData has no calendar. A step
	 * in business units on a start that is not in business units replaces the start with a
	 * one-unit forward DoWShift.
	 */
	public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException {
		start.calculateEvalTimeValues(cronData);
		end.calculateEvalTimeValues(cronData);
		DoWShift shiftStart = null;
		if(step!=null){
			step.calculateEvalTimeValues(cronData);
			if(step.getUnit() instanceof DoWBusinessUnit && !(start.getUnit() instanceof DoWBusinessUnit)){
				shiftStart = new DoWShift(start, step, 1);
			}
		}
		
		if(cronData.getCalendar()==null)return null;
		
		errorCheck();

		CronCalendar workingCal = cronData.getCalendar().buildCalendar(CronColumn.MONTH);
		CronCalendar original = cronData.getCalendar().buildCalendar(CronColumn.MONTH);
		// Going to the 1st and then back to the first day of its week makes the first pass cover a
		// whole week, even when the month starts mid-week. Days outside the month are dropped
		// later.
		workingCal.set(CronColumn.DAY_OF_MONTH, 1);
		DoWCalendarUnit.retreatToFirstDayOfWeek(workingCal);
		List workingValues = new LinkedList();
		SortedSet retvalue = new TreeSet();
		// Each pass moves workingCal forward seven days inside translateOneWeek, so the loop ends
		// once it enters a month after original's.
		while(workingCal.compare(original, CronColumn.MONTH)<=0){
			List list =findDoWValues(cronData, workingCal, shiftStart);
			retvalue.addAll(translateOneWeek(workingCal, list, original, workingValues, cronData));
		}
		return retvalue;
	}

	public SortedSet toInteger(CronPosition position) {
		SortedSet set = null;
		try {
			String startS = start.toString();
			String endS = end.toString();
			// Start, end or step text that does not parse as an integer lands in the catch and
			// yields null.
			int startInt = new Integer(startS).intValue();
			int endInt = new Integer(endS).intValue();
			List workingList = new LinkedList();
			RangeOperations.calculateRange(position, workingList, startInt,
				        				   endInt, 1);
			if(step!=null){
				String stepS = step.toString();
				int stepInt = new Integer(stepS).intValue();
				set = new TreeSet();
			
				// Keeps the first value and then every stepInt-th value after it: 1-7 with a step
				// of 2 gives 1, 3, 5, 7.
				Iterator it = workingList.iterator();
				if(it.hasNext())set.add(it.next());
				int count = 0;
				while(it.hasNext()){
					Integer integer = (Integer) it.next();
					count++;
					if(count == stepInt){
						set.add(integer);
						count=0;
					}
				}
				return set;
			}
			set = new TreeSet(workingList);
		} catch (Exception e) {
		}
		return set;
	}
	
	private final SortedSet translateOneWeek(CronCalendar workingCal, List list, CronCalendar original, List candidates, CronEvalData cronData) throws EngineException {
		for(int i = 0; i < 7; i++){
			if(list.contains(IntegerPool.findInteger(workingCal.get(CronColumn.DAY_OF_WEEK)))){
				if(workingCal.get(CronColumn.MONTH)==original.get(CronColumn.MONTH)){
					candidates.add(IntegerPool.findInteger(workingCal.get(CronColumn.DAY_OF_MONTH)));
				}
			}
			workingCal.add(CronColumn.DAY_OF_MONTH, 1);
		}
		if(step!=null)return step.getAsStep(cronData, candidates);
		return new TreeSet(candidates);
	}

	
	private final List findDoWValues(CronEvalData cronData, CronCalendar workingCal, DoWShift shiftedStart) throws EngineException {
		DayOfWeekOperation startOp = shiftedStart;
		if(shiftedStart==null)startOp = (DayOfWeekOperation) start;
		// The clones keep the operands from moving workingCal. A start after the end, as in
		// FRI-MON, wraps through the column maximum.
		int startDoW = startOp.getDayInCurrentWeek(cronData, (CronCalendar) workingCal.clone());
		int endDoW = ((DayOfWeekOperation)end).getDayInCurrentWeek(cronData, (CronCalendar) workingCal.clone());
		List list = new LinkedList();
		RangeOperations.calculateRange(cronData.getPosition(), list, 
		        					   startDoW, endDoW, 1);
		cronData.setStartOfRange(startDoW);					
		return list;
	}

	

	/**
	 * findDoWValues casts both operands, so this guard must run before it.
	 */
	private final void errorCheck(){
		if(!(start instanceof DayOfWeekOperation))throw new IllegalStateException("parser is wrong.");
		if(!(end instanceof DayOfWeekOperation))throw new IllegalStateException("parser is wrong.");
	}

	public DoWKnownRange(Operand start, Operand end) {
		super(start, end);
	}
}
