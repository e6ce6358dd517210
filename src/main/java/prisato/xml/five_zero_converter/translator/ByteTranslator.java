/*
 * Writes a Byte through toString and parses it back with the Byte string constructor, which
 * rejects values outside -128 to 127.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

public class ByteTranslator extends AbstractTranslator
{
    public ByteTranslator() {}

    public Object stringToObject(String xmlValue) throws EngineException {
        return new Byte(xmlValue);
    }
}
