/*
 * Writes a Long through toString and parses it back with the Long string constructor.
 */
package prisato.xml.five_zero_converter.translator;

public class LongTranslator extends AbstractTranslator
{
    public LongTranslator() {}

    public Object stringToObject(String xmlValue) {
        return new Long(xmlValue);
    }
}
