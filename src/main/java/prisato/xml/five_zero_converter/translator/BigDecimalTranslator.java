/*
 * Writes a BigDecimal as its toString text and parses it back with the BigDecimal string
 * constructor.
 */
package prisato.xml.five_zero_converter.translator;

import java.math.BigDecimal;

public class BigDecimalTranslator extends AbstractTranslator
{
    public BigDecimalTranslator() {}

    public Object stringToObject(String xmlValue) {
	return new BigDecimal(xmlValue);
    }
}
