/*
 * Evaluates a relative "+n" element. With a calendar present, it points the relative evaluation
 * date at the last matched date and then asks the number for values relative to it; without a
 * calendar it returns null. It has no standalone value, so toInteger gives an empty set, and its
 * business strategy comes from the number.
 */
package prisato.time_expression.parser.elements;

import flux.EngineException;

import prisato.time_expression.CronEvalData;
import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;
import prisato.time_expression.parser.elements.value.AbstractParsedNumber;

import java.util.SortedSet;
import java.util.TreeSet;

public class Plus implements Element{
	private final AbstractParsedNumber num;

	public SortedSet calculateEvalTimeValues(CronEvalData cronData) throws EngineException {
		if(cronData.getCalendar()==null)return null;
		cronData.setDateForRelativeEvaluation(cronData.getLastMatchedDate());
		return num.getRelative(cronData);
	}

	public BusinessStrategy getBusinessStrategy() {
		return AbstractKnownRange.getBusinessStrategy(num);
	}

	public SortedSet toInteger(CronPosition position) {
		return new TreeSet();
	}

	public String toString(){
		return new StringBuffer("+").append(num).toString();
	}
	
	public Plus(AbstractParsedNumber num) {
		super();
		this.num = num;
	}

}
