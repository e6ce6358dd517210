package prisato.time_expression.parser.elements;

import flux.EngineException;

import prisato.time_expression.CronEvalData;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.Operand;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * This class represents the logic of the cron grammer
 * for a shift.  A Shift is always natural or exact.
 * These are not mixed elements in this implementation.
 * </p>
 * 
 * <pre>
 * NormalShift:
 * 
 *   Shift = [&lt;|&gt;] $ShiftPart(unit shift) 1 shift must be greater than 0
 * 
 * ExactShift:
 * 
 *   ExactShift = #[&lt;|&gt;]$ShiftPart(unit shift) 1 shift must be greater than 0
 * </pre>
 * <p>
 * Not that when the unit is day of week, the part can be L,
 * Range or Number to better represent what the unit means.</p>
 * 
 */
public abstract class AbstractShift 
	implements Element {

	protected Operand start;
	protected AbstractParsedNumber shift;
	
	private final int direction;
	
	public final BusinessStrategy getBusinessStrategy() {
		return shift.getBusinessStrategy();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(start.toString());
		
		// Any positive direction prints ">"; zero and negative values print "<".
		if(getShiftDirection() > 0)
			sb.append(">");
		else
			sb.append("<");
		
		sb.append(shift.toString());
		
		return sb.toString();
	}
	
	/**
	 * An empty set, not null, means nothing is known ahead of time. The whole result depends on
	 * evaluation-time data.
	 */
	public SortedSet toInteger(CronPosition position) {
		/*
		 * In this case, we will return an empty set.  Any later result
		 * may have evaluation time bits in the column.
		 */
		return new TreeSet();
	}
	
	protected int getShiftDirection() {
		return direction;
	}

	// ============================================ Abstract methods ===========================================
	
	public abstract SortedSet calculateEvalTimeValues(CronEvalData cronData)
	    throws EngineException;
	
	// ================================ Constructors ===========================

	public AbstractShift(Operand start,
			AbstractParsedNumber shift, int direction) {

		this.start = start;
		this.shift = shift;
		this.direction = direction;
	}
	
}
