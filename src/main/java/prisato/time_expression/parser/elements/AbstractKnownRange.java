package prisato.time_expression.parser.elements;

import flux.EngineException;

import prisato.time_expression.CronEvalData;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.unit.AbstractBusinessUnit;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;
import prisato.time_expression.parser.elements.unit.Unit;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;
import prisato.time_expression.parser.elements.value.Operand;

import java.io.Serializable;
import java.util.SortedSet;

/**
 * <p>
 * Any range that has a known end point should extend this class.  
 * This excluded range with a variable element, for example:
 * 
 * <pre>
 * 1 - DOM(L)
 * </pre>
 * 
 * <p>
 * This class can have an <code>AbstractParsedNumber</code> set on it, to make
 * it behave like a step.</p>
 *  
 */
public abstract class AbstractKnownRange
	implements Range, Serializable {

	/**
	 * <p>
	 * This object is not set in the range's constructor.  The step
	 * is optional and should only be set using the
	 * <code>setStep(AbstractParsedNumber)</code> method.</p>
	 */
	protected AbstractParsedNumber step;
	
	/**
	 * <p>This is the object that starts the range.</p>
	 */
	protected final Operand start;
	
	/**
	 * <p>This is the object that ends the range.</p>
	 */
	protected final Operand end;
	
	/**
	 * <p>If an step is set, then the current step is replaced.</p>
	 * 
	 * @param step The new step, may be <code>null</code>.
	 */
	public void setStep(AbstractParsedNumber step) {
		// Passing null removes the step. The range then prints without its "/step" suffix.
		this.step = step;
	}

	/**
	 * The output format is "start-end", followed by "/step" when a step is set. For example,
	 * "1-10/2".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(start);
		sb.append("-");
		sb.append(end);
		
		if(step != null) {
			sb.append("/");
			sb.append(step.toString());
		}
		
		return sb.toString();
	}
	
	public BusinessStrategy getBusinessStrategy() {
		return getBusinessStrategy(step);
	}
	
	/**
	 * This returns null both when there is no step and when the step's unit is not a business
	 * unit.
	 */
	public static BusinessStrategy getBusinessStrategy(AbstractParsedNumber step) {
		if(step == null)
			return null;
		
		return getBusinessStrategy(step.getUnit());
	}
		
	public static BusinessStrategy getBusinessStrategy(Unit unit) {
		// Only business units carry a strategy. Any other unit, including null, gives null.
		if(unit instanceof AbstractBusinessUnit) 
			return ((AbstractBusinessUnit)unit).getBusinessStrategy();
		
		return null;
	}
	
	// ====================== Abstract methods. ======================================
	
	public abstract SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException;
	public abstract SortedSet toInteger(CronPosition position);
	
	// ====================== Constructor. ======================================
	
	
	/**
	 * <p>
	 * This method is responsible for making a <code>Range</code> with
	 * operands on the ends.</p>
	 * 
	 * @param start Must be a known number.
	 * @param end Must be a known number and greater than or equal
	 *            to the start number.
	 */
	protected AbstractKnownRange(Operand start, Operand end) {
		// Nothing here enforces that both ends are known or that start is not greater than end.
		// Callers must ensure this.
		this.start = start;
		this.end = end;
	}
	
}
