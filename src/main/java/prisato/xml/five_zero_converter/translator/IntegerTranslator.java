/*
 * Writes an Integer through toString and parses it back with the Integer string constructor.
 */
package prisato.xml.five_zero_converter.translator;

public class IntegerTranslator extends AbstractTranslator
{
    public IntegerTranslator() {}

    public Object stringToObject(String xmlValue) {
        return new Integer(xmlValue);
    }
}
