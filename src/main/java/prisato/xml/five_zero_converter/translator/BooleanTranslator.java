/*
 * Stores a Boolean as text; on reading, only "true" in any letter case yields true, and any other
 * text yields false.
 */
package prisato.xml.five_zero_converter.translator;

class BooleanTranslator extends AbstractTranslator
{
    BooleanTranslator() {}

    public Object stringToObject(String xmlValue) {
        return new Boolean(xmlValue);
    }
}
