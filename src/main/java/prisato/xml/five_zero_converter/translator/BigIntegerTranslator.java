/*
 * Writes a BigInteger as its decimal toString text and parses it back with the BigInteger string
 * constructor, which throws NumberFormatException on malformed text.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import java.math.BigInteger;

public class BigIntegerTranslator extends AbstractTranslator
{
    public BigIntegerTranslator() {}

    public Object stringToObject(String xmlValue) throws EngineException {
        return new BigInteger(xmlValue);
    }
}
