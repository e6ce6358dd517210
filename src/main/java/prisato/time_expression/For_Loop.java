/*
 * Holds a for-loop time expression as a composite of cron slices, stored in components as start,
 * an optional end, then increment, plus an optional repeat count. Both constructors check or build
 * those slices and fill in their missing columns. next and previous go through applyCron, which
 * hands the public start, end and count fields to a fresh ForLoopForward or ForLoopBack and copies
 * back the dates and running count it leaves. Between calls these fields are the only loop state,
 * so each call's evaluator starts from what the previous call left.
 */
package prisato.time_expression;

import flux.CronColumn;
import flux.CronSlice;
import flux.EngineException;

import prisato.ErrorMessages;
import prisato.time_expression.parser.Parse;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/* TIME_EXPRESSION = FOR ( START_EXPRESSION,  END_EXPRESSION,
																					INCREMENT_EXPRESSION [, COUNT ])

FOR_LOOP = ( START_TIME ; INCREMENT_EVALUATOR )  [ TRAILING_COMPONENT ]
FOR_LOOP = INIT_COMPONENT ( START_TIME ; INCREMENT_EVALUATOR ) [ TRAILING_COMPONENT ]

Useful Semantics: every Thursday in the week of the first Monday of every month

INC_EVALUATOR = EVALUATOR 
START_EVALUATOR = EVALUATOR ( Column.ALL )
END_EVALUATOR   =  EVALUATOR ( Column.ALL )
*/

public class For_Loop  extends CompositeCron {
	

	/**
	 * Sentinel for start_date and end_date before any evaluation has set them.
	 */
	private static final long UNSET = -1;
	private static final String NAME = "For Loop";
	/**
	 * Count sentinel meaning no count limit; setCount stores it when no count is given.
	 */
	private static final Integer FOR_EVER = new Integer(-1);
	/**
	 * Sentinel for a running count that has not started.
	 */
	private static final Integer UNSET_COUNT = new Integer(-100);


	public long end_date = UNSET;
	public long start_date = UNSET;

	public Integer total_count = FOR_EVER;
	public Integer running_count = UNSET_COUNT;
	
	
	
	
public Object clone() throws CloneNotSupportedException
{
	return super.clone();
}



public Date next(Date current, BusinessFilter biz, TimeZone timeZone) 
throws EngineException
{		
	return applyCron(current, biz, timeZone, CronDirection.FORWARD);
}



public Date applyCron(Date current, 
		                         BusinessFilter biz, 
		                         TimeZone timeZone, 
                                 CronDirection direction)
throws EngineException {
	AbstractForLoopEvaluator  eval ;
	// Any direction other than FORWARD is run backward.
	if(direction == CronDirection.FORWARD)
		eval = new ForLoopForward(components, start_date, end_date, total_count, running_count);
	else
		eval = new ForLoopBack(components, start_date, end_date, total_count, running_count);
	Date next = eval.apply(current, biz, timeZone);

	// Copying these back is what carries loop progress into the next call on this object.
	start_date = eval.getStartDate();
	end_date   = eval.getEndDate(); 
	running_count = eval.getRunningCount();               

	return next;
}



public Date previous(Date current, BusinessFilter biz, TimeZone timeZone) 
throws EngineException
{
	return applyCron(current, biz, timeZone, CronDirection.BACKWARD);
}

/**
 * Prints start, optional end, increment and a finite count, separated by semicolons. With two
 * components the end slot stays empty: start a and increment b with count 5 print as (a;;b;5),
 * while three components a, b, c with no limit print as (a;b;c).
 */
public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("(");
	sb.append(components.get(0));
	sb.append(";");
	if (components.size() == 2) {
		sb.append(";");
		sb.append(components.get(1));
	} else {
		sb.append(components.get(1));
		sb.append(";");
		sb.append(components.get(2));		
	}
	if (!total_count.equals(FOR_EVER)) {
		sb.append(";");
		sb.append(total_count);
	}
	sb.append(")");
	return sb.toString();
}

public CronColumn getForLoopStartingCronColumn()
{
	return findDifferentColumn(true);
}
public CronColumn getForLoopEndingCronColumn()
{
   return findDifferentColumn(false);
}

public CronSlice getStartConstraint()
{
	return (CronSlice)components.get(0);
}

/**
 * With only start and increment there is no end slice.
 */
public CronSlice getEndConstraint()
{
	if (components.size() == 3)
	  return (CronSlice)components.get(1);
	else
	  return null;
}

public CronSlice getIncrementConstraint()
{
	switch(components.size())
	{
	 case 2: return (CronSlice)components.get(1);
	 case 3: return (CronSlice)components.get(2); 
	 default: return null;
	}
}

public int getCount()
{
	// Unboxes total_count, so an unlimited loop reports -1.
	return total_count;
}

/**
 * Walks the columns from MILLISECOND with CronColumn.next, or from YEAR with CronColumn.previous.
 * It stops at the first column whose value lists differ between start and increment, or between
 * start and end when there is an end slice. Two lists count as equal only when they have the same
 * size and each contains the other. If the walk runs out of columns, the starting column is
 * returned.
 */
private final CronColumn findDifferentColumn(boolean searchForStart)
{
	CronSlice start = (CronSlice)components.get(0);
	CronSlice end = null;
	CronSlice inc = null;
	if (components.size() == 2)
	  inc = (CronSlice)components.get(1);
	else
	{
		end = (CronSlice)components.get(1);
		inc = (CronSlice)components.get(2);
	}
	
	CronColumn column = null;
	if (searchForStart)
	 column = CronColumn.MILLISECOND;
	else 
	 column = CronColumn.YEAR;
	
	boolean isSame = true;
	while ((isSame) && (column != null))
	{
		List startList = start.get(column);
		List incList   = inc.get(column);
		isSame =  
			(((startList.size() == incList.size()) &&  ((startList.containsAll(incList)) && (incList.containsAll(startList)))));
		if (end != null) {
			if (isSame)
			{
			 List endList = end.get(column);
			 isSame =  
				(((startList.size() == endList.size()) &&  ((startList.containsAll(endList)) && (endList.containsAll(startList)))));
			}
		}
		if (isSame==false)
			break;
		else
		{
			if (searchForStart)
				column = CronColumn.next(column);
			else
				column = CronColumn.previous(column);
		}
	}
	
	if (column == null) {
		if (searchForStart)
		 column = CronColumn.MILLISECOND;
		else 
		 column = CronColumn.YEAR;
	}
		
	return column;
}


/**
 * A null count means no count limit.
 */
private final void setCount(Integer count) {
	if (count == null)
		total_count = FOR_EVER;
	else
	 total_count = count;
}

/**
 * Rejects Or slices, counts below 1, and a loop with neither an end slice nor a count.
 */
private final void verifyConstructorArgs(CronSliceDev start, CronSliceDev end, CronSliceDev increment, Integer count)
{
	if (end != null)
	verifyEndsOfSlice(start, end, NAME);
	checkArgType(start, end, increment);
	verifyEndsOfSlice(start, increment, NAME);
	if ((count != null) && (count.intValue() < 1))
		throw new IllegalArgumentException(ErrorMessages.makeForLoopCreationError(NAME));
	// if end == null and count == null, we'll throw an exception.
	if ((end == null) && (count==null))
		throw new IllegalArgumentException(ErrorMessages.makeForLoopEndConditionError());
}

private final CronSliceDev buildCompositeCronSlice(CronSliceDev init, CronSliceDev start, CronSliceDev trailing)
{
	// Joins init, the given part and trailing into text, then parses that text back into a single
	// slice.
	return  Parse.parse(buildString(init, start, trailing));
}


private final void checkArgType(CronSliceDev start, CronSliceDev end, CronSliceDev increment)
{
	checkForOr(end);
	checkForOr(start);
	checkForOr(increment);
}

private final void checkForOr(CronSliceDev component)
{
	// A null component fails the instanceof test, so a missing end slice passes.
	if ((component instanceof Cron_Exp) && 
			(((Cron_Exp)component).slice instanceof Or))
		throw new IllegalArgumentException(ErrorMessages.makeOrInAForLoopError());
}

/**
 * Null components are skipped.
 */
private final void fillOutSlices() {
	Iterator it = components.iterator();
	while(it.hasNext()) {
		CronSliceDev cronSliceDev = (CronSliceDev)it.next();
		if (cronSliceDev == null)
			continue;
		cronSliceDev.addMissingColumns();
	}
}


public For_Loop() {
	super();
}

public For_Loop(CronSliceDev start, CronSliceDev end, CronSliceDev increment, Integer count)
{

		verifyConstructorArgs(start, end, increment, count);
		// The getters and toString rely on this order, start then end then increment, to tell the
		// parts apart by list size.
		components.add(start);
		if (end != null)
			components.add(end);
		components.add(increment);
		setCount(count);
	
		fillOutSlices();
	
}

/* 
 * Constructor for
 * INIT_COMPONENT ( START_TIME ; INCREMENT_EVALUATOR ) [ TRAILING_COMPONENT ]
 */

public For_Loop(CronSliceDev init, CronSliceDev start, CronSliceDev end, CronSliceDev increment, CronSliceDev trailing, 
		        Integer count) 
throws IllegalArgumentException {
	super();
	// Each of start, end and increment is wrapped with the same init and trailing parts.
	components.add(buildCompositeCronSlice(init, start, trailing));
	if (end != null)
		components.add(buildCompositeCronSlice(init, end, trailing));
	components.add(buildCompositeCronSlice(init, increment, trailing));
	setCount(count);
	fillOutSlices();
}



}
