/*
 * A range element whose values a step number can thin out.
 */
package prisato.time_expression.parser.elements;

import prisato.time_expression.parser.elements.value.AbstractParsedNumber;

public interface Range extends Element{
	public void setStep(AbstractParsedNumber step);
}
