/*
 * Writes a Short through toString and parses it back with the Short string constructor.
 */
package prisato.xml.five_zero_converter.translator;

public class ShortTranslator extends AbstractTranslator
{
    public ShortTranslator() {}

    public Object stringToObject(String xmlValue) {
        return new Short(xmlValue);
    }
}
