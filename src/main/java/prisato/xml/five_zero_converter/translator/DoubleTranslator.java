/*
 * Writes a Double through toString and parses it back with the Double string constructor.
 */
package prisato.xml.five_zero_converter.translator;

public class DoubleTranslator extends AbstractTranslator
{
    public DoubleTranslator() {}

    public Object stringToObject(String xmlValue) {
        return new Double(xmlValue);
    }
}
