/*
 * Writes a Float through toString and parses it back with the Float string constructor.
 */
package prisato.xml.five_zero_converter.translator;

public class FloatTranslator extends AbstractTranslator
{
    public FloatTranslator() {}

    public Object stringToObject(String xmlValue) {
        return new Float(xmlValue);
    }
}
